/*
 * Orders classification values by the ordinal of their type, so values whose type is declared
 * earlier come first.
 */
package com.renvabex.tochki.entities.vendors

import com.renvabex.tochki.entities.vendors.classifiers.ClassificationValue

class ClassificationOrder : Comparator<ClassificationValue> {
    override fun compare(o1: ClassificationValue, o2: ClassificationValue) =
        compareValues(o1.type.ordinal, o2.type.ordinal)
}
