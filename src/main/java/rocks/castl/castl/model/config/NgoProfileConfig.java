/*
 * Extends the profile config with an NGO project config. Nothing in it parses JSON.
 */
package rocks.castl.castl.model.config;

public class NgoProfileConfig extends ProfileConfig {

    public NgoProjectConfig ngoProjectConfig;

    public NgoProjectConfig getNgoProjectConfig() {
        return ngoProjectConfig;
    }

    public void setNgoProjectConfig(NgoProjectConfig ngoProjectConfig) {
        this.ngoProjectConfig = ngoProjectConfig;
    }
}
