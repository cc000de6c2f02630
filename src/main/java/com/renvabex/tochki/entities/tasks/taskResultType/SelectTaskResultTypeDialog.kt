/*
 * Shows a bottom sheet that lists the task result types, marks the entry with the id passed as
 * itemId, and passes the id the user picks to onClick. When the sheet appears, it gets rounded top
 * corners, opens fully expanded and can be dismissed without stopping at a collapsed state. The
 * list comes from TaskResultType.list, and the adapter resizes the RecyclerView once it has been
 * laid out. The dialog is returned so the caller can dismiss it.
 */
package com.renvabex.tochki.entities.tasks.taskResultType

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.BottomDialogSelectTaskResultTypeBinding
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.ui.CheckListAdapter

class SelectTaskResultTypeDialog {

    fun show(context: Context, itemId: Int, onClick: (Int) -> Unit): BottomSheetDialog {
        val binding = BottomDialogSelectTaskResultTypeBinding.inflate(LayoutInflater.from(context))

        val dialog = BottomSheetDialog(context)
        dialog.setContentView(binding.root)

        var mRvItemMeasured = false

        dialog.setOnShowListener {
            val dialog1 = it as BottomSheetDialog
            // If the sheet's root layout is not found, styling and behavior setup are skipped, but
            // the dialog still shows.
            val bottomSheet = dialog1.rootLayout ?: return@setOnShowListener
            bottomSheet.setBackgroundResource(R.drawable.shape_rounded_corners_top)
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED

            // With skipCollapsed and isHideable both set, dragging down from expanded hides the
            // sheet directly.
            behavior.skipCollapsed = true
            behavior.isHideable = true

            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && !mRvItemMeasured) {
                        mRvItemMeasured = true
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
        }

        binding.tvTitle.text = context.getString(R.string.select_event_type_for_cancel)

        val rv = binding.rvList
        rv.layoutManager = LinearLayoutManager(context)
        val rvAdapter = RVAdapter(itemId, rv, onClick)
        // The list is set before the adapter is attached, so the first layout already has every
        // row.
        rvAdapter.list = TaskResultType.list(context)
        rv.adapter = rvAdapter

        // post runs after the RecyclerView has been laid out, so the resize can use measured
        // sizes.
        rv.post {
            rvAdapter.tryResizeRecyclerView()
        }

        dialog.show()

        return dialog
    }

    /**
     * The base adapter handles the check mark and clicks; this subclass maps ids to positions and
     * fills each row.
     */
    private class RVAdapter(
        selectedItemId: Int, rv: RecyclerView, onClick: (Int) -> Unit
    ) : CheckListAdapter<Int, TaskResultType>(selectedItemId, rv, onClick) {

        override fun indexOf(id: Int): Int {
            // Returns -1 when no listed type has the id.
            return list.indexOfFirst { it.id == id }
        }

        override fun getId(i: Int): Int {
            return list[i].id
        }

        override fun getItemLayoutResId(): Int {
            return R.layout.task_result_type_list_item
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
            super.onBindViewHolder(vh, position)
            val item = list[position]
            vh.itemView.apply {
                // INVISIBLE hides the divider above the first row but keeps its space, so every
                // row has the same height.
                findViewById<View>(R.id.vTopLine)?.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
                findViewById<TextView>(R.id.tvTaskResultName)?.text = item.name
                // The icon comes from iconId, which is 0 for an unknown id.
                findViewById<ImageView>(R.id.ivTaskResultIcon).setImageDrawable(context.drawableFromRes(item.iconId))
            }
        }

        override fun getCheckingImageView(itemView: View): ImageView {
            return itemView.findViewById(R.id.ivSelected)
        }
    }
}
