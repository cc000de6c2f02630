/*
 * Shows paged vendors as list rows and keeps a set of the row holders attached to the window, so
 * state changes and highlight requests can reach visible rows without a full refresh. Each bind
 * reads the sort mode and the distance-actual flag as they are at that moment. setIsDistanceActual
 * rebinds only the attached rows whose strike-through disagrees, while setSortMode rebinds nothing
 * by itself. highlightForVendor finds a position, then scrolls the attached row onto the screen
 * and animates its background.
 */
package com.renvabex.tochki.entities.vendors.list.adapters

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.VendorsListItemBinding
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.bug
import com.renvabex.tochki.util.distanceMetersToString
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.requestOnScreen
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.ui.BkgAnimator
import java.util.HashSet
import java.util.UUID

class VendorsListAdapter(
    val handlers: Handlers,
    val showInfoBtn: Boolean = false
) : PagingDataAdapter<Vendor, VendorsListAdapter.VendorViewHolder>(VendorDiffCallback()) {

    /**
     * Built on the first highlight from that row's background and theme colors, then reused for
     * every later highlight.
     */
    private var mHighlighter: BkgAnimator? = null

    /**
     * Holders are added on attach and removed on detach, so only on-screen rows are held; their
     * positions can still be stale, hence the range checks wherever this set is read.
     */
    private val mBoundViewHolders = HashSet<RecyclerView.ViewHolder>()

    private var mIsDistanceActual = false

    /**
     * Only "distance" lets bind show the distance text; any other value hides it.
     */
    private var mSortMode = "name"

    /**
     * Affects only rows bound afterwards; rows already shown keep their distance visibility until
     * they are rebound.
     */
    fun setSortMode(sortMode: String) {
        mSortMode = sortMode
    }

    fun setIsDistanceActual(value: Boolean) {
        mIsDistanceActual = value
        for (h in mBoundViewHolders) {
            if (h.absoluteAdapterPosition >= 0 && h.absoluteAdapterPosition < itemCount) {
                if (h is VendorViewHolder) {
                    val tv = h.binding.tvDistance
                    // A struck-through row was bound as not actual; for example, with value true
                    // and a struck row, true != false, so that row is rebound.
                    val paintFlag = (tv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG) ==
                            Paint.STRIKE_THRU_TEXT_FLAG
                    // Rebind only items whose strike-through state no longer matches
                    if (paintFlag != !value) {
                        notifyItemChanged(h.absoluteAdapterPosition)
                    }
                }
            }
        }
    }

    data class Handlers(
        val onClick: (id: UUID) -> Unit,
        val onLongClick: (id: UUID) -> Unit,
    )

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): VendorViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = VendorsListItemBinding.inflate(inflater, parent, false)
        return VendorViewHolder(binding)
    }

    override fun onBindViewHolder(holder: VendorViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }

    override fun onViewAttachedToWindow(holder: VendorViewHolder) {
        mBoundViewHolders.add(holder)
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: VendorViewHolder) {
        mBoundViewHolders.remove(holder)
        super.onViewDetachedFromWindow(holder)
    }

    fun highlightForVendor(vendorId: UUID) {
        if (itemCount == 0) {
            return
        }
        // Attached rows are scanned first; if none matches, every loaded position is scanned and
        // the first match wins.
        var pos = -1
        for (h in mBoundViewHolders) {
            if (h.absoluteAdapterPosition >= 0 && h.absoluteAdapterPosition < itemCount) {
                if (h is VendorViewHolder) {
                    if (getItem(h.absoluteAdapterPosition)?.id == vendorId) {
                        pos = h.absoluteAdapterPosition
                    }
                }
            }
        }
        if (pos == -1) {
            for (i in 0 until itemCount) {
                if (getItem(i)?.id == vendorId) {
                    pos = i
                    break
                }
            }
        }
        if (pos != -1) {
            highlight(pos)
        }
    }

    private fun additionalScroll(adapter: VendorsListAdapter, position: Int) {
        // If the row at this position is not attached, nothing scrolls or animates, so a vendor
        // found only by the full scan gets no highlight.
        val vHolder = adapter.mBoundViewHolders
            .firstOrNull { it.absoluteAdapterPosition == position }
        if (vHolder is VendorViewHolder) {
            val view = vHolder.binding.root
            view.requestOnScreen()
            if (adapter.mHighlighter == null) {
                val bkg = view.context.colorFromAttr(R.attr.colorBkgMain)
                val clk = view.context.colorFromAttr(R.attr.colorRippleTouch)
                // A mutable copy of the row background, so the animator's changes do not spread to
                // other drawables sharing the same constant state.
                val btBackground = view.background.constantState!!
                    .newDrawable().mutate()
                adapter.mHighlighter = BkgAnimator(bkg, clk, btBackground)
            }
            // Posted to the view's queue, so the animation starts after the work already queued,
            // such as the scroll request, is handled.
            view.post { adapter.mHighlighter?.animate(view) }
        }
    }

    private fun highlight(position: Int) {
        if (position >= 0 && position < itemCount) {
            additionalScroll(this, position)
        }
    }

    inner class VendorViewHolder(val binding: VendorsListItemBinding)
        : RecyclerView.ViewHolder(binding.root) {

        fun bind(vendor: Vendor) {
            binding.newIndicator.visibility = if (vendor.lead > 0) VISIBLE else GONE
            binding.tvNoCoordinates.run {
                // Coordinates of exactly 0.0 and 0.0 count as missing.
                visibility = if (vendor.lat == 0.0 && vendor.lon == 0.0) VISIBLE else GONE
            }
            binding.tvDistance.run {
                // Both branches rewrite the flag because a recycled row keeps the paint flags from
                // its last bind.
                paintFlags = if (!mIsDistanceActual) {
                    paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                } else {
                    paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                }
            }
            if (mSortMode == "distance") {
                // A distance equal to 1_000_000_000 hides the field even in distance mode.
                if (vendor.dynDistance == 1_000_000_000L) {
                    binding.tvDistance.visibility = GONE
                } else {
                    binding.tvDistance.visibility = VISIBLE
                    binding.tvDistance.text = vendor.dynDistance.distanceMetersToString
                }
            } else {
                binding.tvDistance.visibility = GONE
            }
            binding.title.text = vendor.name
            // An empty address is shown as a dash.
            binding.subtitle.text = vendor.address.let { if (it.isEmpty()) "-" else it }
            binding.infoButton.run {
                visibility = if (showInfoBtn) {
                    VISIBLE
                } else {
                    GONE
                }
            }
            // Listeners are set again on every bind and capture this vendor, so a recycled row
            // never reports an earlier vendor's id.
            binding.root.setOnClickListener(
                { handlers.onClick(vendor.id) }
            )
            binding.root.setOnLongClickListener {
                handlers.onLongClick(vendor.id)
                // Returning true consumes the long press, so no click follows it.
                true
            }
            binding.infoButton.setOnClickListener { view ->
                if (vendor.id.isEmpty()) {
                    // An empty id shows a toast and does not open the vendor.
                    view.context.toast("Empty id!".bug)
                } else {
                    Vendor.open(view.context, vendor.id, false)
                }
            }
        }
    }
}
