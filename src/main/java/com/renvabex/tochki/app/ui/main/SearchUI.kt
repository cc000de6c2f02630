package com.renvabex.tochki.app.ui.main

interface SearchUI {

    fun isSearchVisible(): Boolean
    /**
     * Nullable here, unlike the non-null query in SearchState.
     */
    fun getSearchQuery(): String?

}
