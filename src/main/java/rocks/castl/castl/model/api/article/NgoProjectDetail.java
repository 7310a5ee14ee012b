/*
 * Models a project article whose data holds a name, a description and two picture ids, with plain
 * accessors and no logic of its own.
 */
package rocks.castl.castl.model.api.article;

public class NgoProjectDetail extends Article {

    private Data data;

    /** Getters */

    public Data getData() {
        return data;
    }

    /** Inner classes */

    public class Data {
        /**
         * The picture ids are primitive longs, so an id that is never set reads as 0 rather than
         * null.
         */
        private String description;
        private long mainPicId;
        private String name;
        private long profilePicId;

        public String getDescription() {
            return description;
        }

        public long getMainPicId() {
            return mainPicId;
        }

        public String getName() {
            return name;
        }

        public long getProfilePicId() {
            return profilePicId;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setMainPicId(long mainPicId) {
            this.mainPicId = mainPicId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setProfilePicId(long profilePicId) {
            this.profilePicId = profilePicId;
        }
    }

    /** Setters */

    public void setData(Data data) {
        this.data = data;
    }
}
