/*
 * Response to adding stars: the currency fields inherited from Currencies plus how many stars were
 * added and the resulting personal total.
 */
package rocks.castl.castl.restclient.response;

import com.google.gson.annotations.SerializedName;

import rocks.castl.castl.model.api.Currencies;

public class AddStarsResonse extends Currencies {

    @SerializedName("star_count_personal_total")
    public long starCountPersonalTotal;

    @SerializedName("stars_added")
    public long starsAdded;

    public long getStarCountPersonalTotal() { return starCountPersonalTotal; }

    public long getStarsAdded() { return starsAdded; }

    public void setStarCountPersonalTotal(long starCountPersonalTotal) { this.starCountPersonalTotal = starCountPersonalTotal; }

    public void setStarsAdded(long starsAdded) { this.starsAdded = starsAdded; }

    @Override
    public String toString() {
        // Appends both counts after the parent's string, so starsAdded 5 and a total of 120 add ",
        // starsAdded 5, starCountPersonalTotal 120".
        return super.toString() + ", starsAdded " + starsAdded + ", starCountPersonalTotal " + starCountPersonalTotal;
    }

}
