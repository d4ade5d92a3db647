/*
 * Wraps two blocking HTTP calls on the IO dispatcher and reports every outcome as a Result instead
 * of throwing. fetchUserInfo turns sentinel bodies into failures whose message carries the
 * sentinel. Otherwise it maps the nested userInfo object field by field onto a ContentRequest.
 * updateWatchAds posts a form built from a JSONObject and returns the raw reply text.
 */
package app.remote

import app.model.ContentRequest
import app.util.ApiHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

/**
 * Remote API for user info and watch-ads updates
 */
class RemoteApi {
    
    /**
     * Fetch user info
     * 5 second timeout
     */
    suspend fun fetchUserInfo(url: String, cookie: String): Result<ContentRequest> = withContext(Dispatchers.IO) {
        try {
            val response = ApiHelper.httpGetWithCookie(url, cookie, 5000) // 5000ms timeout
            
            // Checks run in this order: empty means retry, then the exact strings need_logout and
            // need_update, then any error_ prefix. Callers can tell these cases apart only through
            // the exception message, for example "need_logout".
            if (response.isNullOrEmpty()) {
                throw Exception("Empty response, need retry")
            }
            
            if (response == "need_logout") {
                throw Exception("need_logout")
            }
            
            if (response == "need_update") {
                throw Exception("need_update")
            }
            
            if (response.startsWith("error_")) {
                throw Exception(response)
            }
            
            val root = JSONObject(response)
            val data = root.getJSONObject("TRUYENAUDIOCV_MP3")
            val info = data.getJSONObject("userInfo")
            
            val contentRequest = ContentRequest()
            
            // These fields are read with getInt and getString, so any one that is missing or of
            // the wrong type throws a JSONException and the whole call fails. is_member becomes
            // true only for the value 1.
            contentRequest.offset = info.getInt("id")
            contentRequest.subtitle = info.getString("username")
            contentRequest.code = info.getString("email")
            contentRequest.name = info.getString("status")
            contentRequest.label = info.getString("avatar")
            contentRequest.enabled = info.getInt("is_member") == 1
            contentRequest.count = info.getInt("number_download_remain")
            contentRequest.limit = info.getInt("number_request_remain")
            contentRequest.index = info.getInt("chapter_convert_remain")
            contentRequest.source = info.getString("member_until")
            contentRequest.key = info.getString("point")
            contentRequest.locale = info.getString("from")
            contentRequest.query = info.getString("created_at")
            contentRequest.url = info.getString("updated_at")
            
            // The websocket fields are optional. When they are absent, title, pageSize and items
            // keep whatever ContentRequest() gave them.
            if (info.has("websocket_token")) {
                contentRequest.title = info.getString("websocket_token")
            }
            
            if (info.has("websocket_minute_listen")) {
                contentRequest.pageSize = info.getInt("websocket_minute_listen")
            }
            
            if (info.has("websocket_endpoint")) {
                val websocketEndpointArray = info.getJSONArray("websocket_endpoint")
                val endpoints = arrayListOf<String>()
                for (j in 0 until websocketEndpointArray.length()) {
                    endpoints.add(websocketEndpointArray.getString(j))
                }
                contentRequest.items = endpoints
            }
            
            Result.success(contentRequest)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Update watch ads counter when user watches an ad
     */
    suspend fun updateWatchAds(url: String, userInfo: JSONObject): Result<String> = withContext(Dispatchers.IO) {
        try {
            val ads = ApiHelper.sendPostForm(url, userInfo)
            // The reply counts as failed if it is empty or contains the text "Exception:"
            // anywhere. A successful reply that happened to include that text would therefore be
            // reported as a failure.
            if (ads.isNullOrEmpty() || ads.contains("Exception:")) {
                throw IOException("Failed to update watch ads: $ads")
            }
            Result.success(ads)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
