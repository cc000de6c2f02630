/*
 * Holds one vendor photo row, which the database actions and send callbacks in this package find
 * by vendorId and photoId.
 */
package com.renvabex.tochki.entities.vendors.photos

import java.util.UUID

data class OldPhotoData(
    val vendorId: UUID,
    val distributorCode: Long,
    val photoId: UUID,
    val fileName: String,
    val delete: Boolean,
) {
    override fun toString(): String =
        "PhotoData(vendorId=$vendorId, distributorCode=$distributorCode, photoId=$photoId, fileName=$fileName, delete=$delete)"
}
