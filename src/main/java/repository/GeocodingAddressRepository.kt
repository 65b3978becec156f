/*
 * Resolves a free-text place name to at most five Address matches with the platform Geocoder,
 * calling the blocking lookup below API 33 and the listener-based one from API 33 on. Any failure
 * is logged, recorded in Crashlytics and returned as an empty list.
 */
package repository

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class GeocodingAddressRepository : AddressRepository {
    /**
     * Built on first use from the application context and reused afterwards.
     */
    private var geocoder: Geocoder? = null

    override suspend fun getAddress(context: Context, address: String): List<Address> {
        if (geocoder == null) {
            geocoder = Geocoder(context.applicationContext, Locale.getDefault())
        }
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // The !! turns a null result into an exception, which the catch maps to an empty
                // list.
                @Suppress("DEPRECATION") geocoder!!.getFromLocationName(
                    address, 5
                )!!
            } else {
                // Bridges the callback: onGeocode resumes with the matches, while onError throws
                // into the catch below.
                suspendCoroutine { continuation ->
                    geocoder!!.getFromLocationName(
                        address, 5, object : Geocoder.GeocodeListener {
                            override fun onGeocode(result: MutableList<Address>) {
                                continuation.resume(result)
                            }

                            override fun onError(errorMessage: String?) {
                                continuation.resumeWithException(RuntimeException(errorMessage))
                            }
                        })
                }
            }
        } catch (e: Throwable) {
            Timber.e(e, "getAddress")
            FirebaseCrashlytics.getInstance().recordException(e)
            emptyList()
        }
    }
}
