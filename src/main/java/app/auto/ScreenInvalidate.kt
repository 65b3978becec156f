/*
 * Refreshes a car app screen; if the host forbids app-driven refresh, a message screen is pushed
 * first and the screen is invalidated once it returns a result.
 */
package app.auto

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import fr.sylelin.android.R

// Without app-driven refresh, show a message screen first and invalidate once it returns.
fun Screen.invalidateWithConstraints() {
        val constraintManager =
                carContext.getCarService(CarContext.CONSTRAINT_SERVICE) as ConstraintManager
        if (!constraintManager.isAppDrivenRefreshEnabled) {
                screenManager.pushForResult(
                        MessageScreen(carContext, R.string.auto_fuel_changing)
                ) { postInvalidate(this) }
        } else {
                invalidate()
        }
}

/**
 * Posting runs invalidate on the main thread after the current callback finishes, not inside it.
 */
private fun postInvalidate(screen: Screen) = Handler(Looper.getMainLooper()).post {
        screen.invalidate()
}
