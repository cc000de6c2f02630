/*
 * Holds a vendor id, a photo id and a file name for one photo row.
 */
package com.renvabex.tochki.entities.vendors.photos

import java.util.UUID

data class DebugPhotoData(val vendorId: UUID, val photoId: UUID, val fileName: String)
