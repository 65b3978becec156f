package app.util

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import fr.sylelin.android.R
import retrofit2.HttpException
import java.io.IOException

/**
 * The message and illustration shown for a failed load: no network, a station the server no
 * longer knows (404), the path quota used up (429), another server error, or anything else.
 */
object ErrorMessages {

    @JvmStatic
    @StringRes
    fun message(error: Throwable): Int = when {
        error is HttpException && error.code() == 404 -> R.string.error_stationNotFound
        error is HttpException && error.code() == 429 -> R.string.error_pathQuota
        error is HttpException -> R.string.error_server
        error is IOException -> R.string.error_network
        else -> R.string.error_unknown
    }

    @JvmStatic
    @DrawableRes
    fun drawable(error: Throwable): Int = when {
        error is HttpException && error.code() == 404 -> R.drawable.ic_no_stations
        error is HttpException -> R.drawable.ic_error_server
        error is IOException -> R.drawable.ic_error_network
        else -> R.drawable.ic_error
    }
}
