/*
 * Pairs a display title and an optional icon (0 by default) with a replaceable classification
 * value.
 */
package com.renvabex.tochki.entities.vendors.classifiers

data class ClassificationItem(
    val title: String,
    val icon: Int = 0,
    var value: ClassificationValue
)
