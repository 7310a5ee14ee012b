/*
 * Callback that receives the ready fragment together with the manager that obtained it.
 */
package rocks.castl.castl.cordova;

public interface CordovaFragmentInstanceListener {
    public void onCordovaFragment(CordovaFragmentInstanceManager cordovaFragmentInstanceManager, CastlCordovaFragment castlCordovaFragment);
}
