package arearequest

import android.content.Context
import app.area.AreaRequest

/**
 * Sends the user's request to cover an area to the server.
 */
interface AreaRequestRepository {
    /** Posts the request and returns the server's HTTP status; a refused post throws. */
    suspend fun postRequest(context: Context, request: AreaRequest): Int
}
