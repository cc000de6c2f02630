/*
 * Display data for one vendor info row. Only title and icon lack defaults, and an empty email
 * counts as absent.
 */
package com.renvabex.tochki.entities.vendors

data class VendorInfoUIModel(
    val id: String = "",
    val type: VendorInfoType = VendorInfoType.UNKNOWN,
    val title: String,
    val subtitle: String? = null,
    val icon: Int,
    val phones: List<String> = ArrayList(),
    val email: String? = null
) {
    fun isFilledEmail() = !email.isNullOrEmpty()
}
