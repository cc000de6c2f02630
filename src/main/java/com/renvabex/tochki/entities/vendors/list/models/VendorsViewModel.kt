/*
 * Supplies paged vendor lists to the UI: each request builds a fresh Pager over VendorsPageSource
 * and caches its flow in viewModelScope. The class is also its own IO coroutine scope, whose
 * children are cancelled when the model is cleared.
 */
package com.renvabex.tochki.entities.vendors.list.models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.list.paging.VendorsPageSource
import com.renvabex.tochki.net.Net
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow

class VendorsViewModel : ViewModel(), CoroutineScope {
    var isAttachedToVendorsActivity = false

    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    var currentTimeForTaskCreation: Long = 0
    var disableAddingTasks: Boolean? = null

    override fun onCleared() {
        super.onCleared()
        // Cancels only the children of job, so coroutines launched through this scope stop while
        // the job itself stays active.
        coroutineContext.cancelChildren()
    }

    /**
     * Calls handler at once with a flow over stored data; when useNet is true, handler may be
     * called a second time from the Net callback with a fresh flow, so callers must accept one or
     * two deliveries.
     */
    fun requestVendors(useNet: Boolean, query: String?, handler: (vendors: Flow<PagingData<Vendor>>) -> Unit) {
        if (useNet) Net.getVendors { netVendors, error ->
            // Refresh only after a successful request that returned vendors
            if (error != null || netVendors.isNullOrEmpty()) return@getVendors
            handler(getData(query).cachedIn(viewModelScope))
        }
        handler(getData(query).cachedIn(viewModelScope))
    }

    /**
     * Each call makes a new Pager, and so a new VendorsPageSource bound to searchQuery; the null
     * initialKey makes the first load start at page 1.
     */
    private fun getData(searchQuery: String? = null): Flow<PagingData<Vendor>> {
        return Pager(
            config = PagingConfig(VendorsPageSource.PAGE_SIZE, enablePlaceholders = false),
            initialKey = null,
            pagingSourceFactory = {
                VendorsPageSource(searchQuery)
            }
        ).flow
    }

    /**
     * Like requestVendors without any network refresh.
     */
    fun searchVendors(searchQuery: String? = null) = getData(searchQuery).cachedIn(viewModelScope)

}
