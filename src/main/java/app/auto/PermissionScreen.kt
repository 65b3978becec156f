package app.auto

import android.Manifest
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.ParkedOnlyOnClickListener
import androidx.car.app.model.Template
import fr.sylelin.android.R
import fr.sylelin.android.auto.SylelinAppSession

/**
 * Asks for the location permission (the prompt shows on the phone, so only when parked); once fine
 * location is granted it leaves, uncovering the stations list the session put beneath it.
 */
class PermissionScreen(carContext: CarContext, session: SylelinAppSession) : Screen(carContext) {

    override fun onGetTemplate(): Template =
        MessageTemplate.Builder(carContext.getString(R.string.onboarding_permission_message))
            .setTitle(carContext.getString(R.string.onboarding_permission_title))
            .setHeaderAction(Action.APP_ICON)
            .addAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.onboarding_ok))
                    .setOnClickListener(ParkedOnlyOnClickListener.create { requestPermission() })
                    .build()
            )
            .build()

    private fun requestPermission() {
        val permissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        carContext.requestPermissions(permissions) { granted, _ ->
            if (Manifest.permission.ACCESS_FINE_LOCATION in granted) finish()
        }
    }
}
