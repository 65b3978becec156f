package repository

import android.content.Context
import dd.a_2
import json.core.f_2
import search.SearchItem
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class LocalSearchHistoryRepository : SearchHistoryRepository {

    private val gson = f_2().apply {
        c()
    }.b()

    /**
     * Newest first: an equal earlier entry is dropped so the place appears once, and only the
     * first five are written.
     */
    override suspend fun addPlace(context: Context, place: SearchItem.Place2) {
        val history = loadHistory(context).toMutableList()
        history.remove(place)
        history.add(0, place)
        a_2.h("addPlace $place")
        for (item in history) {
            a_2.a("> $item")
        }
        val file = File(context.filesDir, "search-history.json")
        if (!file.exists()) {
            file.createNewFile()
        }
        // The stream truncates the file, so the whole list replaces the previous contents.
        OutputStreamWriter(FileOutputStream(file)).use {
            gson.x(history.take(5), it)
        }
    }

    override suspend fun loadHistory(context: Context): List<SearchItem.Place2> {
        val file = File(context.filesDir, "search-history.json")
        if (!file.exists()) {
            return ArrayList()
        }
        return InputStreamReader(FileInputStream(file)).use {
            val type = HistoryListType().d()
            // A null result gives an empty history, as does a missing file.
            val result: ArrayList<SearchItem.Place2>? = gson.h(it, type)
            val list = ArrayList<SearchItem.Place2>()
            result?.forEach {
                it.setFromHistory(true)
                list.add(it)
            }
            list
        }
    }

    private class HistoryListType : p8.a_2<ArrayList<SearchItem.Place2>>()
}
