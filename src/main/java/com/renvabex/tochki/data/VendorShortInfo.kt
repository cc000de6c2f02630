/*
 * Deprecated Gson record for a short vendor entry, where JSON keys id, pid and aid bind to renamed
 * properties.
 */
package com.renvabex.tochki.data

import com.google.gson.annotations.SerializedName

@Deprecated("Not used")
data class VendorShortInfo(
	@SerializedName("id") var vidB64: String,
	@SerializedName("pid") var pvid: Long = 0,
	var name: String = "",
	var address: String? = null,
	var initials: Initials? = null,
	@SerializedName("aid") var aidB64: String? = null)
