/*
 * Models a settings article. Its data holds an address, two carmaColor strings, three privacy ids
 * for educations, jobs and links, and a nested set of privacy values. Every type here is a plain
 * holder read and written through accessors, and no value is validated or derived. Only the three
 * privacy-id fields in SettingsData name their JSON keys with @SerializedName. Every other field
 * follows the naming the Gson instance applies to its Java name.
 */
package rocks.castl.castl.model.api.article;

import com.google.gson.annotations.SerializedName;

public class Settings extends Article {
    /**
     * This is the article's only state beyond what Article holds. It is public and is also exposed
     * through getData and setData.
     */
    public SettingsData data;

    /** Inner classes */

    public class Address {
        /**
         * No Address field has an explicit wire name. lat and lng are primitive doubles, so a
         * coordinate that is never set reads as 0.0 and cannot be told apart from a real position
         * at zero.
         */
        public String address;
        public String city;
        public String country;
        public double lat;
        public double lng;
        public String zip;

        /** Getters */

        public String getAddress() {
            return address;
        }
        public String getCity() {
            return city;
        }
        public String getCountry() {
            return country;
        }
        public double getLat() {
            return lat;
        }
        public double getLng() {
            return lng;
        }
        public String getZip() {
            return zip;
        }

        /** Setters */

        public void setAddress(String address) {
            this.address = address;
        }
        public void setCity(String city) {
            this.city = city;
        }
        public void setCountry(String country) {
            this.country = country;
        }
        public void setLat(double lat) {
            this.lat = lat;
        }
        public void setLng(double lng) {
            this.lng = lng;
        }
        public void setZip(String zip) {
            this.zip = zip;
        }
    }

    /**
     * Each long holds a value for one of the five areas named by the fields, and nothing here
     * restricts its range. starStats is a plain flag and reads false when never set.
     */
    public class PrivacySettings {
        private long friends;

        private long infos;

        private long media;

        private long posts;

        private long search;

        private boolean starStats;

        /** Getters */

        public long getFriends() {
            return friends;
        }
        public long getInfos() {
            return infos;
        }
        public long getMedia() {
            return media;
        }
        public long getPosts() {
            return posts;
        }
        public long getSearch() {
            return search;
        }

        public boolean isStarStats() {
            return starStats;
        }

        /** Setters */

        public void setFriends(long friends) {
            this.friends = friends;
        }
        public void setInfos(long infos) {
            this.infos = infos;
        }
        public void setMedia(long media) {
            this.media = media;
        }
        public void setPosts(long posts) {
            this.posts = posts;
        }
        public void setSearch(long search) {
            this.search = search;
        }

        public void setStarStats(boolean starStats) {
            this.starStats = starStats;
        }
    }

    public class SettingsData {
        public Address address;

        /**
         * Both colours are kept as raw strings. No colour format is parsed or checked here.
         */
        public String carmaColor1;

        public String carmaColor2;

        /**
         * The snake_case keys differ from the camelCase Java names. Renaming the Java field leaves
         * the key unchanged, but editing the annotation changes which JSON key is read.
         */
        @SerializedName("educations_privacy_id")
        public long educationsPrivacyId;

        @SerializedName("jobs_privacy_id")
        public long jobsPrivacyId;

        @SerializedName("links_privacy_id")
        public long linksPrivacyId;

        /**
         * This nested object stays null when it is never set, so callers must check it before
         * reading its values.
         */
        public PrivacySettings privacySettings;

        /** Getters */

        public Address getAddress() {
            return address;
        }
        public String getCarmaColor1() {
            return carmaColor1;
        }
        public String getCarmaColor2() {
            return carmaColor2;
        }
        public long getEducationsPrivacyId() {
            return educationsPrivacyId;
        }
        public long getJobsPrivacyId() {
            return jobsPrivacyId;
        }
        public long getLinksPrivacyId() {
            return linksPrivacyId;
        }
        public PrivacySettings getPrivacySettings() {
            return privacySettings;
        }

        /** Setters */

        public void setAddress(Address address) {
            this.address = address;
        }
        public void setCarmaColor1(String carmaColor1) {
            this.carmaColor1 = carmaColor1;
        }
        public void setCarmaColor2(String carmaColor2) {
            this.carmaColor2 = carmaColor2;
        }
        public void setEducationsPrivacyId(long educationsPrivacyId) {
            this.educationsPrivacyId = educationsPrivacyId;
        }
        public void setJobsPrivacyId(long jobsPrivacyId) {
            this.jobsPrivacyId = jobsPrivacyId;
        }
        public void setLinksPrivacyId(long linksPrivacyId) {
            this.linksPrivacyId = linksPrivacyId;
        }
        public void setPrivacySettings(PrivacySettings privacySettings) {
            this.privacySettings = privacySettings;
        }
    }

    /** Getters */

    public SettingsData getData() {
        return data;
    }

    /** Setters */

    public void setData(SettingsData data) {
        this.data = data;
    }
}
