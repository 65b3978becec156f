/*
 * Serves station data by calling a REST backend through the Retrofit interface StationsService,
 * which is built anew from the ServiceFactory singleton on every call and never held in a field.
 * Every read that returns stations passes them through fillHistory, which rebuilds each station's
 * per-fuel price history in place. The two list reads also drop stations without prices. getPath
 * unwraps its Response itself and reads rate-limit headers, while the report and feedback methods
 * hand the raw Response back for the caller to check.
 */
package sylelin.station.repository

import android.content.Context
import app.api.ServiceFactory
import app.core.SingletonHolder
import app.feedback.StationFeedback
import app.path.PathResult
import app.station.PatchedPrice
import app.station.PatchedShortage
import app.station.Place
import app.station.Price
import app.station.RouteOption
import app.station.Station
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Holds no state of its own, so one instance can serve any number of callers.
 */
class CloudStationsRepository() : StationsRepository {

    /** ServiceFactory's singleton (Java's static Companion, which Kotlin reaches by its type). */
    private val serviceFactory: SingletonHolder<ServiceFactory, Context>
        get() = ServiceFactory.Companion

    override suspend fun getPath(
        context: Context,
        from: Place.NamedPlace,
        to: Place.NamedPlace,
        exclude: Set<RouteOption>?,
        extraQuota: Int
    ): PathResult {
        // A null or empty set becomes null, so Retrofit leaves the exclude query out. Otherwise
        // the options' string forms are comma-joined and lowercased with Locale.ENGLISH, so the
        // device locale cannot change the letters.
        val excludeString = exclude?.takeIf { it.isNotEmpty() }
            ?.joinToString(",")
            ?.lowercase(Locale.ENGLISH)

        return serviceFactory.getOrCreate(context)
            .createService(StationsService::class.java)
            .getPath(
                origin = from.toLatLng(),
                destination = to.toLatLng(),
                exclude = excludeString,
                extraQuota = extraQuota
            ).let { response ->
                if (response.isSuccessful) {
                    // A successful response must carry a body; a null body throws
                    // NullPointerException here.
                    response.body()!!.let { result ->
                        // fillHistory() updates the stations in place
                        result.stations.filter { !it.prices.isNullOrEmpty() }
                            .map { station -> station.fillHistory() }
                        // The stations passed on are the full list, so stations without prices
                        // stay in it without a filled history. A missing or non-numeric rate-limit
                        // header yields 0.
                        PathResult(
                            stations = result.stations,
                            distance = result.distance,
                            duration = result.duration,
                            geometry = result.geometry,
                            rateLimitLimit = response.headers()["X-Rate-Limit-Limit"]?.toIntOrNull()
                                ?: 0,
                            rateLimitRemaining = response.headers()["X-Rate-Limit-Remaining"]?.toIntOrNull()
                                ?: 0,
                        )
                    }
                } else
                    throw HttpException(response)
            }
    }

    /**
     * "no-cache" goes out as the Cache-Control header; null leaves the header off. Unlike the list
     * reads, a station without prices is kept and gets an empty history.
     */
    override suspend fun getStation(
        context: Context,
        id: Long,
        noCache: Boolean
    ): Station =
        serviceFactory.getOrCreate(context)
            .createService(StationsService::class.java)
            .getStation(id, if (noCache) "no-cache" else null)
            .fillHistory()

    /**
     * The response is returned unchecked, so a non-2xx status reaches the caller as a value rather
     * than an exception.
     */
    override suspend fun reportPrice(
        context: Context,
        id: Long,
        patchedPrice: PatchedPrice
    ): Response<Unit> =
        serviceFactory.getOrCreate(context)
            .createService(StationsService::class.java)
            .reportPrice(
                id,
                patchedPrice.fuelId,
                patchedPrice.date,
                patchedPrice.value
            )

    override suspend fun postFeedback(context: Context, feedback: StationFeedback): Response<Unit> =
        serviceFactory.getOrCreate(context)
            .createService(StationsService::class.java)
            .postFeedback(
                feedback.stationId,
                feedback.type,
                feedback.message,
                feedback.providerReportMessage,
                feedback.distanceToLocation
            )

    /**
     * Stations whose prices are null or empty are dropped before their history is filled.
     */
    override suspend fun getStationsNear(
        context: Context,
        location: LatLng,
        noCache: Boolean
    ): List<Station> =
        serviceFactory.getOrCreate(context)
            .createService(StationsService::class.java)
            .getStationsNear(
                location = location,
                cacheControl = if (noCache) "no-cache" else null
            )
            .filter { !it.prices.isNullOrEmpty() }
            .map { station -> station.fillHistory() }

    override suspend fun reportShortage(
        context: Context,
        id: Long,
        patchedShortage: PatchedShortage
    ): Response<Unit> {
        return serviceFactory.getOrCreate(context)
            .createService(StationsService::class.java)
            .reportShortage(
                id,
                patchedShortage.fuelId,
                patchedShortage.isShortage,
                patchedShortage.date
            )
    }

    /**
     * Filters and fills exactly as getStationsNear does, for the stations inside the viewbox.
     */
    override suspend fun getStationsInBounds(
        context: Context,
        bounds: LatLngBounds,
        noCache: Boolean
    ): List<Station> =
        serviceFactory.getOrCreate(context)
            .createService(StationsService::class.java)
            .getStationsInBounds(
                viewbox = bounds,
                cacheControl = if (noCache) "no-cache" else null
            )
            .filter { !it.prices.isNullOrEmpty() }
            .map { station -> station.fillHistory() }

