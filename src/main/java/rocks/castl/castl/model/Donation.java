/*
 * Model holding a star count as a long, read and written through a plain getter and setter pair.
 */
package rocks.castl.castl.model;

import rocks.castl.castl.model.api.IdentifiedApiModel;

public class Donation extends IdentifiedApiModel {
    public long stars;


    public long getStars() {
        return stars;
    }

    public void setStars(long stars) {
        this.stars = stars;
    }
}
