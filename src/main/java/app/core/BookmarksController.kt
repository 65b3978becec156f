package app.core

import android.content.Context
import app.station.Station
import stations.BookmarksRepository

class BookmarksController(
    private val bookmarksRepository: BookmarksRepository,
    private val subscriptionsRepository: SubscriptionsRepository
) {
    /**
     * The count is read before adding, so the fourth bookmark is the first one that needs the
     * check to pass.
     */
    suspend fun addStation(context: Context, station: Station) {
        val count = bookmarksRepository.countStations(context)
        // from three bookmarks on, adding another one needs the subscription check to pass
        if (count >= 3 && !subscriptionsRepository.isAdFree()) {
            throw BookmarkLimitException()
        }
        bookmarksRepository.addStation(context, station)
    }
}
