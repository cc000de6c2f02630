/*
 * Shows a bottom sheet listing the non-archived task types and reports the chosen type's id
 * through onClick. show builds the sheet from its inflated binding. It styles and expands the
 * sheet once it is shown, fills an RVAdapter from a freshly reloaded TaskTypesCache, and returns
 * the dialog after it has been shown. RVAdapter supplies the id lookup, check image and row
 * binding that CheckListAdapter builds on, with itemId as the row checked at the start.
 */
package com.renvabex.tochki.entities.tasks.taskType

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.BottomDialogSelectTaskTypeBinding
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.ui.CheckListAdapter
import java.util.UUID

class SelectTaskTypeDialog {
    fun show (context: Context, itemId: UUID, onClick: (UUID) -> Unit) : BottomSheetDialog {
        val binding = BottomDialogSelectTaskTypeBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(context)
        dialog.setContentView(binding.root)

        var isMeasured = false

        // Styling waits for the show listener because the sheet's container comes from rootLayout;
        // when that is null the sheet keeps its default background and state.
        dialog.setOnShowListener {
            val bsFrameLayout = (it as BottomSheetDialog).rootLayout ?: return@setOnShowListener
            with (bsFrameLayout) {
                setBackgroundResource(R.drawable.shape_rounded_corners_top)
            }
            val behavior = BottomSheetBehavior.from(bsFrameLayout)

            // Opening fully expanded with skipCollapsed set means a swipe down hides the sheet
            // rather than stopping at a peek height.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            behavior.isHideable = true

            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && !isMeasured) {
                        isMeasured = true
                    }
                }
                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
        }

        binding.tvTitle.text = context.getString(R.string.select_task_type)

        // List
        binding.rvList.layoutManager = LinearLayoutManager(context)
        // Inside with, list resolves to the adapter's property, so the adapter receives the
        // cache's own list object; the cache instance itself is not kept after show returns.
        val rvAdapter = RVAdapter(itemId, binding.rvList, onClick).apply {
            with (TaskType.TaskTypesCache(false)) {
                dbReload(context, "SelectTaskTypeDialog.show")
                list = getList()
            }

            binding.rvList.adapter = this
        }

        // Two nested posts push tryResizeRecyclerView back by two passes of the main message
        // queue, after the adapter set above has had a chance to lay out its rows.
        binding.rvList.post {
            binding.rvList.post {
                rvAdapter.tryResizeRecyclerView()
            }
        }

        dialog.show()
        return dialog
    }


    private class RVAdapter (
        selectedItemId: UUID,
        rv: RecyclerView,
        onClick: (UUID) -> Unit
    ) : CheckListAdapter<UUID, TaskType.TaskTypesCache.TaskTypeExt>(selectedItemId, rv, onClick) {

        /**
         * Returns -1 when no row has this id, as indexOfFirst does.
         */
        override fun indexOf(id: UUID): Int {
            return list.indexOfFirst { it.taskType.id == id }
        }
        override fun getId(index: Int): UUID {
            return list[index].taskType.id
        }

        override fun getCheckingImageView(itemView: View): ImageView {
            return itemView.findViewById(R.id.ivSelected)
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
            super.onBindViewHolder(vh, position)
            val item = list[position]
            val v = vh.itemView

            // INVISIBLE rather than GONE hides the separator above the first row while keeping the
            // space it takes.
            v.findViewById<View>(R.id.vTopLine)?.apply {
                visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
            }
            v.findViewById<TextView>(R.id.tvTaskTypeName)?.apply {
                text = item.coloredName
                // Rows are recycled, so the flag is cleared explicitly for non-archived types;
                // otherwise a strike-through set while binding an earlier archived row would stay
                // on the reused view.
                paintFlags = if (item.taskType.archive)
                    paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                else
                    paintFlags and (Paint.STRIKE_THRU_TEXT_FLAG.inv())
            }

            v.findViewById<TextView>(R.id.tvTaskTypeComment)?.apply {
                val comments = item.taskType.comments
                // A null or empty comment collapses the view to GONE, so the row takes no space
                // for it.
                if (comments.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = item.taskType.comments
                }
            }
        }



        override fun getItemLayoutResId(): Int = R.layout.task_type_list_item
    }

}
