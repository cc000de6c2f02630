/*
 * Feeds a RecyclerView with a task's photo list, where each row shows a picture, time and comment,
 * and taps and long taps go to the owner through the constructor callbacks. submitList replaces
 * the content through a DiffUtil comparison with the old list. deleteItem and tryReplaceId change
 * single entries. Binding a row whose file name is blank or whose file is missing calls
 * requestImageFromNet with that photo's id.
 */
package com.renvabex.tochki.entities.tasks.events.photos

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.TaskEventPhotoListItemBinding
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dwt
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.setStartDrawable
import com.renvabex.tochki.util.ui.BkgAnimator
import java.util.UUID

class EventPhotosAdapter(
    private val requestImageFromNet: (UUID) -> Unit,
    private val onPhotoClick: (EventPhoto) -> Unit,
    private val onCommentClick: (EventPhoto) -> Unit,
    private val onPhotoLongClick: (EventPhoto) -> Unit
) : RecyclerView.Adapter<EventPhotosAdapter.PhotoViewHolder>() {

    //все фотографии
    private val list = mutableListOf<EventPhoto>()

    //аниматор фона
    private var highlighter: BkgAnimator? = null


    inner class PhotoViewHolder(val binding: TaskEventPhotoListItemBinding) :
        RecyclerView.ViewHolder(binding.root)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val binding = TaskEventPhotoListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = PhotoViewHolder(binding)


        binding.vPhotoForeground.setOnClickListener {
            // The adapter position is -1 while a row is being removed or laid out, so this guard
            // keeps list indexing in range.
            if (holder.absoluteAdapterPosition !in 0 until itemCount) return@setOnClickListener
            onPhotoClick(list[holder.absoluteAdapterPosition])
        }

        binding.vPhotoForeground.setOnLongClickListener {
            // Returns true even when ignored, so the long press is consumed either way.
            if (holder.absoluteAdapterPosition !in 0 until itemCount) return@setOnLongClickListener true
            onPhotoLongClick(list[holder.absoluteAdapterPosition])
            return@setOnLongClickListener true
        }

        binding.vCommentForeground.setOnClickListener {
            if (holder.absoluteAdapterPosition !in 0 until itemCount) return@setOnClickListener
            onCommentClick(list[holder.absoluteAdapterPosition])
        }

        /**
         * A long press on the comment area acts the same as one on the photo.
         */
        binding.vCommentForeground.setOnLongClickListener {
            if (holder.absoluteAdapterPosition !in 0 until itemCount) return@setOnLongClickListener true
            onPhotoLongClick(list[holder.absoluteAdapterPosition])
            return@setOnLongClickListener true
        }

        binding.tvTime.run {
            // The clock icon is set once per holder here, not on every bind.
            setStartDrawable(Draw.iconFromRes(context, R.drawable.ic_time))
        }


        if (highlighter == null) {
            // The background is copied and mutated so that animating it does not change the
            // drawable state shared by other rows.
            val bkg = binding.vPhotoForeground.background.constantState!!.newDrawable().mutate()
            highlighter = BkgAnimator(Color.TRANSPARENT, Color.GRAY, bkg)
        }

        return holder
    }


    private val mBoundViewHolders = HashSet<RecyclerView.ViewHolder>()


    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {

        mBoundViewHolders.add(holder)
        val photo = list[position]
        val context = holder.binding.ivPhoto.context

        // The file is resolved from the stored name whether or not it exists yet; existence is
        // checked below.
        val photoFile = FileUtils.getFile(7, photo.fileName, false)

        //----------------------------------------  коммент
        holder.binding.tvTime.text = photo.time.dwt


        // A blank comment, including one of only spaces, shows a placeholder in the secondary text
        // colour.
        holder.binding.tvComment.text = photo.comments.ifBlank { context.getString(R.string.photo_without_comment) }
        if (photo.comments.isBlank()) {
            holder.binding.tvComment.setTextColor(context.colorFromAttr(R.attr.textColorSecondary))
        } else {
            holder.binding.tvComment.setTextColor(context.colorFromAttr(android.R.attr.textColor))
        }


        //----------------------------------------  пикча
        holder.binding.ivPhoto.run {
            Draw.setImageWithGlide(this, photoFile)
        }

        // This runs on every bind while the file is absent, so scrolling a row back into view
        // requests it again.
        if (photo.fileName.isBlank() || !photoFile.exists()) {
            requestImageFromNet(photo.id)
        }
    }


    override fun getItemCount() = list.size


    /**
     * Linear scan returning the first match, or -1 when none match.
     */
    fun findItem(predicate: (EventPhoto) -> Boolean): Int {
        list.forEachIndexed { index, photo ->
            if (predicate(photo)) {
                return index
            }
        }
        return -1
    }

    fun getItem(position: Int): EventPhoto {
        return list[position]
    }


    /**
     * Only the first matching photo is removed, with a removal animation at its position.
     */
    fun deleteItem(predicate: (EventPhoto) -> Boolean) {

        val position = list.indexOfFirst {
            predicate(it)
        }

        if (position != -1) {
            list.removeAt(position)
            notifyItemRemoved(position)
        }

    }

    /**
     * Only the id changes and no notify is sent, so the visible row stays as it was; later clicks
     * pass the copy with the new id.
     */
    fun tryReplaceId(oldId: UUID, newId: UUID) {
        val index = list.indexOfFirst { it.id == oldId }
        if (index != -1) {
            list[index] = list[index].copy(id = newId)
            return
        }
    }


    /**
     * Called only from submitList, between computing the diff and dispatching it.
     */
    private fun setData(newList: List<EventPhoto>) {
        list.clear()
        list.addAll(newList)
    }


    fun submitList(newList: List<EventPhoto>) {
        val diffCallback = EventPhotoDiffCallback(list, newList)
        // The diff is computed against the old contents before setData overwrites them, and
        // dispatched afterwards so the notifications match the new list. For example, old [a, b]
        // and new [b] report a removal at position 0.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        setData(newList)
        diffResult.dispatchUpdatesTo(this)
    }


}
