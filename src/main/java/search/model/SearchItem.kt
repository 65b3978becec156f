package search.model

/**
 * One row of the search list: a place found by name (a city, a geocoded address or a history
 * entry), or the fixed "no results" and hint rows.
 */
sealed class SearchItem {

    /**
     * A place with its title, its subtitle and its coordinates, in degrees. fromHistory is not
     * part of equality, so a place and the same place read back from the history are one.
     */
    data class Place(
        val name: String,
        val description: String?,
        val latitude: Double,
        val longitude: Double,
    ) : SearchItem() {
        /** True when the place was read from the search history. Not written to the history. */
        @Transient
        var fromHistory: Boolean = false
    }

    /** The row shown when a search finds nothing. */
    object NoResultsItem : SearchItem()

    /** The row with a hint on what to type. */
    object HintItem : SearchItem()
}
