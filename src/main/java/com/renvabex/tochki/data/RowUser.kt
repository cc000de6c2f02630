/*
 * Holds one user record read from JSON through Gson annotations.
 */
package com.renvabex.tochki.data

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin adds a no-arg constructor, so JSON keys that are
 * missing keep these values; the keys aid and providers_vendor_mode fill renamed properties.
 */
data class RowUser(
    var id: Long = 0,
    var name: String = "",
    var type: Int = 0,
    var phone: String = "",
    @SerializedName ("aid") var aidB64: String = "",
    var initials: AvatarOnServer? = null,

    var vendors: List<VendorShortInfo>? = null,

    @SerializedName("providers_vendor_mode")
    var providersUsingOrders: List<Long>? = null
)
