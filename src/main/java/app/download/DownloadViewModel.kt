/*
 * Keeps a mode string, which starts as "downloaded", and exposes the repository's result for the
 * newest mode as LiveData cached in the view model scope. flatMapLatest drops the load for an
 * older mode once a new one arrives.
 */
package app.download

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import androidx.paging.cachedIn
import remote.DownloadRepository

class DownloadViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = DownloadRepository(application)

    private val _mode = MutableStateFlow("downloaded")
    private val mode: StateFlow<String> = _mode

    val modeLive = (
        mode.flatMapLatest {
            repository.load(it)
        }.asLiveData()).cachedIn(
        viewModelScope
    )
    /**
     * Setting the mode already held starts no reload, because StateFlow ignores equal values.
     */
    fun setMode(mode: String) {
        _mode.value = mode
    }

}
