package widget

import android.content.Context
import android.content.SharedPreferences
import app.station.FuelType

/**
 * Each app widget's settings (its station, fuel and bookmarks sort order), kept in one private
 * SharedPreferences file under keys suffixed with the widget id.
 */
class WidgetPreferences {

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("widgets", Context.MODE_PRIVATE)

    fun getStationId(context: Context, appWidgetId: Int): Long? =
        prefs(context).takeIf { it.contains("station_$appWidgetId") }?.getLong("station_$appWidgetId", 0L)

    fun setStationId(context: Context, appWidgetId: Int, stationId: Long) {
        prefs(context).edit().putLong("station_$appWidgetId", stationId).apply()
    }

    /** The stored fuel, or null when none was stored or its name is no longer a FuelType. */
    fun getFuelType(context: Context, appWidgetId: Int): FuelType? =
        prefs(context).getString("fuel_$appWidgetId", null)?.let { name -> FuelType.values().firstOrNull { it.name == name } }

    fun setFuelType(context: Context, appWidgetId: Int, fuelType: FuelType) {
        prefs(context).edit().putString("fuel_$appWidgetId", fuelType.name).apply()
    }

    fun getSortOrder(context: Context, appWidgetId: Int): Int? =
        prefs(context).takeIf { it.contains("sort_$appWidgetId") }?.getInt("sort_$appWidgetId", 0)

    fun saveSortOrder(context: Context, appWidgetId: Int, sortOrder: Int) {
        prefs(context).edit().putInt("sort_$appWidgetId", sortOrder).apply()
    }

    /** Drops everything stored for a removed widget. */
    fun deleteWidgetData(context: Context, appWidgetId: Int) {
        prefs(context).edit().remove("station_$appWidgetId").remove("fuel_$appWidgetId").remove("sort_$appWidgetId").apply()
    }
}
