package repository

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import fr.sylelin.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import search.model.CityEntry
import timber.log.Timber
import java.io.InputStreamReader
import java.text.Normalizer
import java.util.Locale

/**
 * Finds cities in the raw resource default_cities. A city matches when its name, or its name from
 * one of its words on, starts with the query; case, accents, hyphens and apostrophes are ignored,
 * so "saint-eti" and "etienne" both find "Saint-Étienne". Cities whose whole name matches come
 * first, each group in the file's order.
 */
class SearchRepository : CitiesRepository {

    /** The cities of the resource, read once. */
    @Volatile
    private var cities: List<CityEntry>? = null

    override suspend fun find(context: Context, query: String): List<CityEntry> = withContext(Dispatchers.IO) {
        Timber.d("find '$query'")
        val typed = normalize(query)
        // A query of only spaces or punctuation names no city.
        if (typed.isEmpty()) {
            return@withContext emptyList()
        }
        val (whole, fromWord) = loadCities(context)
            .filter { startsWithAnyWord(normalize(it.name), typed) }
            .partition { normalize(it.name).startsWith(typed) }
        whole + fromWord
    }

    private fun loadCities(context: Context): List<CityEntry> =
        cities ?: InputStreamReader(context.resources.openRawResource(R.raw.default_cities), Charsets.UTF_8)
            .use { reader ->
                val entries: ArrayList<CityEntry> = GsonBuilder().create()
                    .fromJson(reader, object : TypeToken<ArrayList<CityEntry>>() {}.type)
                entries
            }
            .also { cities = it }

    companion object {
        /**
         * Lower case without accents, with every run of other characters than letters and digits
         * made one space: "Côte-d'Or" gives "cote d or".
         */
        internal fun normalize(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
                .lowercase(Locale.FRENCH)
                .replace(Regex("[^a-z0-9]+"), " ")
                .trim()

        /** Whether name, from its start or from the start of one of its words, begins with typed. */
        private fun startsWithAnyWord(name: String, typed: String): Boolean {
            var start = 0
            while (true) {
                if (name.startsWith(typed, start)) return true
                start = name.indexOf(' ', start) + 1
                if (start == 0) return false
            }
        }
    }
}
