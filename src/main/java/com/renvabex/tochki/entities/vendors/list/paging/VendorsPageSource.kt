/*
 * Loads vendors from the local database page by page for Paging, using distance order when the
 * sort setting is "distance" and filtering by the query given at construction.
 */
package com.renvabex.tochki.entities.vendors.list.paging

import android.util.Log
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.settings.Settings

class VendorsPageSource(val query: String?) : PagingSource<Int, Vendor>() {
    /**
     * Derives the anchor page's own key from a neighbour: prevKey 3 gives 4, or, on the first
     * page, nextKey 2 gives 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Vendor>): Int? {
        return state.anchorPosition?.let { anchorPosition ->
            state.closestPageToPosition(anchorPosition)?.prevKey?.plus(1)
                ?: state.closestPageToPosition(anchorPosition)?.nextKey?.minus(1)
        }
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Vendor> {
        val page = params.key ?: 1
        val pageSize = params.loadSize
        val vendors: List<Vendor>
        if (Settings.Tasks.Vendors.sortMode.value == "distance") {
            vendors = Vendor.dbGetListOrderedByDistance(query, page, pageSize)
        } else {
            vendors = Vendor.dbGetList(query, page, pageSize)
        }
        // An empty result ends forward paging.
        val nextKey = if (vendors.isEmpty()) {
            null
        } else {
            // Advances the key by the number of PAGE_SIZE pages this load covered: Paging's
            // default initial load of 150 from page 1 gives nextKey 4, and a later 50-item load
            // from page 4 gives 5.
            page + (pageSize / PAGE_SIZE)
        }
        val prevKey = if (page == 1) null else page - 1
        Log.d(LOG_CAT,
            "page = $page pageSize = $pageSize vendors size = ${vendors.size} prevKey = $prevKey nextKey = $nextKey")
        return LoadResult.Page(vendors, prevKey, nextKey)
    }

    companion object {
        const val PAGE_SIZE = 50
        private const val LOG_CAT = "VendorsPageSource"
    }
}
