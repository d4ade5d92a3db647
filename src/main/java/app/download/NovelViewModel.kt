/*
 * Loads one novel's details for a detail screen. loadNovel does the HTTP fetch, parsing and
 * database insert on the IO dispatcher, then returns to viewModelScope's main-thread context to
 * post either the filled novel to novel or true to loadFailed, so observers see exactly one of the
 * two per call.
 */
package app.download

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.NovelItem
import app.util.ApiHelper
import app.util.NovelDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NovelViewModel : ViewModel() {
    private val _novelLiveData = MutableLiveData<NovelItem>()
    val novel: LiveData<NovelItem> = _novelLiveData


    private val _loadFailedLiveData = MutableLiveData<Boolean>()
    val loadFailed: LiveData<Boolean> = _loadFailedLiveData

    fun loadNovel(novel: NovelItem, dbHelper: NovelDatabaseHelper, url: String) {
        viewModelScope.launch {
            // LiveData.value may only be set on the main thread, which is why the work runs inside
            // withContext and the posting happens after it returns.
            val loadedNovel = withContext(Dispatchers.IO) {
                try {
                    val jsonResponse = ApiHelper.httpGet(url, 10000)
                    if (jsonResponse?.isNotEmpty() == true) {

                        ApiHelper.parseNovelDetail(jsonResponse, novel)

                        dbHelper.insertNovelAdditional(novel)
                        // The same object passed in is returned after parsing and storing, not a
                        // new instance.
                        novel
                    } else null
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            if (loadedNovel != null) {
                _novelLiveData.value = loadedNovel
            } else {
                // A failed load, whether from an empty response or an exception.
                _loadFailedLiveData.value = true
            }
        }
    }
}
