/*
 * Shows one photo from the parent EventPhotoViewActivity's photo list, chosen by an index stored
 * in the fragment arguments. The photo is looked up in the activity's list on each access, not
 * cached. After the view is created, the fragment sets the capture time, a one-based "n / total"
 * counter and the image. The image is loaded through Glide at immediate priority into a zoomable
 * view tied to the activity's pager. updatePhoto can be called later to reload the image after its
 * file name has changed.
 */
package com.renvabex.tochki.entities.tasks.events.photos

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Priority
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.FragmentPhotoViewBinding
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dwt
import com.renvabex.tochki.util.setStartDrawableAndTint
import com.renvabex.tochki.util.ui.TouchImageView2

class EventPhotoFragment() : Fragment() {

    /**
     * The empty primary constructor has to stay, since the system uses it to recreate the fragment
     * from its arguments.
     */
    constructor(photoIndex: Int) : this() {
        arguments = Bundle().apply { putInt("PhotoIndex", photoIndex) }
    }

    // Kept in the arguments, so a fragment that the system recreates shows the same photo.
    private val mPhotoIndex get() = requireArguments().getInt("PhotoIndex")

    private fun getParentActivity() = activity as EventPhotoViewActivity?

    private fun getPhoto(): EventPhoto? {
        val mList = getParentActivity()?.mList ?: return null
        // The index must be inside the current list; a list that shrank below it makes this lookup
        // throw.
        return mList[mPhotoIndex]
    }

    private var mBinding: FragmentPhotoViewBinding? = null

    fun getPhotoIndex() = mPhotoIndex

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        mBinding = FragmentPhotoViewBinding.inflate(inflater, container, false)
        return mBinding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val b = mBinding ?: return

        b.tvInfo.setStartDrawableAndTint(R.drawable.ic_time, Color.WHITE)

        val photo = getPhoto()
        b.tvInfo.text = photo?.let { it.time.dwt }
        // Index 0 in a list of 5 photos shows "1 / 5".
        b.tvIndex.text = "${mPhotoIndex + 1} / ${getParentActivity()?.mList?.size}"

        with(b.ivPhoto) {
            setViewPager(getParentActivity()?.mViewPager)
            // With no photo or no file, neither the image load nor the double-tap handler is set
            // up.
            val p = getPhoto() ?: return@with
            Draw.setImageWithGlide(this, p.file() ?: return@with, Priority.IMMEDIATE)
            b.ivPhoto.setOnDoubleTap {
                // A double tap marks that the user knows how to zoom a photo.
                Settings.UserExperience.knowsHowToZoomPhoto = true
            }
        }
    }

    fun updatePhoto() {
        val photo = getPhoto()
        if (photo != null)
            photo.fileName = getParentActivity()?.mList?.get(mPhotoIndex)?.fileName ?: return

        val v = mBinding?.run { ivPhoto } ?: return

        // Posted so the reload runs on a later main-thread turn; the photo is read again inside,
        // so it uses the list as it is then.
        v.post {
            getPhoto()?.file()?.let { f -> Draw.setImageWithGlide(v, f, Priority.IMMEDIATE) }
        }
    }


}
