/*
 * A single-choice list adapter for a RecyclerView that shows a checked or unchecked radio icon on
 * each row, and it holds the selected key in mSelectedItemId. Subclasses supply the row layout,
 * the icon view and the mapping between positions and keys. Tapping a row sets the new key,
 * rebinds every tracked holder so the icons switch, then passes the key to mOnClick 150 ms later.
 * Bound holders are kept in a set that is used to find a row's holder, its height and whether it
 * is visible. tryResizeRecyclerView caps the list height and then scrolls to the selected key.
 */
package com.renvabex.tochki.util.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.extGetActivity
import com.renvabex.tochki.util.isCompletelyVisibleIn
import com.renvabex.tochki.util.navigationBarHeight
import com.renvabex.tochki.util.runDelayed

/**
 * A row counts as selected when getId(position) == mSelectedItemId, so Key needs a meaningful
 * equals.
 */
abstract class CheckListAdapter<Key, Item>(
    private var mSelectedItemId: Key,
    private val mRecyclerView: RecyclerView,
    private val mOnClick: (Key) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The list setter replaces its contents in place, and the list getter returns this same object
     * rather than a copy.
     */
    private val mList = ArrayList<Item>()
    private val mImgChecked =
        mRecyclerView.context.drawableFromRes(R.drawable.ic_radio_checked)
    private val mImgUnchecked =
        mRecyclerView.context.drawableFromRes(R.drawable.ic_radio_unchecked)
    /**
     * Bound holders are added in onBindViewHolder and removed in onViewRecycled, so this holds
     * only holders that have been bound and not yet recycled.
     */
    private val mBoundViewHolders = HashSet<RecyclerView.ViewHolder>()

    init {
        // Returning true lets notifyItemChanged rebind the existing holder instead of binding a
        // second holder for a change animation.
        mRecyclerView.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
    }

    var list: List<Item>
        get() {
            return mList
        }
        set(value) {
            mList.clear()
            mList.addAll(value)
        }

    /**
     * An unbound row counts as not visible, so scrolling to it always happens; with 120 px rows
     * the row ends up 60 px below the top.
     */
    open fun scrollTo(newItemId: Key) {
        val index = indexOf(newItemId)
        if (index < 0) return
        if (index >= mList.size) return
        if (!isItemCompletelyVisible(index)) {
            // This cast throws if the RecyclerView uses any other layout manager.
            val lm = mRecyclerView.layoutManager as LinearLayoutManager
            lm.scrollToPositionWithOffset(index, getItemHeight() / 2)
        }
    }

    /**
     * Only tracked holders are rebound; a holder with no valid position, such as -1, is skipped.
     */
    private fun updateAllViewHolders() {
        mBoundViewHolders.forEach {
            if (it.absoluteAdapterPosition in 0 until itemCount) {
                this.notifyItemChanged(it.absoluteAdapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(getItemLayoutResId(), parent, false)
        val vh = ViewHolderItem(v)
        v.setOnClickListener { _ ->
            if (vh.absoluteAdapterPosition !in 0 until mList.size) return@setOnClickListener
            getId(vh.absoluteAdapterPosition)?.let { newId ->
                mSelectedItemId = newId
                updateAllViewHolders()
                // mSelectedItemId is read when the delayed block runs, so a second tap inside 150
                // ms makes both callbacks report the later key.
                mRecyclerView.runDelayed(150) { mOnClick(mSelectedItemId) }
            }
        }
        return vh
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        mBoundViewHolders.add(vh)

        mList[position]
        if (getId(position) == mSelectedItemId) {
            getCheckingImageView(vh.itemView)?.setImageDrawable(mImgChecked)
        } else {
            getCheckingImageView(vh.itemView)?.setImageDrawable(mImgUnchecked)
        }
    }

    override fun onViewRecycled(vh: RecyclerView.ViewHolder) {
        mBoundViewHolders.remove(vh)
    }

    override fun getItemCount(): Int = mList.size

    override fun getItemViewType(position: Int): Int = 0

    /**
     * The scan is linear and returns null when no bound holder has that position.
     */
    private fun getViewHolderAt(position: Int): RecyclerView.ViewHolder? {
        var vh: RecyclerView.ViewHolder? = null
        for (item in mBoundViewHolders) {
            if (item.absoluteAdapterPosition == position) {
                vh = item
                break
            }
        }
        return vh
    }

    private fun isItemCompletelyVisible(position: Int): Boolean {
        val vh = getViewHolderAt(position)
        // This is false when the row has no bound holder or its view has no parent; the inner
        // return exits the whole method.
        return vh?.itemView?.let { v ->
            val parent = v.parent as View?
            parent?.let { p ->
                return v.isCompletelyVisibleIn(p)
            }
        } ?: false
    }

    /**
     * The first bound holder with a positive height is used; 0 means no offset in scrollTo.
     */
    private fun getItemHeight(): Int {
        for (item in mBoundViewHolders) {
            if (item.itemView.height > 0) {
                return item.itemView.height
            }
        }
        return 0
    }

    /**
     * Limits the list height to two thirds of the screen when its content is taller,
     * then scrolls to the selected item.
     */
    fun tryResizeRecyclerView(): Any {
        // The activity root view's height is preferred, and display metrics are the fallback when
        // no activity or root is found.
        val richContent = mRecyclerView.context.extGetActivity()
            ?.findViewById<View>(android.R.id.content)
        val rootView = richContent?.rootView

        val screenHeight = if (richContent == null || rootView == null) {
            val resources = mRecyclerView.context.resources
            resources.displayMetrics.heightPixels
        } else {
            rootView.height
        }

        // Integer math: a 2400 px screen with a 120 px navigation bar gives (2280 / 3) * 2 = 1520.
        val newHeight = ((screenHeight - mRecyclerView.context.navigationBarHeight()) / 3) * 2
        val contentHeight = mRecyclerView.computeVerticalScrollRange()
        val lp = mRecyclerView.layoutParams
        // Shorter content wraps; content at or above the cap gets the fixed cap height.
        val adjustedHeight = if (contentHeight >= newHeight) newHeight else ViewGroup.LayoutParams.WRAP_CONTENT
        // After a height change the scroll is posted so it runs after the new layout; otherwise it
        // runs at once.
        return if (adjustedHeight != lp.height) {
            lp.height = adjustedHeight
            mRecyclerView.layoutParams = lp
            mRecyclerView.post {
                scrollTo(mSelectedItemId)
            }
        } else {
            scrollTo(mSelectedItemId)
        }
    }

    @LayoutRes
    abstract fun getItemLayoutResId(): Int

    /**
     * Returning null leaves the row without an icon update.
     */
    abstract fun getCheckingImageView(itemView: View): ImageView?

    abstract fun getId(index: Int): Key

    /**
     * A negative result makes scrollTo do nothing.
     */
    abstract fun indexOf(id: Key): Int

    class ViewHolderItem(view: View) : RecyclerView.ViewHolder(view)
}
