package search.model

/**
 * A city of the raw resource default_cities: its name, its department and its coordinates, in
 * degrees.
 */
data class CityEntry(
    val name: String,
    val department: String,
    val latitude: Double,
    val longitude: Double,
) {
    /** The search list's place for this city: the name as title, the department as subtitle. */
    fun toPlace(): SearchItem.Place = SearchItem.Place(name, department, latitude, longitude)
}
