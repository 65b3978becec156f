/*
 * Declares the suspend calls for the app's station data: a path between two named places, one
 * station by id, the stations near a point or within map bounds, and price, shortage and feedback
 * reports. The reports return the Retrofit Response itself, so callers check the HTTP status
 * themselves.
 */
package sylelin.station.repository

import android.content.Context
import app.feedback.StationFeedback
import app.path.PathResult
import app.station.PatchedPrice
import app.station.PatchedShortage
import app.station.Place
import app.station.RouteOption
import app.station.Station
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import retrofit2.Response

/**
 * The stations, paths and reports of the app's server.
 */
interface StationsRepository {
    /**
     * The exclude set may be null as well as empty.
     */
    suspend fun getPath(
        context: Context,
        from: Place.NamedPlace,
        to: Place.NamedPlace,
        exclude: Set<RouteOption>?,
        extraQuota: Int
    ): PathResult

    suspend fun getStation(context: Context, id: Long, noCache: Boolean): Station

    suspend fun reportPrice(context: Context, id: Long, patchedPrice: PatchedPrice): Response<Unit>

    suspend fun postFeedback(context: Context, feedback: StationFeedback): Response<Unit>

    suspend fun getStationsNear(context: Context, location: LatLng, noCache: Boolean): List<Station>

    suspend fun reportShortage(context: Context, id: Long, patchedShortage: PatchedShortage): Response<Unit>

    suspend fun getStationsInBounds(context: Context, bounds: LatLngBounds, noCache: Boolean): List<Station>
}
