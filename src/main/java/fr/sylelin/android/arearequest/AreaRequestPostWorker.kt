/*
 * Posts an AreaRequest in the background. enqueue serializes the request to JSON, puts it in the
 * work input data and schedules a one-time job that waits for a network connection. WorkManager
 * later builds the worker and runs doWork, which injects dependencies from the application
 * container, decodes the JSON and hands the request to the repository. A thrown exception ends the
 * job with Result.failure, so WorkManager does not run it again.
 */
package fr.sylelin.android.arearequest

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.area.AreaRequest
import app.res.AppModule
import di.DependencyHolder
import di.inject
import di.required
import fr.sylelin.android.SylelinApplication
import com.google.gson.Gson
import logging.Logger

class AreaRequestPostWorker(
    private val appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params), DependencyHolder<AppModule> {
    companion object {
        fun enqueue(context: Context, areaRequest: AreaRequest) {
            val data = Data
                .Builder()
                .put(AreaRequestPostWorker.REQUEST, Gson().toJson(areaRequest))
                .build()

            val constraints = Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequest
                .Builder(AreaRequestPostWorker::class.java)
                .setInputData(data)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context)
                .enqueue(request)
        }

        /**
         * Input-data key shared by enqueue, which writes the JSON, and doWork, which reads it
         * back.
         */
        private const val REQUEST = "AreaRequestPostWorker.REQUEST"
    }

    /**
     * Resolved through the injected module, so inject at the start of doWork must run before the
     * first use of repository.
     */
    private val repository by required { areaRequestRepository }

    override suspend fun doWork(): Result {
        inject(SylelinApplication.getContainer())

        // If the key is absent, getString yields null and Gson returns null for null input, so
        // request can be null here.
        val request = Gson().fromJson(
            inputData.getString(AreaRequestPostWorker.REQUEST),
            AreaRequest::class.java)
        Logger.info("\t$request")

        return try {
            val status = repository.postRequest(appContext, request)
            Logger.info("Post success : $status")
            Result.success()
        } catch (e: Exception) {
            Logger.error(e, "Post fail : " + e.message)
            Result.failure()
        }
    }
}
