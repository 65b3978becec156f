package app.util

import android.content.Context
import fr.sylelin.android.R
import java.text.NumberFormat

/**
 * Text for a path's summary: its duration (given in seconds) and its length (given in metres).
 */
object FormatUtils {

    /** "45 min" under an hour, "1 h 05" from an hour on. */
    @JvmStatic
    fun formatDuration(context: Context, seconds: Long): String {
        val minutes = (seconds + 30) / 60
        return if (minutes < 60) {
            context.getString(R.string.format_duration_minutes, minutes)
        } else {
            context.getString(R.string.format_duration_hours, minutes / 60, minutes % 60)
        }
    }

    /** "800 m" under a kilometre, "12.5 km" under 100 km (one decimal), "250 km" beyond. */
    @JvmStatic
    fun formatDistance(context: Context, metres: Long): String {
        if (metres < 1000) {
            return context.getString(R.string.format_distance_metres, metres)
        }
        val format = NumberFormat.getNumberInstance().apply {
            maximumFractionDigits = if (metres < 100_000) 1 else 0
            minimumFractionDigits = 0
        }
        return context.getString(R.string.format_distance_kilometres, format.format(metres / 1000.0))
    }
}
