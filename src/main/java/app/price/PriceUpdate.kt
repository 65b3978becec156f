package app.price

import java.util.Date

/** One price change pushed for a bookmarked station: the station, the fuel, its new and previous price. */
data class PriceUpdate(
    val stationId: Long,
    val stationName: String?,
    val address: String,
    val stationCity: String,
    val fuelId: Int,
    val previousPrice: Double?,
    val price: Double,
    val date: Date,
)
