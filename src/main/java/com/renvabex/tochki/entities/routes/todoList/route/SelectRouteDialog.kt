/*
 * Shows a bottom-sheet dialog that lists the routes returned by Route.getRoutes for since and till
 * as a radio-style list, with the route matching itemId checked, and reports a tapped route's id
 * through onClick. show builds and expands the sheet, attaches RVAdapter, and after the first
 * layout caps the list height and scrolls the preselected row into view. The adapter keeps the
 * selected id and the set of currently bound view holders, which scrollTo uses to test visibility
 * and to find a row height. A tap moves the selection, redraws every row, then fires the callback
 * later.
 */
package com.renvabex.tochki.entities.routes.todoList.route

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.extGetActivity
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.isCompletelyVisibleIn
import com.renvabex.tochki.util.mutableCopyOf
import com.renvabex.tochki.util.navigationBarHeight
import com.renvabex.tochki.util.runDelayed
import java.util.UUID

class SelectRouteDialog {

    fun show(
        context: Context,
        since: Long,
        till: Long,
        itemId: UUID,
        onClick: (id: UUID) -> Unit
    ): BottomSheetDialog {
        var isMeasured = false

        val dialog = BottomSheetDialog(context)
        dialog.setContentView(R.layout.bottom_dialog_select_route)

        // Runs when the dialog appears; if rootLayout yields null the listener returns early and
        // none of the sheet styling or expansion below is applied.
        val listener = DialogInterface.OnShowListener { dialogInterface ->
            val root = (dialogInterface as BottomSheetDialog).rootLayout ?: return@OnShowListener

            // rounded-corners from top
            root.setBackgroundResource(R.drawable.shape_rounded_corners_top)

            val behavior = BottomSheetBehavior.from(root)

            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // With skipCollapsed and isHideable both set, a swipe down takes the sheet from
            // expanded straight to hidden instead of stopping half-open.
            behavior.skipCollapsed = true
            behavior.isHideable = true // swipe-down can hide the dialog

            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // when state will be changed/set STATE_EXPANDED
                    if (newState == BottomSheetBehavior.STATE_EXPANDED && !isMeasured)
                        isMeasured = true
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
        }

        dialog.setOnShowListener(listener)

        val routes = Route.getRoutes(since, till, false)

        dialog.findViewById<TextView>(R.id.tvTitle)?.text = context.getString(R.string.select_route)

        val rv = dialog.findViewById<RecyclerView>(R.id.rvRoutes)
        if (rv != null) {
            rv.layoutManager = LinearLayoutManager(context)
            val adapter = RVAdapter(routes, itemId, rv, onClick)
            rv.adapter = adapter

            // limit the list to two thirds of the screen height once it is laid out
            rv.post {
                val h = context.extGetActivity()
                    ?.findViewById<View>(android.R.id.content)
                    ?.rootView
                    ?.height ?: context.resources.displayMetrics.heightPixels
                // Integer division comes before the multiply, so with h = 2400 and a 120 px
                // navigation bar this gives 2280 / 3 * 2 = 1520.
                val newHeight = ((h - context.navigationBarHeight()) / 3 * 2)
                val height = rv.computeVerticalScrollRange()
                val layoutParams = rv.layoutParams
                // Content shorter than the cap keeps WRAP_CONTENT, so short lists leave no blank
                // space below the last row.
                val targetHeight = if (height < newHeight) ViewGroup.LayoutParams.WRAP_CONTENT else newHeight
                // Layout params are reassigned only when the height really changes; in that case
                // the scroll is posted again so it runs after the relayout, otherwise it can run
                // at once.
                if (targetHeight != layoutParams.height) {
                    layoutParams.height = targetHeight
                    rv.layoutParams = layoutParams
                    rv.post { adapter.scrollTo(itemId) }
                } else {
                    adapter.scrollTo(itemId)
                }
            }
        }

        dialog.show()

        return dialog
    }