    /**
     * Keeps a fuel's recent price history, or builds one price per day for the last four days.
     */
    private fun Station.fillHistory(): Station {
        // Cutoff is local midnight three days back: at 14:30 on the 15th it is the 12th at 00:00.
        val threeDaysAgo = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, -3)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

        // Collects the entries for all fuels in the order of prices. If prices is null, the list
        // stays empty.
        val list = mutableListOf<Price>()
        this.prices?.forEach { price ->
            val pricesHistoryByFuel = this.pricesHistory
                ?.filter { it.fuelId == price.fuelId }
            // With no history at all, the size is 0 and the first date is null, which forces the
            // rebuild branch.
            val historySize = pricesHistoryByFuel?.size ?: 0
            val firstValueFromHistory = pricesHistoryByFuel?.firstOrNull()?.effectiveDate

            // The history is kept when it has at least three entries and its first entry falls on
            // a later day than the cutoff. With the cutoff on the 12th, a first entry on the 12th
            // fails, while one on the 13th passes.
            if (historySize >= 3 && firstValueFromHistory != null &&
                firstValueFromHistory.truncateToDay().after(threeDaysAgo)
            ) {
                // The fuel's entries are added unchanged, with their own dates.
                pricesHistoryByFuel?.let { list.addAll(it) }
            } else {
                (3 downTo 0).forEach { daysAgo ->
                    val currentDate = Calendar.getInstance().apply {
                        // The loop runs from three days ago to today, so a rebuilt history always
                        // has four entries, oldest first.
                        add(Calendar.DAY_OF_MONTH, -daysAgo)
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.time

                    // Takes the first entry dated at or before that midnight. An entry at 09:00
                    // today does not count for today, because it is after today's 00:00.
                    pricesHistoryByFuel
                        ?.firstOrNull { !it.effectiveDate.after(currentDate) }
                        .let {
                            // Falls back to the station's current price for that fuel when no
                            // entry qualifies.
                            it ?: price
                        }
                        .let {
                            // currentDate goes in the second positional slot; the chosen entry's
                            // fuelId, effectiveValue, patchedDate, patchedValue and shortageDate
                            // are kept.
                            list.add(
                                it.copy(
                                    it.fuelId,
                                    currentDate,
                                    it.effectiveValue,
                                    it.patchedDate,
                                    it.patchedValue,
                                    it.shortageDate
                                )
                            )
                        }
                }
            }
        }

        // The list is handed over once, after every fuel has been processed.
        this.setPricesHistoryVariation(list)

        // Returns the same instance, so callers may ignore the result; getPath does exactly that.
        return this
    }

    /**
     * Uses the default time zone: 18:45 on the 13th becomes 00:00 on the 13th.
     */
    private fun Date.truncateToDay(): Date {
        val calendar = Calendar.getInstance()
        calendar.time = this
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * Each method carries its HTTP method, path and parameter placement for Retrofit.
     */
    interface StationsService {
        @GET("stations/{id}")
        suspend fun getStation(
            @Path("id") id: Long,
            @Header("Cache-Control") cacheControl: String?
        ): Station

        @FormUrlEncoded
        @PUT("stations/{stationId}/prices/{fuelId}")
        suspend fun reportPrice(
            @Path("stationId") stationId: Long,
            @Path("fuelId") fuelId: Int,
            @Field("date") date: Date,
            @Field("price") price: Double?
        ): Response<Unit>

        /**
         * Returns Response, unlike getStation, so the caller can read status and headers. The
         * suspend reads that return a plain body throw HttpException on a non-2xx status.
         */
        @GET("path")
        suspend fun getPath(
            @Query("origin") origin: LatLng,
            @Query("destination") destination: LatLng,
            @Query("exclude") exclude: String?,
            @Header("Extra-Quota") extraQuota: Int,
        ): Response<PathResult?>

        /**
         * The distance is sent under the form name distanceToStation.
         */
        @FormUrlEncoded
        @POST("stations/{id}/feedback")
        suspend fun postFeedback(
            @Path("id") id: Long,
            @Field("type") type: StationFeedback.FeedbackType,
            @Field("message") message: String?,
            @Field("providerReportMessage") providerReportMessage: String?,
            @Field("distanceToStation") distanceToLocation: Int?
        ): Response<Unit>

        /**
         * Shares the stations path with getStationsInBounds; only the query key, location or
         * viewbox, tells the two apart.
         */
        @GET("stations")
        suspend fun getStationsNear(
            @Query("location") location: LatLng,
            @Header("Cache-Control") cacheControl: String?
        ): List<Station>

        @GET("stations")
        suspend fun getStationsInBounds(
            @Query("viewbox") viewbox: LatLngBounds,
            @Header("Cache-Control") cacheControl: String?
        ): List<Station>

        /**
         * isShortage is sent under the form name shortage, alongside the report date.
         */
        @FormUrlEncoded
        @PUT("stations/{stationId}/shortages/{fuelId}")
        suspend fun reportShortage(
            @Path("stationId") stationId: Long,
            @Path("fuelId") fuelId: Int,
            @Field("shortage") isShortage: Boolean,
            @Field("date") date: Date
        ): Response<Unit>
    }
}
