/*
 * Pairs a target URL with a DetailsPageConfig. RightBarButtonItem holds one of these as its
 * target.
 */
package rocks.castl.castl.model.config.details;

import rocks.castl.castl.model.config.DetailsPageConfig;

public class RightBarButtonItemTarget {
    public String url;

    public DetailsPageConfig config;

    public DetailsPageConfig getConfig() {
        return config;
    }

    public String getUrl() {
        return url;
    }

    public void setConfig(DetailsPageConfig config) {
        this.config = config;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
