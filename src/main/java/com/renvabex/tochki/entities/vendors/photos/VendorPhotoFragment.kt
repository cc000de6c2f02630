/*
 * Shows one photo from the host PhotoViewActivity's list in a zoomable image view, along with the
 * photo's time and its position, such as "3 / 10". The fragment stores only the index, and it
 * looks the photo up in the activity's mList on every access. It therefore works only while
 * attached to a PhotoViewActivity and gets nulls otherwise. onCreateView stores the binding that
 * onViewCreated and updatePhoto then use.
 */
package com.renvabex.tochki.entities.vendors.photos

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
import com.renvabex.tochki.util.RTime.dwt
import com.renvabex.tochki.util.setStartDrawableAndTint

class VendorPhotoFragment() : Fragment() {

    constructor(photoIndex: Int) : this() {
        arguments = Bundle().apply { putInt("PhotoIndex", photoIndex) }
    }

    // Поля класса

    // Kept in the arguments, so a fragment that the system recreates shows the same photo.
    private val mPhotoIndex get() = requireArguments().getInt("PhotoIndex")

    private var mBinding: FragmentPhotoViewBinding? = null
    private val mParentActivity: PhotoViewActivity?
        get() = activity as? PhotoViewActivity
    private val mPhoto: VendorPhoto?
        get() = mParentActivity?.mList?.run { get(mPhotoIndex) }


    // Геттеры

    fun getPhotoIndex(): Int { return mPhotoIndex }


    // Публичные и внутренние методы

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mBinding = FragmentPhotoViewBinding.inflate(inflater, container, false)
        return mBinding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding?.apply {
            tvInfo.apply {
                val tran = R.drawable.ic_time
                setStartDrawableAndTint(tran, Color.WHITE)
                text = mPhoto?.run { time.dwt }
            }
            tvIndex.apply {
                // Shown 1-based, so index 0 of 5 photos reads as 1 / 5.
                text = "${mPhotoIndex + 1} / ${mParentActivity?.mList?.size}"
            }
            ivPhoto.apply {
                setViewPager(mParentActivity?.mViewPager)
                mPhoto?.file()?.run {
                    Draw.setImageWithGlide(this@apply, this, Priority.IMMEDIATE)
                    // A double tap records that the user has learned to zoom photos.
                    setOnDoubleTap { Settings.UserExperience.knowsHowToZoomPhoto = true }
                }
            }
        }
    }

    /**
     * Reloads the image after the file has changed; it copies the current file name from the
     * activity's list and returns without reloading if that entry or its name is null.
     */
    fun updatePhoto() {
        if (mPhoto != null) {
            val photo = mParentActivity?.mList?.get(mPhotoIndex) ?: return
            val fname = photo.fileName ?: return
            mPhoto!!.fileName = fname
        }
        // post runs the Glide load later on the UI thread through the view's message queue.
        mBinding?.ivPhoto?.let { iv ->
            iv.post { mPhoto?.file()?.run { Draw.setImageWithGlide(iv, this, Priority.IMMEDIATE) } }
        }
    }
}
