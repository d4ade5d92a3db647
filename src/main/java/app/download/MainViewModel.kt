/*
 * Holds the main screen's state as LiveData and runs its network loads in viewModelScope. Each
 * loader logs, calls a repository, and on success posts to its own LiveData, sometimes also
 * writing into the shared NovelConfig object; every failure goes to the single error stream.
 * loadUserInfo replaces NovelConfig.apiClient, and loadAppConfig then edits fields of whatever
 * object apiClient holds at that moment, so the end state depends on which finished last. init
 * must run before loadRecentChapters. The update methods and cycleLoudness only set state and do
 * no I/O.
 */
package app.download

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.NovelItem
import app.remote.ConfigLoader
import app.remote.RemoteApi
import app.remote.WatchListSync
import app.util.NovelConfig
import app.util.NovelDatabaseHelper
import timber.log.Timber
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainViewModel : ViewModel() {
    /**
     * Assigned only in init; calling loadRecentChapters before init throws
     * UninitializedPropertyAccessException when the coroutine reaches this property.
     */
    private lateinit var chapterRepository: WatchListSync

    private val appConfigRepository = ConfigLoader()

    private val _appConfigLoadedLiveData = MutableLiveData<Event<*>>()
    val appConfigLoaded: LiveData<Event<*>> = _appConfigLoadedLiveData


    /**
     * Shared by loadRecentChapters, loadUserInfo, updateWatchAds and loadAppConfig, so an observer
     * cannot tell from the event alone which call failed.
     */
    private val _errorLiveData = MutableLiveData<Event<*>>()
    val error: LiveData<Event<*>> = _errorLiveData

    private val _recentChaptersLiveData = MutableLiveData<Event<*>>()
    val recentChapters: LiveData<Event<*>> = _recentChaptersLiveData

    private val _userInfoLiveData = MutableLiveData<Event<*>>()
    val userInfo: LiveData<Event<*>> = _userInfoLiveData

    private val _watchAdsLiveData = MutableLiveData<Event<*>>()
    val watchAds: LiveData<Event<*>> = _watchAdsLiveData

    private val _isFavoriteLiveData = MutableLiveData<Boolean>()
    /**
     * The JvmName keeps the Java getter as getIsFavorite instead of the default the is-prefixed
     * property would produce.
     */
    @get:JvmName("getIsFavorite") val isFavorite: LiveData<Boolean> = _isFavoriteLiveData

    private val _isPlayingLiveData = MutableLiveData<Boolean>()
    @get:JvmName("getIsPlaying") val isPlaying: LiveData<Boolean> = _isPlayingLiveData

    private val _currentPlayNovelLiveData = MutableLiveData<NovelItem>()
    val currentNovel: LiveData<NovelItem> = _currentPlayNovelLiveData


    private val novelRepository = RemoteApi()

    private val _pendingMessage = MutableLiveData<Event<*>>()
    val pendingMessage: LiveData<Event<*>> = _pendingMessage

    private val _speed = MutableLiveData(1.0f)
    val speed: LiveData<Float> = _speed

    private val _pitch = MutableLiveData(1.0f)
    val pitch: LiveData<Float> = _pitch

    private val _sleepTimer = MutableLiveData<Any>()
    val sleepTimer: LiveData<Any> = _sleepTimer

    /**
     * Position into loudnessLevels and loudnessLabels below; it starts at 0, the first entry of
     * each.
     */
    private val _loudnessIndex = MutableLiveData(0)
    val loudnessIndex: LiveData<Int> = _loudnessIndex

    fun loadRecentChapters(novel: NovelItem) {
        Timber.d("Data: loadRecentChapters for novel: %s", novel.author)
        viewModelScope.launch {
            chapterRepository.refreshWatchList(novel).onSuccess {
                Timber.i("Data: loadRecentChapters success")
                // Only a true flag is posted; the refreshed data itself stays with
                // chapterRepository.
                _recentChaptersLiveData.value = Event(true)
            }.onFailure { e ->
                Timber.e(e, "Data: loadRecentChapters failed")
                // A Throwable with a null message still yields an event, carrying the fixed
                // "Unknown error" text.
                _errorLiveData.value = Event(e.message ?: "Unknown error")
            }
        }
    }

    fun loadUserInfo(url: String, cookie: String) {
        Timber.d("Data: loadUserInfo")
        viewModelScope.launch {
            novelRepository.fetchUserInfo(url, cookie).onSuccess { user ->
                Timber.i("Data: loadUserInfo success")
                // Replaces the global client object outright, so later loadAppConfig writes land
                // on this user object.
                NovelConfig.apiClient = user
                // A null or empty title leaves needsLogin as it was; only a non-empty title clears
                // it.
                if(user.title?.isNotEmpty() == true) {
                    NovelConfig.needsLogin = false
                }
                _userInfoLiveData.value = Event(user)
            }.onFailure { e ->
                Timber.e(e, "Data: loadUserInfo failed")
                _errorLiveData.value = Event(e.message ?: "Unknown error")
            }
        }
    }

    fun updateCurrentPlayNovel(novel: NovelItem) {
        Timber.i("State Update: updateCurrentPlayNovel -> %s", novel.author)
        _currentPlayNovelLiveData.value = novel
    }

    fun updateIsFavorite(isFavorite: Boolean) {
        Timber.i("State Update: updateIsFavorite -> %s", isFavorite)
        _isFavoriteLiveData.value = isFavorite
    }

    fun updateIsPlaying(isPlaying: Boolean) {
        Timber.i("State Update: updateIsPlaying -> %s", isPlaying)
        _isPlayingLiveData.value = isPlaying
    }

    fun updateWatchAds(url: String, params: JSONObject) {
        Timber.d("Data: updateWatchAds")
        viewModelScope.launch {
            novelRepository.updateWatchAds(url = url, userInfo = params).onSuccess { result ->
                Timber.i("Data: updateWatchAds success")
                _watchAdsLiveData.value = Event(result)
            }.onFailure { e ->
                Timber.e(e, "Data: updateWatchAds failed")
                _errorLiveData.value = Event(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * The two lists are read in parallel by index, so they must keep the same length and order;
     * index 2 pairs level 600 with label "x2.0".
     */
    val loudnessLevels = listOf(0, 350, 600, 800, 950)
    val loudnessLabels = listOf("x1.0", "x1.5", "x2.0", "x2.5", "x3.0")

    fun cycleLoudness() {
        val currentIndex = _loudnessIndex.value ?: 0
        // Wraps around at the end: from index 4 with five levels, (4 + 1) % 5 gives 0. A null
        // current value is treated as 0, giving 1.
        val nextIndex = (currentIndex + 1) % loudnessLevels.size
        Timber.i("State Update: cycleLoudness -> from %d to %d", currentIndex, nextIndex)
        _loudnessIndex.value = nextIndex
    }

    fun init(dbHelper: NovelDatabaseHelper) {
        Timber.i("MainViewModel: init")
        chapterRepository = WatchListSync(dbHelper)
    }

    fun loadAppConfig(url: String, cookie: String) {
        Timber.d("Data: loadAppConfig")
        // A negative networkState stops before any request; observers of error get an "Offline
        // mode" event and appConfigLoaded is never posted.
        if (NovelConfig.networkState < 0) {
            _errorLiveData.value = Event("Offline mode")
            return
        }
        viewModelScope.launch {
            appConfigRepository.fetchConfig(url, cookie).onSuccess { appConfig ->
                Timber.i("Data: loadAppConfig success")
                // A fresh ArrayList is built from the config's endpoints before it is stored on
                // the client.
                NovelConfig.apiClient.items = ArrayList(appConfig.endpoints)
                NovelConfig.apiClient.pageSize = appConfig.minuteListen
                // A present token always wins; when it is null, the title is cleared only while
                // offset is below 1. With offset 0 the title becomes "", with offset 3 the old
                // title stays.
                if (appConfig.token != null) {
                    NovelConfig.needsLogin = false
                    NovelConfig.apiClient.title =  appConfig.token
                } else if(NovelConfig.apiClient.offset < 1) {
                    NovelConfig.apiClient.title = ""
                }
                // Same rule as the token: token2 overwrites description, otherwise description is
                // blanked only when offset is below 1.
                if (appConfig.token2 != null) {
                    NovelConfig.apiClient.description =  appConfig.token2
                } else if(NovelConfig.apiClient.offset < 1) {
                    NovelConfig.apiClient.description = ""
                }
                _appConfigLoadedLiveData.value = Event(true)
            }.onFailure { e ->
                Timber.e(e, "Data: loadAppConfig failed")
                _errorLiveData.value = Event(e.message ?: "Unknown error")
            }
        }
    }
}
