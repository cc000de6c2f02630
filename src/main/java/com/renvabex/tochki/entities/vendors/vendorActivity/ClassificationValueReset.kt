/*
 * Resets a classification tile: clears the value id, takes the display text its value type gives
 * for null, then redraws the tile through the fragment.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.databinding.VendorCardClassificationTileBinding
import com.renvabex.tochki.entities.vendors.classifiers.ClassificationItem

internal class ClassificationValueReset(
    private val item: ClassificationItem,
    private val binding: VendorCardClassificationTileBinding
) : () -> Unit {
    override fun invoke() {
        item.value.valueId = null
        item.value.valueStr = item.value.type.dbGetValueName(null)
        VendorInfoFragment.updateNewValueFromItem(binding, item)
    }
}
