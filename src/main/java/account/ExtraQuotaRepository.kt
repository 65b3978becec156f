package account

import android.content.Context

/**
 * The paths granted beyond the server's path quota, for example for a watched rewarded ad. The
 * path request sends the count as its Extra-Quota header.
 */
interface ExtraQuotaRepository {
    fun getExtraQuota(context: Context): Int

    fun addExtraQuota(context: Context, count: Int)
}
