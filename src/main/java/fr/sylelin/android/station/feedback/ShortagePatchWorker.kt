/*
 * Posts a shortage report for one station in the background through WorkManager, then reloads that
 * station and announces the change inside the app. The companion builds the request, packing the
 * station id and the report as JSON into the work input under keys only this class knows. doWork
 * unpacks them, hands them to the repository and, on success, calls forceRefresh. That sends a
 * local broadcast whose station id listeners read back with getStationIdFromIntent.
 */
package fr.sylelin.android.station.feedback

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.CoroutineWorker
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.res.AppModule
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.SylelinApplication
import sylelin.station.repository.StationsRepository
import com.google.gson.Gson
import logging.Logger
import app.station.PatchedShortage
import app.station.Station

class ShortagePatchWorker(
    private val appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params),
    DependencyHolder<AppModule> {

    private val stationsRepository: StationsRepository by required { stationsRepository }

    override suspend fun doWork(): Result {
        // Injection runs first so the delegated repository is read only after the container is
        // supplied.
        inject(SylelinApplication.getContainer())
        // A missing id yields -1.
        val stationId = inputData.getLong(STATION_ID, -1L)
        val json = inputData.getString(PATCHES)
        val patchedShortage: PatchedShortage = Gson().fromJson(json, PatchedShortage::class.java)
        Logger.debug("\tstationId=$stationId patchedShortage=$patchedShortage")
        try {
            val responseBody = stationsRepository.reportShortage(appContext, stationId, patchedShortage)
            forceRefresh(stationId)
            Logger.debug("Post success : $responseBody")
            return Result.success()
        } catch (e: Exception) {
            // Result.failure ends the work without a retry. A refresh problem cannot reach this
            // catch because forceRefresh handles its own errors.
            Logger.error(e, "Post fail : ${e.message}")
            return Result.failure()
        }
    }

    // Reloads the station and broadcasts that its shortage data changed.
    private suspend fun forceRefresh(stationId: Long) {
        try {
            // noCache forces a fresh load, and the broadcast is sent only if this reload returns
            // without throwing.
            stationsRepository.getStation(appContext, stationId, noCache = true)
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                Intent(ACTION_SHORTAGE_UPDATED)
                    .putExtra(STATION_ID, stationId),
            )
        } catch (e: Throwable) {
            // Throwable is caught here so a failed refresh never changes the already successful
            // result of doWork.
            Logger.error("forceRefresh $e")
        }
    }

    companion object {
        private const val STATION_ID = "ShortagePatchWorker.STATION_ID"
        private const val PATCHES = "ShortagePatchWorker.PATCHES"
        private const val ACTION_SHORTAGE_UPDATED = "ShortagePatchWorker.ACTION_SHORTAGE_UPDATED"

        fun buildShortagePatchRequest(
            station: Station,
            patchedShortage: PatchedShortage,
        ): OneTimeWorkRequest {
            // Work input holds only simple values, so the report travels as a JSON string that
            // doWork parses back with Gson.
            val data = workDataOf(
                STATION_ID to station.id,
                PATCHES to Gson().toJson(patchedShortage),
            )
            return OneTimeWorkRequest
                .Builder(ShortagePatchWorker::class.java)
                .setInputData(data)
                .setConstraints(
                    Constraints
                        .Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).build()
        }

        /**
         * Returns -1 when the intent carries no station id.
         */
        fun getStationIdFromIntent(intent: Intent): Long = intent.getLongExtra(STATION_ID, -1)
    }
}
