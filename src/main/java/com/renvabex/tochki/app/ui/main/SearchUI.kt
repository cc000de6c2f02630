/*
 * Read-only search visibility and query; the query here may be null.
 */
package com.renvabex.tochki.app.ui.main

interface SearchUI {

    val isSearchVisible: Boolean
    val searchQuery: String?

}