    class RVAdapter(list: List<Route>, itemId: UUID, private val rv: RecyclerView,
                    private val onClick: (UUID) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val mList = list.mutableCopyOf()
        /**
         * Holders are added on bind and removed on recycle, so this set approximates the rows on
         * screen; HashSet ignores a holder bound twice.
         */
        private val boundViewHolders = HashSet<RecyclerView.ViewHolder>()
        private var selectedItemId: UUID = itemId

        private val imgChecked = rv.context.drawableFromRes(R.drawable.ic_radio_checked)
        private val imgUnchecked = rv.context.drawableFromRes(R.drawable.ic_radio_unchecked)

        class ViewHolderItem(view: View): RecyclerView.ViewHolder(view)

        /**
         * Does nothing when routeId is not in the list (indexOfFirst gives -1) or its row is fully
         * visible; otherwise the row is placed half a row height below the top, or at the top when
         * no height is known yet.
         */
        fun scrollTo(routeId: UUID) {
            val pos = mList.indexOfFirst { it.id == routeId }
            if (pos in 0 until mList.size &&
                !isItemCompletelyVisible(pos)) {
                (rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, getItemHeight() / 2)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view =
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.list_item_for_select, parent, false)
            val viewHolder = ViewHolderItem(view)

            view.setOnClickListener {
                // absoluteAdapterPosition can be NO_POSITION while the list is being updated, and
                // the range check drops such taps.
                if (viewHolder.absoluteAdapterPosition in 0 until mList.size) {
                    val route = mList[viewHolder.absoluteAdapterPosition]
                    selectedItemId = route.id
                    // Every row is rebound so the previously checked row switches back to the
                    // unchecked icon.
                    rv.adapter?.notifyDataSetChanged()
                    // The callback is posted and then deferred with runDelayed(150L) so the new
                    // check mark is drawn before the caller reacts.
                    rv.post { rv.runDelayed(150L) { onClick(route.id) } }
                }
            }

            return viewHolder
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
            boundViewHolders.add(vh)

            val v = vh.itemView

            val route = mList[position]

            val vTopLine = v.findViewById<View>(R.id.vTopLine)
            val ivSelected = v.findViewById<ImageView>(R.id.ivSelected)
            val tvName = v.findViewById<TextView>(R.id.tvName)
            val tvComment = v.findViewById<TextView>(R.id.tvComment)

            // INVISIBLE rather than GONE hides the first row's divider while keeping its space, so
            // all rows keep the same height.
            vTopLine.visibility = if (position != 0) View.VISIBLE else View.INVISIBLE

            if (route.id == selectedItemId) ivSelected.setImageDrawable(imgChecked)
            else ivSelected.setImageDrawable(imgUnchecked)

            tvName.text = route.name

            // Holders are reused, so the else branch must restore VISIBLE after a blank-comment
            // route had set GONE.
            if (route.comments.isBlank())
                tvComment.visibility = View.GONE
            else {
                tvComment.visibility = View.VISIBLE
                tvComment.text = route.comments
            }
        }

        override fun onViewRecycled(vh: RecyclerView.ViewHolder) {
            boundViewHolders.remove(vh)
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getItemCount(): Int {
            return mList.size
        }

        /**
         * Returns null for a position whose row is not currently bound, which
         * isItemCompletelyVisible treats as not visible.
         */
        private fun getViewHolderAt(position: Int): RecyclerView.ViewHolder? {
            for (holder in boundViewHolders) {
                if (holder.absoluteAdapterPosition == position) return holder
            }
            return null
        }

        private fun isItemCompletelyVisible(position: Int): Boolean {
            val holder = getViewHolderAt(position)
            // A holder whose view has no parent is counted as not visible, which makes scrollTo
            // scroll.
            return if (holder != null && holder.itemView != null && holder.itemView.parent != null) {
                val parent = holder.itemView.parent
                holder.itemView.isCompletelyVisibleIn(parent as View)
            } else false
        }

        // try to get any height
        private fun getItemHeight(): Int {
            // Takes the first positive height found; 0 before any row is measured, which scrollTo
            // then uses as the offset.
            for (holder in boundViewHolders) {
                if (holder.itemView.height > 0) return holder.itemView.height
            }
            return 0
        }
    }
}
