/*
 * Lets a host expose its CastlCordovaFragment and that fragment's uuid.
 */
package rocks.castl.castl.cordova;

public interface CordovaFragmentContainer {
    public CastlCordovaFragment getCordovaFragment();
    public String getCordovaFragmentUuid();
}
