/*
 * Pairs whether the search view is open with its current query.
 */
package com.renvabex.tochki.app.ui.main

data class SearchState(
    val isSearchViewOpened: Boolean,
    val searchQuery: String)
