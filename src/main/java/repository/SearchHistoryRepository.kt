package repository

import android.content.Context
import search.model.SearchItem

/**
 * The places the user picked in the search list, newest first.
 */
interface SearchHistoryRepository {
    suspend fun addPlace(context: Context, place: SearchItem.Place)

    suspend fun loadHistory(context: Context): List<SearchItem.Place>
}
