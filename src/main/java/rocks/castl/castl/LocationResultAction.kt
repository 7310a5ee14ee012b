/*
 * Forwards a location result unchanged to the wrapped CastlCallback's onResult; a null location is
 * passed through as null, not filtered out.
 */
package rocks.castl.castl

import android.location.Location
import rocks.castl.castl.restclient.CastlCallback

class LocationResultAction(
    private val callback: CastlCallback<Location>,
) : Function1<Location?, Unit> {

    override fun invoke(p1: Location?) {
        deliverLocation(p1)
    }

    private fun deliverLocation(location: Location?) {
        this.callback.onResult(location)
    }
}
