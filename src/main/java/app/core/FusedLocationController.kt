/*
 * Supplies device locations from the Play services fused provider and from LocationManager's
 * cached fixes. getFirstLocation and locations each build a flow with its own callback, which is
 * removed when the flow closes. onResume and onPause add and remove one shared callback that
 * forwards changed fixes to listeners. That shared callback is the only writer of lastLocation.
 * Once lastLocation is set, getLocation returns it, so provider caches are read only before the
 * first accepted fused fix.
 */
package app.core

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import app.util.PermissionUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * initialize must run before any other method, because locationClient and context are
 * lateinit and throw if read before it sets them.
 */
class FusedLocationController : LocationProvider {

    private lateinit var locationClient: FusedLocationProviderClient
    private lateinit var context: Context
    /**
     * These are the listeners notified by the shared callback. add does not check for duplicates,
     * so a listener added twice is called twice per fix and needs two removeListener calls.
     */
    private val listeners: MutableList<LocationProvider.LocationListener> = Collections.synchronizedList(mutableListOf())
    private var lastLocation: Location? = null
    private var isFirstLocation: Boolean = true
    /**
     * One request is used by every registration here: balanced power accuracy, a fix about every
     * 10 s, never faster than every 3 s, and only after moving at least 5 metres.
     */
    private var locationRequest: LocationRequest = LocationRequest.create()
        .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
        .setFastestInterval(TimeUnit.SECONDS.toMillis(3))
        .setInterval(TimeUnit.SECONDS.toMillis(10))
        .setSmallestDisplacement(5f)

