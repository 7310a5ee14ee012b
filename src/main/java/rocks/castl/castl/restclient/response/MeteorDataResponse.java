/*
 * Response to a meteor data request, reporting the stars added and the new personal star total.
 */
package rocks.castl.castl.restclient.response;

import com.google.gson.annotations.SerializedName;

public class MeteorDataResponse {

    /**
     * Same JSON keys as AddStarsResonse, but held here as int rather than long.
     */
    @SerializedName("star_count_personal_total")
    public int starCountPersonalTotal;

    @SerializedName("stars_added")
    public int starsAdded;

    public int getStarCountPersonalTotal() { return starCountPersonalTotal; }

    public int getStarsAdded() { return starsAdded; }

    public void setStarCountPersonalTotal(int starCountPersonalTotal) { this.starCountPersonalTotal = starCountPersonalTotal; }

    public void setStarsAdded(int starsAdded) { this.starsAdded = starsAdded; }

}
