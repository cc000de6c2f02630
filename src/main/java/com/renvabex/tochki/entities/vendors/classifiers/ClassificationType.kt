/*
 * Each classification type carries a title string, an icon and its own database table, and every
 * query here goes through the app database singleton. Values are read as id/name rows sorted by
 * name. selectFromList shows them in a single-choice dialog and maps the picked index back to the
 * same list, handing the value or null to the caller. Single ids are resolved to display names,
 * with fallbacks for no selection and for no match.
 */
package com.renvabex.tochki.entities.vendors.classifiers

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.ui.Dialog
import java.util.UUID

enum class ClassificationType(val titleRes: Int, val imageRes: Int) {
    CATEGORY(R.string.vendor_classtype_category, R.drawable.ic_vendor_category),
    FORMAT(R.string.vendor_classtype_format, R.drawable.ic_vendor_format),
    STATE(R.string.vendor_classtype_state, R.drawable.ic_vendor_status);

    /**
     * The when has no else branch, so adding a constant fails compilation until it gets a table
     * name here.
     */
    private fun getDbTableName() =
        when (this) {
            CATEGORY -> "VendorsCategories"
            FORMAT -> "VendorsFormats"
            STATE -> "VendorsStates"
        }

    /**
     * True when this type's table has at least one row, as reported by isEmptyTable.
     */
    fun getDbIsUsed() =
        !RDatabase.getInstance(MainApplication.context).isEmptyTable(getDbTableName())

    /**
     * A null or empty id gives the "not selected" text. When the lookup yields null, the id itself
     * is shown in angle brackets, for example "<id>".
     */
    fun dbGetValueName(id: UUID?) =
        if (id == null || id.isEmpty()) {
            MainApplication.context.getString(R.string.not_selected)
        } else {
            RDatabase.getInstance(MainApplication.context).useSelect(
                "SELECT name FROM ${getDbTableName()} WHERE id = ${id.toSQLiteString()}",
                null, ValueNameReader
            ) ?: "<$id>"
        }

    fun dbGetList(): MutableList<ClassificationValue> {
        val list = mutableListOf<ClassificationValue>()

        RDatabase.getInstance(MainApplication.context).use(
            ClassificationRows(
                "SELECT id, name FROM ${getDbTableName()} ORDER BY name",
                null, list, this
            )
        )

        return list
    }

    fun selectFromList(
        @Suppress("SameParameterValue") context: Context,
        defCheckedId: UUID?,
        handler: (classificationValue: ClassificationValue?) -> Unit
    ): AlertDialog? {

        // With nothing to pick, a toast is shown and no dialog is returned.
        val list = dbGetList()
        if (list.isEmpty()) {
            MainApplication.oneToast(context.getString(R.string.message_empty_list_for_select))
            return null
        }

        // With no id the first item is preselected. An id found at position 2 checks item 2, while
        // an unmatched id gives -1, which is raised to 0.
        val defCheckedItem = when (defCheckedId) {
            null -> 0
            else -> list.indexOfFirst { element -> element.valueId == defCheckedId }
                .coerceAtLeast(0)
        }

        // Names are passed in list order, so the dialog's selected index indexes the same list
        // inside ClassificationSelection.
        return Dialog.selectFromList(
            context.getString(this.titleRes),
            list.map { it.valueStr!! }.toTypedArray(),
            context,
            defCheckedItem,
            false
        ) { selectedItem -> ClassificationSelection(handler, list)(selectedItem) }
    }

}
