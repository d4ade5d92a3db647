/*
 * Fetches a remote configuration on the IO dispatcher with a cookie and a 5-second timeout. It
 * then reads the first element of a top-level JSON array into an AppConfig holding an endpoint
 * list, a listen-minute count and two optional tokens. Every failure is caught and returned as
 * Result.failure rather than thrown, including a null, empty or error_ response, malformed JSON
 * and a missing or empty array.
 */
package app.remote

import app.util.ApiHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

/**
 * Loads app configuration from remote endpoint
 */
class ConfigLoader {
    
    data class AppConfig(
        val endpoints: List<String>,
        val minuteListen: Int,
        val token: String?,
        val token2: String?
    )
    
    /**
     * Fetch app configuration from remote endpoint
     * 5 second timeout
     */
    suspend fun fetchConfig(url: String, cookie: String): Result<AppConfig> = withContext(Dispatchers.IO) {
        try {
            val response = ApiHelper.httpGetWithCookie(url, cookie, 5000) // 5000ms timeout
            
            if (response.isNullOrEmpty() || response.startsWith("error_")) {
                throw IOException("Failed to fetch config: $response")
            }
            
            val json = JSONObject(response)
            val dataArray = json.getJSONArray("TRUYENAUDIOCV_MP3")
            
            if (dataArray.length() == 0) {
                throw Exception("Empty config array")
            }
            
            // Only index 0 is read, and any further elements of the array are ignored. An empty
            // array fails instead of producing defaults.
            val data = dataArray.getJSONObject(0)
            
            val endpoints = mutableListOf<String>()
            if (data.has("websocket_endpoint")) {
                val websocketArray = data.getJSONArray("websocket_endpoint")
                for (i in 0 until websocketArray.length()) {
                    endpoints.add(websocketArray.getString(i))
                }
            }
            
            // Absent keys fall back: the minute count to 0 and each token to null. A missing
            // websocket_endpoint leaves the endpoint list empty.
            val minuteListen = data.optInt("websocket_minute_listen", 0)
            val token = data.optString("websocket_token", null)
            val token2 = data.optString("websocket_token2", null)
            
            Result.success(AppConfig(endpoints, minuteListen, token, token2))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
