/*
 * Builds and shows a bottom sheet where the user picks the routes sort mode ("fact", "plan" or
 * "distance") and toggles grouping by client. show marks the current choices from Settings and
 * wires each item. A tap writes the new value to Settings, refreshes the marks, asks the
 * RoutesFragment to redraw its visit plan and then dismisses the sheet through dismissDelayed.
 * Settings is the only state the sheet and the fragment share. The fragment must be attached,
 * because requireContext throws otherwise.
 */
package com.renvabex.tochki.entities.routes.routesFragment

import android.view.LayoutInflater
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.databinding.BottomDialogTodoListContextBinding
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.DialogHelper.Icons.setBoxChecked
import com.renvabex.tochki.util.DialogHelper.Icons.setRadioChecked
import com.renvabex.tochki.util.dismissDelayed
import com.renvabex.tochki.util.log.Logs

class ContextBottomDialogForRoutes {

    companion object { private const val LOG_TAG = "ContextBottomDialog" }

    fun show(routesFragment: RoutesFragment) : BottomSheetDialog {
        val context = routesFragment.requireContext()

        val binding = BottomDialogTodoListContextBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context).apply { setContentView(binding.root) }

        DialogHelper.setOnShowBottomDialog(dialog)

        // Marks the stored sort mode before the sheet appears, so it opens showing the current
        // choice.
        updateRadioItems(binding)

        binding.tvSortByFact.setOnClickListener { setSortModeAndDismiss(routesFragment, dialog, binding, "fact") }
        binding.tvSortByPlan.setOnClickListener { setSortModeAndDismiss(routesFragment, dialog, binding, "plan") }
        binding.tvSortByDistance.setOnClickListener { setSortModeAndDismiss(routesFragment, dialog, binding, "distance") }

        binding.tvCheckboxGroupByClients.setBoxChecked(Settings.Tasks.groupByClient.isTrue())
        binding.tvCheckboxGroupByClients.setOnClickListener {
            Settings.Tasks.groupByClient.inverse()
            // Re-reads the setting after inverse(), so the checkbox always matches the stored
            // value rather than its own previous state.
            binding.tvCheckboxGroupByClients.setBoxChecked(Settings.Tasks.groupByClient.isTrue())
            Logs.ni(LOG_TAG, "chbGroupByClients.onClick: groupByClient = ${Settings.Tasks.groupByClient}")
            routesFragment.updateVisitPlanView()
            dialog.dismissDelayed()
        }

        dialog.show()
        return dialog
    }

    private fun updateRadioItems(binding: BottomDialogTodoListContextBinding) {
        // Clears all three first so at most one is marked; a stored value other than the three
        // known strings leaves none marked.
        arrayOf(binding.tvSortByFact, binding.tvSortByPlan, binding.tvSortByDistance).setRadioChecked(false)
        when (Settings.Tasks.sortMode.value) {
            "fact" -> binding.tvSortByFact.setRadioChecked(true)
            "plan" -> binding.tvSortByPlan.setRadioChecked(true)
            "distance" -> binding.tvSortByDistance.setRadioChecked(true)
        }
    }

    /**
     * Stores the mode before calling updateVisitPlanView, so the fragment redraws with the new
     * mode already in Settings.
     */
    private fun setSortModeAndDismiss(routesFragment: RoutesFragment, dialog: BottomSheetDialog, binding: BottomDialogTodoListContextBinding, v: String) {
        Settings.Tasks.sortMode.value = v
        updateRadioItems(binding)
        routesFragment.updateVisitPlanView()
        dialog.dismissDelayed()
    }
}
