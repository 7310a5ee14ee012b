/*
 * Supplies the device location to a callback and to observers of locationLiveData. A fused client
 * shared by all instances feeds low-power fixes through a per-instance callback, which posts them
 * to the live data. requestLocation makes sure updates run and checks permission and providers. It
 * then answers with the cached fix, or seeds one from LocationManager's last known fix and answers
 * five seconds later.
 */
package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices

import app.auth.AppLogger

class LocationViewModel : ViewModel() {
    val locationLiveData = MutableLiveData<Location>()
    /**
     * Non-null once requestLocationUpdates has run, even when missing permission kept it from
     * being registered.
     */
    var locationCallback: LocationCallback? = null

    /**
     * For the first Location request we have to wait for an updated location.
     * Once a location has been received, later requests return it directly.
     */
    fun requestLocation(context: Context, result:(Location?) -> Unit) {

        // fusedLocationClient lives in the companion, so it is shared by all instances; only the
        // first call creates it, and each instance starts its own updates.
        if (fusedLocationClient == null) initClient(context) else if (locationCallback == null) requestLocationUpdates(context)

        // With neither permission, the caller gets null and the live data is cleared.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result(null)
            locationLiveData.postValue(null)
            return
        }
        val manager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled: Boolean = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled: Boolean = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // With both providers off, null is returned but the cached value is kept.
        if (!gpsEnabled && !networkEnabled) {
            result(null)
            return
        }
        // postValue applies later on the main thread, so calls made before it lands still see null
        // and seed again.
        if(locationLiveData.value==null) {
            val location = if (networkEnabled) {
                manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else {
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }
            locationLiveData.postValue(location)
            // The answer is read after five seconds, so a newer callback fix wins: if last known L
            // is posted at 0 s and the callback posts L2 at 3 s, the caller gets L2 at 5 s.
            // Handler() binds to the calling thread's Looper.
            Handler().postDelayed({result(locationLiveData.value)}, 5000)
        } else {
            result(locationLiveData.value)
        }
    }

    companion object {
        val TAG: String = LocationViewModel::class.java.simpleName
        private var fusedLocationClient: FusedLocationProviderClient? = null
        fun getTag():String {
            return TAG
        }
        init {
            AppLogger.enableTag(TAG)

        }
    }

    /**
     * init shared instance of LocationClient
     * @param context
     */
    fun initClient(context: Context) {
        // Starts updates only for the instance that creates the client; later instances start
        // theirs through requestLocation's else branch.
        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            requestLocationUpdates(context)
        }
    }

    /**
     * Re-registers with the current permissions, so a callback made while permission was missing
     * can be registered this way.
     */
    fun resetUpdates(context: Context) {
        locationCallback?.apply {
            fusedLocationClient?.removeLocationUpdates(this)
            locationCallback = null
        }
        requestLocationUpdates(context)
    }

    fun requestLocationUpdates(context: Context) {
        fusedLocationClient?.apply {
            val locationRequest = LocationRequest.create()
            // 60,000 ms, one minute.
            locationRequest.setInterval(1000 * 60)
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER)
            // The previous callback goes to removeLocationUpdates and is dropped before a new one is
            // made, so at most one is held.
            if (locationCallback != null) {
                removeLocationUpdates(locationCallback)
                locationCallback = null
            }

            locationCallback = object : LocationCallback() {
                // A null result posts null, which clears the cache so the next requestLocation
                // seeds again.
                override fun onLocationResult(locationResult: LocationResult?) {
                    super.onLocationResult(locationResult)
                    locationLiveData.postValue(locationResult?.lastLocation)
                    AppLogger.debug(getTag(),"callback $this ${locationResult?.lastLocation}")
                }
            }
            // Without either permission the callback is created but never passed to requestLocationUpdates.
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates(locationRequest, locationCallback, null)
            }
        }
    }

    fun stopLocationUpdates() {
        locationCallback?.apply {
            fusedLocationClient?.removeLocationUpdates(this)
            locationCallback = null
        }

    }

    /**
     * Stops the shared client from posting into this instance's live data.
     */
    override fun onCleared() {
        stopLocationUpdates()
        super.onCleared()
    }
}
