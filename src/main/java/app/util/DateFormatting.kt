package app.util

import android.content.Context
import android.text.format.DateUtils
import java.util.Date

/** Dates as the price notes show them. */
object DateFormatting {

    /** The date in the user's format, with its time when [withTime] is set. */
    @JvmStatic
    fun formatDate(date: Date, context: Context, withTime: Boolean): String =
        DateUtils.formatDateTime(
            context,
            date.time,
            DateUtils.FORMAT_SHOW_DATE or (if (withTime) DateUtils.FORMAT_SHOW_TIME else 0)
        )
}
