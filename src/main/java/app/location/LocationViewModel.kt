package app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler

import c.p.b0
import c.p.t

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

import e.d.b.c.i.b_2
import e.d.b.c.i.d_2

import app.auth.AppLogger

class LocationViewModel : b0() {
    val locationLiveData = t<Location>()
    var locationCallback: b_2? = null

    /**
     * For the first Location request we have to wait for an updated location.
     * Once a location has been received, later requests return it directly.
     */
    fun requestLocation(context: Context, result:(Location?) -> Unit) {

        // fusedLocationClient lives in the companion, so it is shared by all instances; only the
        // first call creates it and starts updates.
        if (fusedLocationClient == null) initClient(context)

        // Without fine or coarse permission the caller gets null and the stored location is
        // cleared.
        if (c.i.f.a.a(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                c.i.f.a.a(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result(null)
            locationLiveData.h(null)
            return
        }
        val manager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled: Boolean = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled: Boolean = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // With both providers off the caller gets null, but the stored location is kept.
        if (!gpsEnabled && !networkEnabled) {
            result(null)
            return
        }
        // First request: seed with the last known location, network preferred, then answer after
        // 5000 ms so the update callback can replace it. The answer may still be null. Handler()
        // needs the calling thread to have a Looper.
        if(locationLiveData.d()==null) {
            val location = if (networkEnabled) {
                manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else {
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }
            locationLiveData.h(location)
            Handler().postDelayed({result(locationLiveData.d())}, 5000)
        } else {
            result(locationLiveData.d())
        }
    }

    companion object {
        val TAG: String = LocationViewModel::class.java.simpleName
        private var fusedLocationClient: e.d.b.c.i.a? = null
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
        if (fusedLocationClient == null) {
            fusedLocationClient = d_2.a(context)
            requestLocationUpdates(context)
        }
    }

    fun resetUpdates(context: Context) {
        locationCallback?.apply {
            fusedLocationClient?.j(this)
            locationCallback = null
        }
        requestLocationUpdates(context)
    }

    fun requestLocationUpdates(context: Context) {
        fusedLocationClient?.apply {
            val locationRequest = LocationRequest.d()
            // 1000 * 60 = 60,000 ms, one minute.
            locationRequest.H(1000 * 60)
            locationRequest.I(LocationRequest.PRIORITY_LOW_POWER)
            // The previous callback goes to j and is dropped before a new one is made, so at most
            // one is held.
            if (locationCallback != null) {
                j(locationCallback)
                locationCallback = null
            }

            locationCallback = object : b_2() {
                override fun b(locationResult: LocationResult?) {
                    super.b(locationResult)
                    locationLiveData.h(locationResult?.d())
                    AppLogger.debug(getTag(),"callback $this ${locationResult?.d()}")
                }
            }
            // Without either permission the callback is created but never passed to k.
            if(c.i.f.a.a(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    c.i.f.a.a(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                k(locationRequest, locationCallback, null)
            }
        }
    }

    fun stopLocationUpdates() {
        locationCallback?.apply {
            fusedLocationClient?.j(this)
            locationCallback = null
        }

    }
}
