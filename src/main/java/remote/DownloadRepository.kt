/*
 * Serves the local novel lists as a Paging 3 flow. Each page load runs on the IO dispatcher and
 * sets the shared helper's page field before calling loadNovels under a lock on that helper.
 * Favourite and recent lists advance one page key at a time until a page comes back empty. Any
 * other mode loads the whole download_novel table in one load.
 */
package remote

import android.app.Application
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import app.model.NovelItem
import app.util.NovelDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Novels of the local lists: "fav_novel" and "recent_novel" in pages of 40 (the page numbers of
 * NovelDatabaseHelper.loadNovels), any other mode ("downloaded") the whole download_novel table.
 */
class DownloadRepository(application: Application) {

    private val dbHelper = NovelDatabaseHelper(application)

    fun load(mode: String): Flow<PagingData<NovelItem>> =
        Pager(PagingConfig(pageSize = 40, enablePlaceholders = false)) {
            NovelPagingSource(dbHelper, mode)
        }.flow

    private class NovelPagingSource(
        private val dbHelper: NovelDatabaseHelper,
        private val mode: String
    ) : PagingSource<Int, NovelItem>() {

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, NovelItem> = withContext(Dispatchers.IO) {
            val page = params.key ?: 0
            try {
                // Only these two lists are paged. Any other mode gets the whole table at once, so
                // its nextKey is null and no second load follows.
                val paged = mode == "fav_novel" || mode == "recent_novel"
                // page is a field on the shared helper rather than an argument, so setting it and
                // reading with it must happen under one lock. Otherwise a load for another page
                // could change the field in between.
                val novels = synchronized(dbHelper) {
                    dbHelper.page = page
                    dbHelper.loadNovels(if (paged) mode else "download_novel")
                }
                // For example, page 0 gives prevKey null and nextKey 1. A paged page 3 that comes
                // back empty gives prevKey 2 and nextKey null, which ends the list.
                LoadResult.Page(
                    data = novels,
                    prevKey = if (page == 0) null else page - 1,
                    nextKey = if (!paged || novels.isEmpty()) null else page + 1
                )
            } catch (e: Exception) {
                // A database failure becomes an Error result that the Paging library reports,
                // rather than an exception thrown into the collector.
                LoadResult.Error(e)
            }
        }

        /**
         * With a null refresh key, every refresh starts again from page 0.
         */
        override fun getRefreshKey(state: PagingState<Int, NovelItem>): Int? = null
    }
}
