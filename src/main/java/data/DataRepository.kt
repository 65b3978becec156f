package data

import account.ExtraQuotaRepository
import android.content.Context
import timber.log.Timber

/**
 * Keeps the extra path quota in the "data" preferences file, so it outlives the app's process.
 * Grants add up: two grants of 1 give an Extra-Quota of 2.
 */
class DataRepository : ExtraQuotaRepository {

    override fun getExtraQuota(context: Context): Int =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(EXTRA_QUOTA, 0)

    override fun addExtraQuota(context: Context, count: Int) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The app and its workers share one process, so reading then writing under this lock
        // loses no grant.
        synchronized(this) {
            val total = preferences.getInt(EXTRA_QUOTA, 0) + count
            Timber.i("addExtraQuota $count total=$total")
            preferences.edit().putInt(EXTRA_QUOTA, total).apply()
        }
    }

    private companion object {
        const val PREFERENCES = "data"
        const val EXTRA_QUOTA = "extra_quota"
    }
}
