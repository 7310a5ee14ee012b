/*
 * Response listing profile entries under data; each entry wraps a Profile with membership details
 * such as a crew flag, role, type, owning user id and a phone verification date.
 */
package rocks.castl.castl.restclient.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

import rocks.castl.castl.model.api.Profile;

public class ProfilesResponse {

    private ArrayList<ProfilesResponseProfile> data;

    public ArrayList<ProfilesResponseProfile> getData() { return data; }

    public void setData(ArrayList<ProfilesResponseProfile> data) { this.data = data; }

    public class ProfilesResponseProfile {

        /**
         * Boxed Boolean, so it stays null when the key is absent, unlike the primitive userId
         * which becomes 0.
         */
        @SerializedName("is_crew")
        private Boolean isCrew;

        /**
         * Read into a Date, so the server value is parsed with whatever date format the Gson
         * instance uses.
         */
        @SerializedName("phone_verification_required")
        private Date phoneVerificationRequired;

        private Profile profile;

        private String role;

        private String type;

        @SerializedName("user_id")
        private long userId;

        /**
         * These accessors are named getCrew and setCrew rather than after the isCrew field.
         */
        public Boolean getCrew() { return isCrew; }

        public Date getPhoneVerificationRequired() { return phoneVerificationRequired; }

        public Profile getProfile() { return profile; }

        public String getRole() { return role; }

        public String getType() { return type; }

        public long getUserId() { return userId; }

        public void setCrew(Boolean crew) { isCrew = crew; }

        public void setPhoneVerificationRequired(Date phoneVerificationRequired) { this.phoneVerificationRequired = phoneVerificationRequired; }

        public void setProfile(Profile profile) { this.profile = profile; }

        public void setRole(String role) { this.role = role; }

        public void setType(String type) { this.type = type; }

        public void setUserId(long userId) { this.userId = userId; }

    }

}
