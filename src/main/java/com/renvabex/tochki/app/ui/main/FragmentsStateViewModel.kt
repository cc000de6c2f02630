/*
 * Keeps a list's scroll state, a TimeX and a search query in a ViewModel, so fragments can save
 * and later restore them.
 */
package com.renvabex.tochki.app.ui.main

import android.os.Parcelable
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvabex.tochki.util.TimeX

class FragmentsStateViewModel: ViewModel() {
    private val _vendorsListState = MutableLiveData<Parcelable>()
    fun saveRecyclerViewState(parcelable: Parcelable) {
        // postValue applies the value later on the main thread, so an immediate restore may still
        // return the previous state.
        _vendorsListState.postValue(parcelable)
    }
    /**
     * Null until a state has been posted and applied.
     */
    fun restoreRecyclerViewState(): Parcelable? = _vendorsListState.value

    private val _plansDateState = MutableLiveData<TimeX>()
    fun setPlansDateState(time: TimeX) {
        _plansDateState.postValue(time)
    }

    private val _vendorsSearchQueryState = MutableLiveData<SearchState>()
    fun saveVendorsSearchQueryState(query: String) {
        _vendorsSearchQueryState.postValue(SearchState(true, query))
    }
    /**
     * Null until a query has been saved.
     */
    fun restoreVendorsSearchQueryState(): SearchState? = _vendorsSearchQueryState.value
}
