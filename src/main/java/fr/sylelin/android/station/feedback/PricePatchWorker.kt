/*
 * Background job that submits a price report for one station and then tells the app about the
 * change. createRequest packs the station id and the price patch, as JSON, into the work input and
 * requires a network connection. doWork unpacks them, sends the report through the repository,
 * reloads the station without cache and sends a local broadcast, which receivers decode with
 * getStationId. A failed report ends the work as failed, while a failed refresh is only logged.
 */
package fr.sylelin.android.station.feedback

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import di.DependencyHolder
import di.inject
import di.required
import logging.Logger
import fr.sylelin.android.SylelinApplication
import com.google.gson.Gson
import app.res.AppModule
import app.station.PatchedPrice
import app.station.Station
import sylelin.station.repository.StationsRepository

class PricePatchWorker(private val appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params),
    DependencyHolder<AppModule> {

    private val stationsRepository: StationsRepository by required { stationsRepository }

    override suspend fun doWork(): Result {
        // Injection runs first so the required delegate behind stationsRepository can resolve when
        // reportPrice is called.
        inject(SylelinApplication.getContainer())

        // Yields -1 when the key is absent from the input data.
        val stationId = inputData.getLong(STATION_ID, -1)
        val patchesJson = inputData.getString(PATCHES)
        val patchedPrice: PatchedPrice = Gson().fromJson(patchesJson, PatchedPrice::class.java)
        Logger.instance.debug("\tstationId=$stationId patchedPrice=$patchedPrice")

        return try {
            val result = stationsRepository.reportPrice(appContext, stationId, patchedPrice)
            // The refresh is awaited before success is returned, but it catches its own errors, so
            // it cannot turn a sent report into a failure.
            forceRefresh(stationId)
            Logger.instance.debug("Post success : $result")
            Result.success()
        } catch (e: Exception) {
            Logger.instance.error(e, "Post fail : ${e.message}")
            // Returning failure rather than retry means WorkManager does not run this request
            // again.
            Result.failure()
        }
    }

    private suspend fun forceRefresh(stationId: Long) {
        try {
            // force refresh station
            stationsRepository.getStation(appContext, stationId, noCache = true)
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                Intent(ACTION_PRICE_UPDATED)
                    .putExtra(STATION_ID, stationId)
            )
        } catch (ex: Throwable) {
            Logger.instance.warn("forceRefresh $ex")
        }
    }

    companion object {
        private const val PATCHES = "PricePatchWorker.PATCHES"
        /**
         * Shared key, used both in the work input data and as the extra of the broadcast intent.
         */
        private const val STATION_ID = "PricePatchWorker.STATION_ID"

        const val ACTION_PRICE_UPDATED = "PricePatchWorker.ACTION_PRICE_UPDATED"

        fun createRequest(station: Station, patchedPrice: PatchedPrice): OneTimeWorkRequest {
            val data = Data.Builder()
                .put(STATION_ID, station.id)
                .put(PATCHES, Gson().toJson(patchedPrice))
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequestBuilder<PricePatchWorker>()
                .setInputData(data)
                .setConstraints(constraints)
                .build()
        }

        fun getStationId(intent: Intent): Long {
            // Returns -1 for intents without the extra, the same default that doWork uses.
            return intent.getLongExtra(STATION_ID, -1)
        }
    }
}
