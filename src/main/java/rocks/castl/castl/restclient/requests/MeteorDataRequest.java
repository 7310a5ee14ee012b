/*
 * Request body holding a star count, sent under the key stars.
 */
package rocks.castl.castl.restclient.requests;

import rocks.castl.castl.model.api.ApiModel;

public class MeteorDataRequest extends ApiModel {

    public int stars;

    public int getStars() { return stars; }

    public void setStars(int stars) { this.stars = stars; }

}
