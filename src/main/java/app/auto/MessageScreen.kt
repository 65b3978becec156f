package app.auto

import androidx.annotation.StringRes
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import fr.sylelin.android.R

/**
 * Shows the message its caller hands in until the driver goes back or taps OK; a caller that pushed
 * it for a result hears of it then.
 */
class MessageScreen(carContext: CarContext, @StringRes private val messageRes: Int) : Screen(carContext) {

    override fun onGetTemplate(): Template =
        MessageTemplate.Builder(carContext.getString(messageRes))
            .setTitle(carContext.getString(R.string.app_name))
            .setHeaderAction(Action.BACK)
            .addAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.onboarding_ok))
                    .setOnClickListener { finish() }
                    .build()
            )
            .build()
}
