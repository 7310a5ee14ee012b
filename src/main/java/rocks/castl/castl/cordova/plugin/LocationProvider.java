/*
 * A deprecated contract for delivering an Android Location asynchronously through a CastlCallback.
 */
package rocks.castl.castl.cordova.plugin;

import android.location.Location;

import rocks.castl.castl.restclient.CastlCallback;

@Deprecated
public interface LocationProvider {
    void getLocation(CastlCallback<Location> onLocationFound);
}
