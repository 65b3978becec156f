package app.station

import com.google.android.gms.maps.model.LatLng

/**
 * A path's end: the user's current location, or a place picked by name.
 */
sealed class Place {
    object CurrentLocationPlace : Place()

    data class NamedPlace(
        val name: String,
        val description: String? = null,
        val latitude: Double,
        val longitude: Double,
    ) : Place() {
        fun toLatLng(): LatLng = LatLng(latitude, longitude)
    }
}
