/*
 * Walks OnboardingActivity to its location permission page and checks the result code it finishes
 * with. runOnboarding clicks Next, checks that fine location was asked for, and then hands the
 * permission result to the activity itself, because Robolectric does not answer the request on its
 * own.
 */
package fr.sylelin.android.onboarding

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import host.StartScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(StartScreen.Host::class)
class OnboardingActivityTest {

    /** Walks welcome and colours to the permission page, whose Next asks for location; answers with [grant]. */
    private fun runOnboarding(grant: Boolean): Activity {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val next = activity.findViewById<Button>(android.R.id.button1)!!
        // Three clicks pass welcome and colours, and the third Next is the one that asks for
        // location.
        repeat(3) {
            next.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        if (grant) shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The results array is the same in both runs, so the different outcomes come from the
        // permission state set on the application.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun theLocationPageEndsWithOkWhenGrantedAndTwoWhenDenied() {
        assertEquals(Activity.RESULT_OK, shadowOf(runOnboarding(grant = true)).resultCode)
        // A grant from the first run stays on the application, so it is denied before the second
        // run.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(2, shadowOf(runOnboarding(grant = false)).resultCode)
    }
}
