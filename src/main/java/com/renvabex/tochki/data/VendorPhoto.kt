/*
 * Metadata for one vendor photo: owner UUID, photo UUID, time, main flag and file name.
 * distributorCode defaults to 0.
 */
package com.renvabex.tochki.data

import java.util.UUID

data class VendorPhoto(
        val id: UUID,
        val distributorCode: Int = 0,
        val photoId: UUID,
        val time: Long,
        val isMain: Int,
        val fileName: String
)
