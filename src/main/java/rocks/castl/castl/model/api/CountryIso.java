/*
 * Enum of the four country codes the API sends, with helpers that turn a constant into a localized
 * country name or currency symbol taken from Android string resources.
 */
package rocks.castl.castl.model.api;

import android.content.Context;

import rocks.castl.castl.R;

public enum CountryIso {

    /**
     * The constants are lowercase so Gson matches them directly to the lowercase codes in the
     * JSON.
     */
    at,
    de,
    ch,
    li;

    /**
     * Returns null when there is no Context; otherwise it looks up the string resource that
     * matches this constant.
     */
    public String getCountryName(final Context context) {
        if (context == null) {
            return null;
        }
        String ret = "";
        switch (this) {
            case at:
                /**
                 * AUSTRIA - AT
                 Germany - DE
                 Switzerland - CH
                 */
                ret = context.getString(R.string.country_name_at);
                break;
            case de:
                ret = context.getString(R.string.country_name_de);
                break;
            case ch:
                ret = context.getString(R.string.country_name_ch);
                break;
            case li:
                ret = context.getString(R.string.country_name_li);
                break;
            default:
                break;

        }
        return ret;
    }

    /**
     * A null Context gives null. ch maps to the chf resource and every other constant falls
     * through to the euro resource, so a new constant would show the euro symbol.
     */
    public String getCurrencySymbol(final Context context) {
        if (context == null) {
            return null;
        }

        String ret = "";
        switch (this) {
            case ch:
                ret = context.getString(R.string.currency_symbol_chf);
                break;
            default:
                ret = context.getString(R.string.currency_symbol_euro);
                break;
        }
        return ret;

    }
}
