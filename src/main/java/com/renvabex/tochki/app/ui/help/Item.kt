/*
 * Holds a help entry's resource id, optional text and url, and power-save flag.
 */
package com.renvabex.tochki.app.ui.help

data class Item(
    val resId: Int,
    val text: String?,
    val url: String? = null,
    val isPowerSaveItem: Boolean = false
)
