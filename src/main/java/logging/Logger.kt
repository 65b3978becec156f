package logging

import timber.log.Timber

/**
 * The app's log: one facade over Timber, whose trees (App.onCreate) write the lines.
 */
object Logger {
    /** The same facade, for callers that reach it as an instance. */
    @JvmField
    val instance: Logger = this

    @JvmStatic
    fun verbose(message: String) = Timber.v(message)

    @JvmStatic
    fun debug(message: String) = Timber.d(message)

    @JvmStatic
    fun log(message: String) = Timber.d(message)

    @JvmStatic
    fun info(message: String) = Timber.i(message)

    @JvmStatic
    fun warn(message: String) = Timber.w(message)

    @JvmStatic
    fun warn(t: Throwable, message: String?) = Timber.w(t, message)

    @JvmStatic
    fun warnException(t: Throwable, message: String?) = Timber.w(t, message)

    @JvmStatic
    fun error(message: String) = Timber.e(message)

    @JvmStatic
    fun error(t: Throwable) = Timber.e(t)

    @JvmStatic
    fun error(t: Throwable, message: String?) = Timber.e(t, message)

    @JvmStatic
    fun error(message: String?, t: Throwable) = Timber.e(t, message)

    @JvmStatic
    fun exception(t: Throwable, message: String?) = Timber.e(t, message)
}
