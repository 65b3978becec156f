package app.util

import app.station.Station

/**
 * Filters on lists of stations.
 */
object StationFilters {

    /** The stations that have a price for the fuel, in their order. */
    @JvmStatic
    fun byFuel(stations: List<Station>, fuelId: Int): MutableList<Station> =
        stations.filterTo(ArrayList()) { station -> station.prices.orEmpty().any { it.fuelId == fuelId } }
}
