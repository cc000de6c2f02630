/*
 * Sorts photos by sortIndex, highest first: 5 against 3 gives 3 − 5 = −2.
 */
package com.renvabex.tochki.entities.vendors.photos

internal object DbGetListSortComparator : (VendorPhoto, VendorPhoto) -> Int {
    override fun invoke(v1: VendorPhoto, v2: VendorPhoto): Int {
        return v2.sortIndex - v1.sortIndex
    }
}
