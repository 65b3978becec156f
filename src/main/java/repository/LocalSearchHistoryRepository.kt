/*
 * Stores up to five recently searched places, newest first, as JSON in search-history.json under
 * the app's files directory. addPlace reads the history through loadHistory, moves the place to
 * the front and rewrites the whole file; loadHistory parses it back and flags every place as
 * coming from history.
 */
package repository

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import timber.log.Timber
import search.model.SearchItem
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class LocalSearchHistoryRepository : SearchHistoryRepository {

    private val gson = GsonBuilder().apply {
        disableHtmlEscaping()
    }.create()

    override suspend fun addPlace(context: Context, place: SearchItem.Place) {
        val history = loadHistory(context).toMutableList()
        // Removing an equal entry first keeps the list free of duplicates, so searching a place
        // again moves it to the top.
        history.remove(place)
        history.add(0, place)
        Timber.i("addPlace $place")
        for (item in history) {
            Timber.d("> $item")
        }
        val file = File(context.filesDir, "search-history.json")
        if (!file.exists()) {
            file.createNewFile()
        }
        OutputStreamWriter(FileOutputStream(file)).use {
            gson.toJson(history.take(5), it)
        }
    }

    override suspend fun loadHistory(context: Context): List<SearchItem.Place> {
        val file = File(context.filesDir, "search-history.json")
        if (!file.exists()) {
            return ArrayList()
        }
        return InputStreamReader(FileInputStream(file)).use {
            val type = HistoryListType().type
            // Gson yields null for an empty file, which gives an empty list.
            val result: ArrayList<SearchItem.Place>? = gson.fromJson(it, type)
            val list = ArrayList<SearchItem.Place>()
            result?.forEach { place ->
                place.fromHistory = true
                list.add(place)
            }
            list
        }
    }

    private class HistoryListType : TypeToken<ArrayList<SearchItem.Place>>()
}
