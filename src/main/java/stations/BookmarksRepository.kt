package stations

import android.content.Context
import app.station.Station

/**
 * The bookmarked stations, with a price-notification topic subscription per station; listeners
 * hear of each addition or removal.
 */
interface BookmarksRepository {

    /** Told after a bookmark is added or removed. */
    interface Listener {
        fun onBookmarksChanged()
    }

    suspend fun addStation(context: Context, station: Station)

    suspend fun removeStation(context: Context, station: Station)

    suspend fun hasStation(context: Context, station: Station): Boolean

    suspend fun getStations(context: Context): List<Station>

    suspend fun countStations(context: Context): Int

    /** Subscribes the notification topic of every bookmark. */
    suspend fun subscribeAll(context: Context)

    /** Unsubscribes the notification topic of every bookmark. */
    suspend fun unsubscribeAll(context: Context)

    fun registerListener(listener: Listener)

    fun unregisterListener(listener: Listener)
}
