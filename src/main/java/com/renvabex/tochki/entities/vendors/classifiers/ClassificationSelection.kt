/*
 * Maps a chosen list index to its value for the handler. Any negative index means no choice and
 * passes null.
 */
package com.renvabex.tochki.entities.vendors.classifiers

class ClassificationSelection(
    private val handler: (classificationValue: ClassificationValue?) -> Unit,
    private val list: List<ClassificationValue>
) : (Int) -> Unit {

    override fun invoke(selectedItem: Int) {
        when (selectedItem >= 0) {
            true -> handler(list[selectedItem])
            false -> handler(null)
        }
    }

}
