/*
 * Sends one station feedback to the server in the background through WorkManager.
 * buildFeedbackWorkRequest serializes the feedback to JSON under a private key and requires a
 * connected network. doWork injects dependencies, parses the JSON back into a StationFeedback,
 * posts it through the repository and logs the response.
 */
package fr.sylelin.android.station.feedback

import android.content.Context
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
import app.feedback.StationFeedback
import fr.sylelin.android.SylelinApplication
import sylelin.station.repository.StationsRepository
import com.google.gson.Gson
import logging.Logger

class StationFeedbackPostWorker(
    private val appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params),
    DependencyHolder<AppModule> {

    private val stationsRepository: StationsRepository by required { stationsRepository }

    override suspend fun doWork(): Result {
        // This must come before any use of stationsRepository, so its delegate is read only after
        // the container is supplied.
        inject(SylelinApplication.getContainer())
        val json = inputData.getString(FEEDBACK)
        val feedback: StationFeedback = Gson().fromJson(json, StationFeedback::class.java)
        Logger.debug(feedback.toString())
        try {
            val responseBody = stationsRepository.postFeedback(appContext, feedback)
            Logger.debug("Post success : $responseBody")
            return Result.success()
        } catch (e: Exception) {
            // Any exception from the post ends the work as failed, and returning failure means
            // WorkManager does not retry it.
            Logger.error(e, "Post fail : ${e.message}")
            return Result.failure()
        }
    }

    companion object {
        private const val FEEDBACK = "StationFeedbackPostWorker.FEEDBACK"

        fun buildFeedbackWorkRequest(
            feedback: StationFeedback,
        ): OneTimeWorkRequest {
            // The feedback is stored as a JSON string because work input holds only simple values.
            val data = workDataOf(FEEDBACK to Gson().toJson(feedback))
            return OneTimeWorkRequest
                .Builder(StationFeedbackPostWorker::class.java)
                .setInputData(data)
                .setConstraints(
                    Constraints
                        .Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).build()
        }
    }
}
