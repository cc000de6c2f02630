/*
 * Shows a bottom sheet where the user picks the vendor sort order, by name or by distance. show
 * inflates the layout, marks the current mode and attaches tap handlers. Each tap writes the mode
 * to Settings.Tasks.Vendors.sortMode, refreshes the radio marks, asks the fragment to re-sort and
 * then dismisses with a delay. The VendorsActivity toolbar menu writes the same setting, so the
 * two controls stay in step.
 */
package com.renvabex.tochki.entities.vendors.list

import android.content.Context
import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.databinding.BottomDialogVendorsContextBinding
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.dismissDelayed

class ContextBottomDialogForVendors {

    /**
     * The fragment must be attached, because requireContext throws otherwise. The dialog is
     * returned already shown, so the caller can keep it and dismiss it.
     */
    fun show(vendorsFragment: VendorsFragment): BottomSheetDialog {

        val context: Context = vendorsFragment.requireContext()
        val dialogView = BottomDialogVendorsContextBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context)
        dialog.setContentView(dialogView.root)
        DialogHelper.setOnShowBottomDialog(dialog)

        // Initial state
        updateRadioItems(dialogView)

        // Listeners
        dialogView.tvSortByName.setOnClickListener {
            // The setting is written before updateRadioItems runs because that method reads the
            // mode back from Settings to decide which item to mark.
            Settings.Tasks.Vendors.sortMode.value = "name"
            updateRadioItems(dialogView)
            vendorsFragment.updateSortModeInAdapter(true)
            dialog.dismissDelayed()
        }
        dialogView.tvSortByDistance.setOnClickListener {
            Settings.Tasks.Vendors.sortMode.value = "distance"
            updateRadioItems(dialogView)
            vendorsFragment.updateSortModeInAdapter(true)
            dialog.dismissDelayed()
        }

        dialog.show()
        return dialog
    }

    /**
     * Clears both marks and then checks the one matching the stored mode, so a value other than
     * "name" or "distance" leaves nothing checked.
     */
    private fun updateRadioItems(dialogView: BottomDialogVendorsContextBinding) {
        val icons = DialogHelper.Icons

        // Uncheck all
        with(icons) {
            arrayOf(
                dialogView.tvSortByName,
                dialogView.tvSortByDistance
            ).setRadioChecked(false)
        }

        // Check the appropriate item
        when (Settings.Tasks.Vendors.sortMode.value) {
            "name" -> with(icons) { dialogView.tvSortByName.setRadioChecked(true) }
            "distance" -> with(icons) { dialogView.tvSortByDistance.setRadioChecked(true) }
        }
    }
    companion object {
        private const val LOG_TAG = "ContextBottomDialog"
    }
}
