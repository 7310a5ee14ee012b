/*
 * Formats counts for display. Values up to a threshold print as plain integers. Larger ones are
 * truncated to one decimal and given a "K" or "M" suffix, and a trailing ".0" is dropped.
 */
package app.media;

public final class CountFormatter {

    /**
     * Switches to "K" above 999. For example, 1234 gives floor(12.34) = 12, then 1.2, so "1.2 K".
     * 15678 gives 15.6, which is rounded above 10 to 16, so "16 K". 2500000 gives "2.5 M".
     */
    public static String formatCount(long count) {

        String postfix = "K";
        int divider = 1;

        if (count > 999999) {
            divider = 100000;
            postfix = "M";

        } else if (count > 999) {

            divider = 100;
        }

        double value = count;
        if (divider > 1) {
            value = Math.floor(value / divider) / 10d;
            if (value > 10) value = Math.round(value);
            // The check uses the default-locale rendering, so it still works where the decimal
            // separator is a comma.
            String formatted = String.format("%.1f", value);
            if (formatted.endsWith("0")) {
                return String.format("%.0f " + postfix, value);
            } else {
                return String.format("%.1f " + postfix, value);
            }
        } else {
            return String.format("%d", count);
        }
    }

    /**
     * Keeps full digits up to 99999. For example, 123456 gives floor(1234.56) / 10 = 123.4, so
     * "123.4 K", and 100000 gives "100 K".
     */
    public static String formatCountLarge(long count) {

        String postfix = "K";
        int divider = 1;

        if (count > 999999) {
            divider = 100000;
            postfix = "M";

        } else if (count > 99999) {

            divider = 100;
        }

        double value = count;
        if (divider > 1) {
            value = Math.floor(value / divider) / 10d;
            if (value > 100000) value = Math.round(value);
            String formatted = String.format("%.1f", value);
            if (formatted.endsWith("0")) {
                return String.format("%.0f " + postfix, value);
            } else {
                return String.format("%.1f " + postfix, value);
            }
        } else {
            return String.format("%d", count);
        }
    }

}
