/*
 * Callback for a value chosen for a classification item: copies the chosen id and text into the
 * item's value and redraws the tile.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.databinding.VendorCardClassificationTileBinding
import com.renvabex.tochki.entities.vendors.classifiers.ClassificationItem
import com.renvabex.tochki.entities.vendors.classifiers.ClassificationValue

internal class ClassificationValueSelected(
    private val item: ClassificationItem,
    private val binding: VendorCardClassificationTileBinding
) : (ClassificationValue?) -> Unit {
    override fun invoke(value: ClassificationValue?) {
        // A null selection is ignored, so the item and the tile keep their previous value.
        if (value != null) {
            item.value.valueId = value.valueId
            item.value.valueStr = value.valueStr
            VendorInfoFragment.updateNewValueFromItem(binding, item)
        }
    }
}
