package config

import android.content.Context
import app.api.ServiceFactory
import app.area.AreaRequest
import app.core.SingletonHolder
import arearequest.AreaRequestRepository
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Posts area requests to the app's server, as JSON under AreaRequest's serialized names, through
 * the shared Retrofit client.
 */
class ConfigProvider : AreaRequestRepository {

    /** ServiceFactory's singleton (Java's static Companion, which Kotlin reaches by its type). */
    private val serviceFactory: SingletonHolder<ServiceFactory, Context>
        get() = ServiceFactory.Companion

    override suspend fun postRequest(context: Context, request: AreaRequest): Int {
        val response = serviceFactory.getOrCreate(context)
            .createService(AreaRequestService::class.java)
            .postAreaRequest(request)
        // A refused post throws, so the worker ends it as a failure.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        return response.code()
    }

    interface AreaRequestService {
        @POST("area-requests")
        suspend fun postAreaRequest(@Body request: AreaRequest): Response<Unit>
    }
}
