package app.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * PendingIntent factories that add FLAG_IMMUTABLE (from Android 6) unless the caller asks for a
 * mutable one: from Android 12 on, a PendingIntent without either flag is refused.
 */
object PendingIntents {

    @JvmStatic
    fun getActivity(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, withMutability(flags))

    @JvmStatic
    fun getBroadcast(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getBroadcast(context, requestCode, intent, withMutability(flags))

    /**
     * A mutable PendingIntent, for templates that each list row fills in: never FLAG_IMMUTABLE, which
     * would drop the rows' fill-in intents; FLAG_MUTABLE from Android 12, where it must be said.
     */
    @JvmStatic
    fun getMutableActivity(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags or PendingIntent.FLAG_MUTABLE else flags)

    private fun withMutability(flags: Int): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return flags
        val mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            flags and PendingIntent.FLAG_MUTABLE != 0
        return if (mutable) flags else flags or PendingIntent.FLAG_IMMUTABLE
    }
}
