package com.renvabex.tochki.entities.vendors.photos

import java.util.UUID

/**
 * One row read by PhotoDataReader: vendor id, photo time, photo id, its texts and the shared flag.
 */
data class PhotoData(
    val vendorId: UUID,
    val time: Long,
    val photoId: UUID,
    val texts: String,
    val shared: Boolean,
)
