/*
 * Fetches chapters for one novel on the IO dispatcher, stores them through the database helper,
 * then posts a status string: "0" when an exception occurs, "1" when nothing was stored and "2"
 * when at least one batch was inserted. In recent mode it walks numbered pages. Otherwise it makes
 * a single request. Both modes build the URL from the cached update date, or from a fixed start
 * date when that cache is empty.
 */
package app.download

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.model.NovelItem
import app.util.ApiHelper
import app.util.NovelDatabaseHelper

class FetchViewModel : ViewModel() {

    private val _status = MutableLiveData<String>()
    val status: LiveData<String> = _status

    fun startFetch(novel: NovelItem,dbHelper :NovelDatabaseHelper,fetchRecent:Boolean, baseUrl:String) {
        viewModelScope.launch {
            // withContext returns whichever status string its branch ends with, so the result is
            // posted only once.
            val result = withContext(Dispatchers.IO) {
                try {
                    if (fetchRecent) {
                        // Without a cached date the fetch starts from this fixed timestamp with a
                        // timeout of 20000 ms; a cached date switches to a timeout of 10000 ms.
                        var lastUpdatedAt = "2015-05-10 14:22:59"
                        var timeout = 20000
                        // A null cached date makes this throw, and the catch below turns that into
                        // "0".
                        val cachedDate = dbHelper.getRecentUpdatedAt(novel.title)!!
                        if (cachedDate.isNotEmpty()) {
                            lastUpdatedAt = cachedDate
                            timeout = 10000
                        }
                        var status = "1"
                        var page = 1
                        // Fetch page by page until a failed, empty or itemless response
                        while (true) {
                            dbHelper.keyword = novel.title
                            // For example, with no cached date, page 3 requests baseUrl followed
                            // by the fixed date and "/3".
                            val url = "$baseUrl$lastUpdatedAt/$page"
                            Log.i("url",url)
                            val response = ApiHelper.httpGet(url, timeout)
                            if (response == null || response.isEmpty()) break
                            val items = ApiHelper.parseMp3List(response, novel)
                            if (items.isNotEmpty()) {
                                dbHelper.insertRecentChapters(items)
                                // Once any page has inserted items the status stays "2", even if a
                                // later page comes back empty.
                                status = "2"
                                page++
                            } else break
                        }

                        status
                    } else {
                        dbHelper.keyword = novel.title
                        val cachedDate = dbHelper.getRecentUpdatedAt(novel.title)!!
                        val url = if (cachedDate.isNotEmpty()) "$baseUrl$cachedDate" else
                            "$baseUrl" + "2015-05-10 14:22:59"
                        val timeout = if (cachedDate.isNotEmpty()) 10000 else 20000
                        val response = ApiHelper.httpGet(url, timeout)

                        // The labelled return ends only the IO block early and hands back "1".
                        if (response == null || response.isEmpty()) return@withContext "1"

                        val items = ApiHelper.parseMp3List(response, novel)!!
                        if (items.isNotEmpty()) {
                            dbHelper.insertRecentChapters(items)
                            "2"
                        } else "1"
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    "0"
                }
            }

            // postValue delivers the status to observers on the main thread.
            _status.postValue(result)
        }
    }
}
