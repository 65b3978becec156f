/*
 * Loads refuels from the data source and, unless the user is ad-free, keeps only those dated
 * within the last six months.
 */
package app.core

import android.content.Context
import app.refuel.Refuel
import app.refuel.RefuelDataSource
import java.time.OffsetDateTime

class RefuelsController(
  private val refuelsRepository: RefuelDataSource,
  private val subscriptionsRepository: SubscriptionsRepository
) {
    suspend fun getRefuels(context: Context): List<Refuel> {
        val result= refuelsRepository.getRefuels(context)
        return if (subscriptionsRepository.isAdFree()) result
        else {
            // >> Keep only the last 6 months
            val limit = OffsetDateTime.now().minusMonths(6)
            // isAfter is strict, so a refuel dated exactly at the limit is dropped.
            result.filter { it.date.isAfter(limit)}
        }
    }

    companion object {
    }
}
