/*
 * Holds one vendor whose default image has a stored error, as collected by
 * FixErrorImageDefaultIdQuery.
 */
package com.renvabex.tochki.entities.vendors

import java.util.UUID

data class Data(
    val id: UUID,
    val name: String,
    val imageDefaultId: UUID,
    val msgError: String
)
