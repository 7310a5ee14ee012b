/*
 * Gson-mapped balance holding a total star count and a personal star count, each with a per-kind
 * breakdown in CurrenciesStars. toString prints all four values.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class Currencies extends ApiModel {
    private static final String TAG = "Currencies";

    /**
     * These are read from the snake_case keys star_count and star_count_personal, and missing keys
     * leave them at zero.
     */
    @SerializedName("star_count")
    private long starCount;

    @SerializedName("star_count_personal")
    private long starCountPersonal;

    /**
     * The breakdowns come from stars and stars_personal and stay null when the JSON omits them or
     * carries null.
     */
    public CurrenciesStars stars;

    @SerializedName("stars_personal")
    public CurrenciesStars starsPersonal;


    public long getStarCount() {
        return starCount;
    }

    public long getStarCountPersonal() {
        return starCountPersonal;
    }

    public CurrenciesStars getStars() {
        return stars;
    }

    public CurrenciesStars getStarsPersonal() {
        return starsPersonal;
    }

    public void setStarCount(long starCount) {
        this.starCount = starCount;
    }

    public void setStarCountPersonal(long starCountPersonal) {
        this.starCountPersonal = starCountPersonal;
    }

    public void setStars(CurrenciesStars stars) {
        this.stars = stars;
    }

    public void setStarsPersonal(CurrenciesStars starsPersonal) {
        this.starsPersonal = starsPersonal;
    }

    /**
     * The ternaries keep a null breakdown from throwing a NullPointerException on toString; it
     * prints as null instead.
     */
    @Override
    public String toString() {
        return "starCount " + starCount +
                ", starCountPersonal " + starCountPersonal +
                ", stars " + (stars == null ? null : stars.toString()) +
                ", starsPersonal " + (starsPersonal == null ? null : starsPersonal.toString());
    }
}
