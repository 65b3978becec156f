package repository

import android.content.Context
import search.model.CityEntry

/**
 * Finds the cities whose name matches what the user typed.
 */
interface CitiesRepository {
    suspend fun find(context: Context, query: String): List<CityEntry>
}
