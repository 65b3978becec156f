/*
 * Runs an Android Auto session that builds the starting screen stack and sends each new location
 * to the screen on top of that stack. Dependencies come from the application container at
 * construction. In onCreateScreen, the stations list goes at the bottom, with a permission screen
 * above it when fine location is not granted. The last location is cached for currentLocation.
 */
package fr.sylelin.android.auto

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.Session
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.core.LocationProvider.LocationListener as LocationChangeListener
import app.auto.PermissionScreen
import app.auto.StationsListScreen
import app.res.AppModule
import app.util.AnalyticsEvents
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.SylelinApplication
import kotlinx.coroutines.launch
import logging.Logger

class SylelinAppSession : Session(), DefaultLifecycleObserver, DependencyHolder<AppModule> {

    private lateinit var screenManager: ScreenManager
    /**
     * Stays true until the first collected location has been handled, so the top screen can tell
     * the first fix from later ones.
     */
    private var firstLocation: Boolean = true
    private var lastLocation: Location? = null

    private val locationController by required { locationController }

    init {
        inject(SylelinApplication.getContainer())
        lifecycle.addObserver(this)
    }

    private fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Returns the last location the collector saw; until one has arrived, it asks the controller
     * directly.
     */
    val currentLocation: Location? get() = lastLocation ?: locationController.getLocation()

    override fun onStart(owner: LifecycleOwner) {
        Logger.debug("onStart")
        AnalyticsEvents.logAndroidAutoStart(carContext)
    }

    override fun onCreateScreen(intent: Intent): Screen {
        Logger.debug("onCreateScreen")
        // Assigned only here, so the location collector below relies on onCreateScreen having run
        // first.
        screenManager = carContext.getCarService(ScreenManager::class.java)

        locationController.initialize(carContext.applicationContext)

        val mainScreenList = mutableListOf<Screen>(StationsListScreen(carContext, this))

        if (!hasLocationPermission(carContext)) {
            mainScreenList.add(PermissionScreen(carContext, this))
        }

        // All screens but the last are pushed; the last one is returned and shown on top.
        if (mainScreenList.size > 1) {
            // Example: with the permission screen added the list has two entries, so only index 0,
            // the stations list, is pushed and the permission screen is returned to sit on top.
            for (screenIndex in 0..(mainScreenList.size - 2)) {
                screenManager.push(mainScreenList[screenIndex])
            }
        }

        // Runs in the session's lifecycle scope, so collection is cancelled when the session is
        // destroyed.
        lifecycleScope.launch {
            locationController.locations()
                .collect { newLocation ->
                    val isFirstLocation = firstLocation
                    Logger.debug("onLocationChanged newLocation=$newLocation isFirstLocation=$isFirstLocation")
                    // The flag is captured before it is cleared below, so only the first collected
                    // location is reported as first; a top screen that does not implement the
                    // listener gets nothing.
                    if (screenManager.stackSize > 0) {
                        (screenManager.top as? LocationChangeListener)?.onLocationChanged(
                            newLocation, isFirstLocation
                        )
                    }
                    lastLocation = newLocation
                    firstLocation = false
                }
        }

        return mainScreenList.last()
    }
}
