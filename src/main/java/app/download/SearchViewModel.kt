/*
 * Drives a search screen from three text inputs held in StateFlows. The setters only change those
 * flows; searchResults combines them and runs a new repository search whenever the combined triple
 * changes. saveNovels writes result items to the local database on the IO dispatcher.
 */
package app.download

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.model.NovelItem
import app.remote.SearchRepository
import app.util.NovelDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import androidx.paging.cachedIn

@OptIn(ExperimentalCoroutinesApi::class)
class SearchViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Query, filter and tags all start as "", so combine has a value from each and runs a first
     * search with three empty strings once the query debounce passes.
     */
    private val searchRepository = SearchRepository()

    private val dbHelper = NovelDatabaseHelper(application)

    private val _query = MutableStateFlow("")
    private val query: StateFlow<String> = _query

    private val _filterQuery = MutableStateFlow("")
    private val filterQuery: StateFlow<String> = _filterQuery

    private val _tags = MutableStateFlow("")
    private val tags: StateFlow<String> = _tags

    /**
     * Only the query is debounced: typing fires a search 500 ms after the last keystroke, while
     * filter or tag changes go through at once. flatMapLatest drops the previous search flow as
     * soon as a new triple arrives.
     */
    val searchResults: LiveData<*> = (combine(
        query.debounce(500L),
        filterQuery,
        tags
    ) { quer, filter, tag ->
        Triple(quer, filter, tag)
    }.flatMapLatest { (quer, filter, tag) ->
        searchRepository.search(quer, filter, tag)
    }.asLiveData()).cachedIn(viewModelScope)

    fun saveNovels(novels: List<NovelItem>) {
        viewModelScope.launch(Dispatchers.IO) {
            // An empty list is skipped, so no database call is made for it.
            if (novels.isNotEmpty()) {
                dbHelper.insertNovels(ArrayList(novels))
            }
        }
    }

    fun setQuery(query: String) {
        // StateFlow ignores a value equal to the current one, so setting the same query twice does
        // not start another search.
        _query.value = query
    }

    fun setFilterQuery(filterQuery: String) {
        _filterQuery.value = filterQuery
    }

    fun setTags(tags: String) {
        _tags.value = tags
    }
}
