/*
 * Wraps each search in a Pager whose source fetches pages on the IO dispatcher, keyed by page
 * number. Each load builds the query URL, treats a missing reply or a server status word as an
 * IOException, and parses any other reply into NovelItems. Every exception becomes a
 * LoadResult.Error, which Paging reports to the collector.
 */
package app.remote

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import app.model.NovelItem
import app.util.ApiHelper
import app.util.NovelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URLEncoder

/**
 * Novels from the server's search, 20 a page. The server answers in the parseNovels format; an
 * empty page ends the paging.
 */
class SearchRepository {

    fun search(query: String, filter: String, tags: String): Flow<PagingData<NovelItem>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE, enablePlaceholders = false)) {
            SearchPagingSource(query, filter, tags)
        }.flow

    private class SearchPagingSource(
        private val query: String,
        private val filter: String,
        private val tags: String
    ) : PagingSource<Int, NovelItem>() {

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, NovelItem> = withContext(Dispatchers.IO) {
            // A null key marks the first load, so paging starts at page 1.
            val page = params.key ?: 1
            try {
                // filter is the "&key=v1,v2..." string built by FragmentNovel
                val url = NovelConfig.urlSearch + "?page=" + page +
                        "&keyword=" + URLEncoder.encode(query, "UTF-8") +
                        "&tags=" + URLEncoder.encode(tags, "UTF-8") + filter
                val response = ApiHelper.httpGet(url, 10000)
                // These replies are status words rather than novel data, so the load ends as an
                // error that carries the word.
                if (response == null || response == "need_update" || response == "need_logout" ||
                    response.startsWith("error_")) {
                    throw IOException(response ?: "No response")
                }
                val novels = ArrayList<NovelItem>()
                ApiHelper.parseNovels(response, novels)
                // Example: page 3 returning 20 novels gives prevKey 2 and nextKey 4, while page 1
                // has no previous key.
                LoadResult.Page(
                    data = novels,
                    prevKey = if (page == 1) null else page - 1,
                    nextKey = if (novels.isEmpty()) null else page + 1
                )
            } catch (e: Exception) {
                LoadResult.Error(e)
            }
        }

        /**
         * Returning null makes each refresh start again from page 1.
         */
        override fun getRefreshKey(state: PagingState<Int, NovelItem>): Int? = null
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
