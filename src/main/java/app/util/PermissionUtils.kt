/*
 * Checks and requests the location and notification permissions, branching on the API level, and
 * opens the app's system settings page. Check methods return booleans at once. Request methods
 * return nothing; the result comes back through the activity or fragment callback under the
 * caller's requestCode.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PermissionUtils {
    /**
     * Returns true only if every listed permission is granted, so an empty list gives true.
     */
    private fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Either coarse or fine location counts as having location access.
     */
    fun hasLocationPermission(context: Context): Boolean {
        return hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // API 33+ checks the runtime permission, API 24–32 checks the user's notification setting
        // for the app, and older versions always report true.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                hasPermissions(context, Manifest.permission.POST_NOTIFICATIONS)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.areNotificationsEnabled()
            }
            else -> true
        }
    }

    fun shouldShowLocationRationale(activity: Activity): Boolean {
        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // This is true only when location is not granted and no rationale would be shown for fine
        // location. That happens both before any request and after a permanent denial, so callers
        // may send the user to settings.
        return !hasLocationPermission(activity) && !showRationale
    }

    fun requestLocationPermission(activity: Activity, requestCode: Int) {
        // Asking for both lets the user grant approximate location alone, which
        // hasLocationPermission still accepts.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            requestCode
        )
    }

    fun requestLocationPermissionFromFragment(fragment: Fragment, requestCode: Int) {
        fragment.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            requestCode
        )
    }

    fun requestNotificationPermission(fragment: Fragment, requestCode: Int) {
        // Only API 33+ has a runtime notification permission to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            fragment.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                requestCode
            )
        } else {
            // Below API 33 there is nothing to request; report a denied result to the fragment
            fragment.onRequestPermissionsResult(requestCode, arrayOf(), intArrayOf(PackageManager.PERMISSION_DENIED))
        }
    }

    fun openAppSettings(activity: Activity) {
        val intent = Intent()
        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The "package" scheme URI points the settings screen at this app's own details page.
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri
        activity.startActivity(intent)
    }
}
