/*
 * Shows a bottom sheet that lists event types for one task result type, with a "not selected"
 * entry first and a check mark on the entry whose id matches itemId; a tap on a row is passed to
 * onClick. The caller gets the dialog back after it is shown. The binding is inflated and attached
 * first. A show listener then styles and expands the sheet, and the list is loaded into the
 * adapter. The RecyclerView is resized on a later main-thread turn, after its adapter is set.
 */
package com.renvabex.tochki.entities.tasks.events.eventTypes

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
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.ui.CheckListAdapter
import java.util.UUID
import kotlin.jvm.internal.Ref

class SelectEventTypeDialog() {

    fun show(
        context: Context,
        itemId: UUID,
        forTaskResultType: Int,
        onClick: (id: UUID) -> Unit
    ): BottomSheetDialog {

        val layoutInflater = LayoutInflater.from(context)
        val binding = BottomDialogSelectTaskResultTypeBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(context)
        dialog.setContentView(binding.root)

        val isMeasured = Ref.BooleanRef()

        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog

            // If no sheet layout is found, the rounded background and the expansion below are
            // skipped, and the dialog opens with default behaviour.
            val bottomSheet = bottomSheetDialog.rootLayout ?: return@setOnShowListener

            bottomSheet.setBackgroundResource(R.drawable.shape_rounded_corners_top)

            val bsb = BottomSheetBehavior.from(bottomSheet)
            // With skipCollapsed set, dragging the sheet down hides it rather than stopping at the
            // peek height, and isHideable lets that swipe dismiss it.
            bsb.state = BottomSheetBehavior.STATE_EXPANDED

            bsb.skipCollapsed = true
            bsb.isHideable = true

            bsb.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {

                    if (newState == BottomSheetBehavior.STATE_EXPANDED && !isMeasured.element) {

                        isMeasured.element = true

                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
        }


        // Only the value 2 picks the cancel title; any other value, for example 1, picks the done
        // title.
        binding.tvTitle.text = context.getString(
            if (forTaskResultType == 2)
                R.string.select_event_type_for_cancel else
                R.string.select_event_type_for_done
        )

        val rv = binding.rvList

        rv.layoutManager = LinearLayoutManager(context)
        val adapter = RVAdapter(itemId, rv, onClick)

        val list = EventType.dbGetList(false, forTaskResultType).toMutableList()
        // Inserted at index 0 so the "not selected" choice is always the first row, which is the
        // row whose top line onBindViewHolder hides.
        list.add(0, EventType.notSelected(context))
        // The list has to be set before the adapter is attached, because binding reads list with a
        // non-null assertion.
        adapter.list = list

        rv.adapter = adapter
        // Posted so the resize runs after the adapter assignment has been handled by the view,
        // instead of during this call.
        rv.post {
            adapter.tryResizeRecyclerView()
        }

        dialog.show()
        return dialog
    }

    /**
     * Fills in the pieces CheckListAdapter needs: the row layout, the image view that shows the
     * check, and the mapping between item ids and list positions.
     */
    private class RVAdapter(
        selectedItemId: UUID,
        rv: RecyclerView,
        onClick: (id: UUID) -> Unit
    ) :
        CheckListAdapter<UUID, EventType>(selectedItemId, rv, onClick) {

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {

            super.onBindViewHolder(vh, position)

            val item = list!![position]

            //top line
            vh.itemView.findViewById<View>(R.id.vTopLine)?.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE

            //tv name
            vh.itemView.findViewById<TextView>(R.id.tvName)?.text = item.name

            //tv comment
            val tvComment = vh.itemView.findViewById<TextView>(R.id.tvComment)
            // Null checks keep binding working for row layouts that lack this view.
            if (tvComment != null) {
                // Null or whitespace-only comments use GONE, so the row takes no space for an
                // empty comment line.
                if (item.comments.isNullOrBlank()) {
                    tvComment.visibility = View.GONE
                } else {
                    tvComment.visibility = View.VISIBLE
                    tvComment.text = item.comments
                }
            }
        }

        override fun getItemLayoutResId() = R.layout.list_item_for_select

        override fun getCheckingImageView(itemView: View) =
            itemView.findViewById(R.id.ivSelected) as ImageView

        /**
         * Returns -1 when no item has this id, for example when the selected id is not among the
         * loaded types.
         */
        override fun indexOf(id: UUID) = list!!.indexOfFirst { it.id == id }

        override fun getId(index: Int) = list!![index].id
    }
}
