package app.util

/**
 * The "smart" order of the station lists (fuel/WeightedFuelComparator): what a full tank costs
 * at a station, counting the fuel burnt to drive there and back. A cheap station far away can
 * so rank behind a slightly dearer one next door.
 */
object StationScoring {
    /** Litres bought at one stop. */
    private const val TANK_LITRES = 40.0

    /** Litres burnt per metre driven (6 L / 100 km). */
    private const val LITRES_PER_METRE = 6.0 / 100_000.0

    /**
     * The score of a station selling at price (per litre) at distance metres: lower is better.
     * A missing price (Double.MAX_VALUE) stays the highest score whatever the distance.
     */
    fun score(price: Double, distance: Float): Double {
        if (price == Double.MAX_VALUE) return Double.MAX_VALUE
        // For example 1.80 at 2 km: 1.80 * (40 + 0.24) = 72.43, against 1.81 at 200 m: 72.44.
        return price * (TANK_LITRES + 2 * distance * LITRES_PER_METRE)
    }
}
