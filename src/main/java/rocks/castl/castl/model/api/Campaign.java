/*
 * Gson-mapped campaign with a title, a country, start and end dates, a latitude/longitude pair,
 * and main and preview image strings held in the nested Images object.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Campaign extends IdentifiedApiModel {
    /**
     * The JSON key country maps onto a CountryIso constant, so only at, de, ch and li produce a
     * value.
     */
    @SerializedName("country")
    public CountryIso countryIso;

    /**
     * starts_at and ends_at become java.util.Date values in whatever date format the Gson instance
     * is configured with.
     */
    @SerializedName("ends_at")
    public Date endsAt;

    /**
     * Null when the JSON has no images object.
     */
    public Images images;
    public double lat;
    public double lng;

    @SerializedName("starts_at")
    public Date startsAt;

    public String title;

    public CountryIso getCountryIso() {
        return countryIso;
    }

    public Date getEndsAt() {
        return endsAt;
    }

    public Images getImages() {
        return images;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public Date getStartsAt() {
        return startsAt;
    }

    public String getTitle() {
        return title;
    }

    public void setCountryIso(CountryIso countryIso) {
        this.countryIso = countryIso;
    }

    public void setEndsAt(Date endsAt) {
        this.endsAt = endsAt;
    }

    public void setImages(Images images) {
        this.images = images;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setStartsAt(Date startsAt) {
        this.startsAt = startsAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * This is a non-static inner class, so creating one in code needs an enclosing Campaign
     * instance, as in campaign.new Images().
     */
    public class Images {
        public String main;
        public String preview;

        public String getMain() {
            return main;
        }

        public String getPreview() {
            return preview;
        }

        public void setMain(String main) {
            this.main = main;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }
    }
}
