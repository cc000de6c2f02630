/*
 * Pairs a classification type with an optional, mutable string or UUID value.
 */
package com.renvabex.tochki.entities.vendors.classifiers

import java.util.UUID

data class ClassificationValue(
    val type: ClassificationType,
    var valueStr: String? = null,
    var valueId: UUID? = null,
)
