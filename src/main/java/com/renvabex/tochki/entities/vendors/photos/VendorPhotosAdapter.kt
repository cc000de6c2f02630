/*
 * Shows vendor photos in a RecyclerView grid, keeping its own copy of the list and updating rows
 * either through a DiffUtil diff in submitList or through direct notifications in clear and
 * deleteItem. Bound view holders are tracked in a set that is filled in onBindViewHolder and
 * emptied in onViewRecycled, so getRowHeight and highlight can reach rows currently on screen.
 * Clicks and long clicks pass the photo at the holder's position to the caller's callbacks, and
 * binding a photo flagged as not ready calls requestImageFromNet with its id.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.VendorPhotoListItemBinding
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.ui.BkgAnimator
import java.util.UUID

class VendorPhotosAdapter(
    private val requestImageFromNet: (id: UUID) -> Unit,
    private val onPhotoClick: (photo: VendorPhoto) -> Unit,
    private val onPhotoLongClick: (photo: VendorPhoto) -> Unit)
    :RecyclerView.Adapter<VendorPhotosAdapter.PhotoViewHolder>() {

    private val list = ArrayList<VendorPhoto>()
    private val mBoundViewHolders = HashSet<PhotoViewHolder>()
    private var highlighter: BkgAnimator? = null


    inner class PhotoViewHolder(val binding: VendorPhotoListItemBinding)
        : RecyclerView.ViewHolder(binding.root)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = VendorPhotoListItemBinding
            .inflate(inflater, parent, false)
        val holder = PhotoViewHolder(binding)

        binding.vForeground.setOnClickListener {
            // A holder that no longer has an adapter position reports -1, so the range check drops
            // taps on such rows instead of indexing the list with it.
            if (holder.absoluteAdapterPosition in 0 until itemCount) {
                onPhotoClick(list[holder.absoluteAdapterPosition])
            }
        }

        binding.vForeground.setOnLongClickListener {
            if (holder.absoluteAdapterPosition in 0 until itemCount) {
                onPhotoLongClick(list[holder.absoluteAdapterPosition])
            }
            // Returning true consumes the long press.
            true
        }

        /**
         * One animator is built from the first inflated row's background and shared by every row;
         * mutate keeps its drawable state apart from the layout's own background.
         */
        if (highlighter == null) {
            highlighter = BkgAnimator(Color.TRANSPARENT, Color.GRAY,
                binding.vForeground.background.constantState!!.newDrawable().mutate())
        }
        return holder
    }

    fun getRowHeight(): Int {
        if (list.isEmpty())
            return 0

        // The first bound row that has been laid out gives the height: for example, 120 px with 8
        // px top and 8 px bottom margins yields 136.
        mBoundViewHolders.forEach {
            if (it.itemView.height != 0)
                return it.itemView.height +
                        ((it.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) +
                        ((it.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
        }
        return 0
    }

    fun getRowsCount(columnsCount: Int): Int {
        return if (list.isEmpty())
            0
        else
            list.size / columnsCount + if (list.size % columnsCount != 0) 1 else 0
    }

    private fun setData(newList: List<VendorPhoto>) {
        list.clear()
        list.addAll(newList)
    }

    fun submitList(newList: List<VendorPhoto>) {
        // The diff is calculated against the current list before setData replaces it, then
        // dispatched so the change notifications describe the move from old to new contents.
        val diffUtil = VendorPhotoDiffCallback(list, newList)
        val diffResults = DiffUtil.calculateDiff(diffUtil)
        setData(newList)
        diffResults.dispatchUpdatesTo(this)
    }

    fun clear() {
        list.clear()
        notifyDataSetChanged()
    }

    fun getItem(position: Int): VendorPhoto {
        return list[position]
    }

    fun findItem(predicate: (VendorPhoto) -> Boolean): Int {
        for ((ind, element) in list.withIndex())
            if (predicate(element))
                return ind
        return -1
    }

    fun deleteItem(predicate: (VendorPhoto) -> Boolean) {
        val index = findItem(predicate)
        if (index != -1) {
            list.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        mBoundViewHolders.add(holder)

        val photo = list[position]
        val file = FileUtils.getFile(6, photo.fileName, false)
        Draw.setImageWithGlide(holder.binding.ivPhoto, file, centerCrop = true)
        holder.binding.ivCheck.visibility = if (photo.isMain) View.VISIBLE else View.GONE

        // This repeats on each bind for as long as the photo stays flagged.
        if (photo.isNotReady)
            requestImageFromNet(photo.id)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun highlight(position: Int) {
        if (position in 0..list.lastIndex) {
            // Only a row that is currently bound can flash, so positions that are off screen do
            // nothing.
            mBoundViewHolders.firstOrNull { it.absoluteAdapterPosition == position }?.let { holder ->
                highlighter?.run {
                  animate(holder.itemView.findViewById(R.id.vForeground))
                }
            }
        }
    }

    fun getPhotoPosition(photoId: UUID): Int {
        list.forEachIndexed { index, photo ->
            if (photo.id == photoId)
                return index
        }
        return -1
    }


    fun onNetChangedPhotoId(value: VendorPhoto.Companion.ChangedPhotoId) {
        val index = findItem { it.id == value.oldId }
        if (index != -1) {
            // The id is swapped without any notification, so the row is not rebound, and later
            // diffs match this photo by its new id.
            list[index] = list[index].copy(id = value.newId)
        }
    }

    override fun onViewRecycled(holder: PhotoViewHolder) {
        mBoundViewHolders.remove(holder)
    }


}