    /**
     * Collectors receive the fallback value at once, then the first fused fix, after which the
     * flow completes, so they get at most two values in all.
     */
    override fun getFirstLocation(): Flow<Location> {
        return callbackFlow<Location> {
            val locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)

                    // >> Emit the first received location and stop
                    locationResult.lastLocation?.let {
                        this@callbackFlow.trySend(it)
                        // Closing the channel ends the flow and runs the awaitClose block, which
                        // unregisters this callback.
                        close()
                    }
                }
            }

            // Sent before registering, so collectors get a value without waiting for the first
            // fused fix.
            trySend(getLocation() ?: lastLocationOrDefault)

            locationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            // Keeps the producer suspended until close or collector cancellation; without removing
            // the callback here, the registration would outlive the flow.
            awaitClose { locationClient.removeLocationUpdates(locationCallback) }
        }
    }

    /**
     * The lint warning is suppressed because each provider read below sits behind its own
     * permission check. Returns the cached lastLocation if present, otherwise the best last-known
     * fix from LocationManager, or null.
     */
    @SuppressLint("MissingPermission")
    override fun getLocation(): Location? {
        lastLocation?.let { return it }

        var fineLoc: Location? = null
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            fineLoc = getProviderLocation(LocationManager.GPS_PROVIDER)
        }

        var coarseLoc: Location? = null
        var passiveLoc: Location? = null
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            coarseLoc = getProviderLocation(LocationManager.NETWORK_PROVIDER)
            passiveLoc = getProviderLocation(LocationManager.PASSIVE_PROVIDER)
        }

        // When both exist, the newer one wins by time: GPS at 1000 ms and network at 2000 ms gives
        // the network fix. Equal times also give network because the comparison is strict. The
        // passive fix is used only when neither exists.
        val result = if (fineLoc != null && coarseLoc != null) {
            if (fineLoc.time > coarseLoc.time) fineLoc else coarseLoc
        } else if (fineLoc != null) {
            fineLoc
        } else if (coarseLoc != null) {
            coarseLoc
        } else {
            passiveLoc
        }

        Timber.d("getLastKnownLocation $result fineLoc=$fineLoc coarseLoc=$coarseLoc passiveLoc=$passiveLoc")
        return result
    }

    /**
     * Shared callback registered in onResume and removed in onPause; unlike the flows, it filters
     * repeats and updates the controller state.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationAvailability(availability: LocationAvailability) {
            Timber.v("onLocationAvailability $availability")
        }

        override fun onLocationResult(locationResult: LocationResult) {
            Timber.v("onLocationResult $locationResult")
            locationResult.lastLocation
                ?.takeIf {
                    // Latitude or longitude must change for a fix to pass. While lastLocation is
                    // null, both comparisons are true, so the first fix always passes.
                    it.latitude != lastLocation?.latitude
                            || it.longitude != lastLocation?.longitude
                } // >> Check the location is different from last time
                ?.let { location ->
                    lastLocation = location

                    // Listeners see isFirstLocation true only on the first accepted fix since
                    // construction. The flag is cleared after every listener has been called, and
                    // nothing here sets it back.
                    listeners.forEach {
                        it.onLocationChanged(location, isFirstLocation)
                    }

                    isFirstLocation = false
                }
        }
    }

    override fun addListener(listener: LocationProvider.LocationListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: LocationProvider.LocationListener) {
        listeners.remove(listener)
    }

    /**
     * Only the shared callback is removed; callbacks held by open flows stay registered until
     * those flows close.
     */
    override fun onPause() {
        Timber.d("onPause")
        locationClient.removeLocationUpdates(locationCallback)
    }

    override fun onResume() {
        Timber.d("onResume")
        // Without location permission nothing is registered, so listeners get no fixes until a
        // later onResume finds the permission granted.
        if (PermissionUtils.hasLocationPermission(context)) {
            locationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    override fun initialize(context: Context) {
        Timber.d("onCreate $context")
        // Keeping the application context means the controller does not hold on to whichever
        // Activity or Service passed context in.
        this.context = context.applicationContext
        locationClient = LocationServices.getFusedLocationProviderClient(this.context)
    }

    /**
     * Calls callback synchronously, once, with true only when permission is held, GPS or network
     * is enabled, and getLocation finds a fix. Any exception thrown on the way is sent to
     * Crashlytics and reported as false.
     */
    override fun checkLocationAvailable(activity: Activity, callback: (Boolean) -> Unit) {
        Timber.d("hasLocationAvailable")
        val result: Boolean = if (PermissionUtils.hasLocationPermission(context)) {
            runCatching {
                val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                val gpsEnabled =
                    manager.isProviderEnabledSafe(LocationManager.GPS_PROVIDER)
                val netEnabled =
                    manager.isProviderEnabledSafe(LocationManager.NETWORK_PROVIDER)

                // Check if the 'location' is happening fine
                val result = ((gpsEnabled || netEnabled) && getLocation() != null)
                if (result) {
                    Timber.v("> location is available")
                } else {
                    Timber.v("> location is not available")
                }
                result
            }.getOrElse {
                FirebaseCrashlytics.getInstance().recordException(it)
                false
            }
        } else {
            // >> NO PERMISSION
            Timber.v("> location is not enabled")
            false
        }
        callback.invoke(result)
    }

    /**
     * Returns null when the provider is disabled or when LocationManager throws, for example on a
     * missing permission; the exception is only printed, not rethrown.
     */
    private fun getProviderLocation(provider: String): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            if (manager.isProviderEnabled(provider)) {
                return manager.getLastKnownLocation(provider)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    private fun LocationManager.isProviderEnabledSafe(provider: String): Boolean {
        return runCatching {
            isProviderEnabled(provider)
        }.getOrElse {
            FirebaseCrashlytics.getInstance().recordException(it)
            false
        }
    }

    /**
     * Starts like getFirstLocation, but forwards every fused fix until the collector cancels. It
     * applies no change filter and does not touch lastLocation or listeners. A fix is lost if
     * trySend fails on a full buffer.
     */
    override fun locations(): Flow<Location> {
        return callbackFlow {

            val locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    super.onLocationResult(locationResult)

                    locationResult.lastLocation?.let(this@callbackFlow::trySend)
                }
            }

            trySend(getLocation() ?: lastLocationOrDefault)

            locationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            awaitClose { locationClient.removeLocationUpdates(locationCallback) }
        }
    }

}
