package app.remote

import app.model.NovelItem
import app.util.ApiHelper
import app.util.NovelConfig
import app.util.NovelDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes watch list and recent chapters from remote API
 */
class WatchListSync(
    private val dbHelper: NovelDatabaseHelper
) {
    
    /**
     * Fetch recent chapters for a novel in watch list
     * 2 second timeout; a "need_update" response is returned as a failure
     */
    suspend fun refreshWatchList(novel: NovelItem): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val updatedAt = dbHelper.getRecentUpdatedAt(novel.title)
            val url = "${NovelConfig.urlChapterByNovel}${novel.title}/"
            // With no stored update time, a fixed early timestamp is appended so the server
            // returns chapters from that point on.
            val fullUrl = url + (if (updatedAt.isNotEmpty()) updatedAt else "2015-05-10 14:22:59")
            
            val response = ApiHelper.httpGet(fullUrl, 2000) // 2000ms timeout
            
            when {
                // Checked before the error case so the caller can tell an update prompt apart from
                // a plain fetch failure.
                response == "need_update" -> {
                    Result.failure(Exception("need_update"))
                }
                // A missing or error response still counts as success, so the caller sees no
                // change rather than an error.
                response == null || response.startsWith("error_") -> {
                    // No usable response - nothing to update
                    Result.success(true)
                }
                else -> {
                    val updates = ApiHelper.parseMp3List(response, novel)
                    // Skips the database write when nothing new was parsed.
                    if (updates.size > 0) {
                        dbHelper.insertRecentChapters(updates)
                    }
                    Result.success(true)
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
