/*
 * Shows a vendor's stored photos as swipeable full-screen pages, opening at a chosen photo.
 * Callers start it through open, which packs ids and a net-request flag into intent extras that
 * onCreate reads back. onCreate loads the vendor and its photo list from the database, optionally
 * queues network downloads, and binds the list to a ViewPager2 through an inner adapter that reads
 * mList. Two subscriptions keep mList current: one swaps a photo's id when the network reassigns
 * it, the other stores a downloaded file name and asks the matching page fragment to redraw.
 */
package com.renvabex.tochki.entities.vendors.photos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.getUUID
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isIndex
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.putExtras
import com.renvabex.tochki.util.setPortraitOrientation
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toastErr
import java.util.UUID

@Suppress("PropertyName")
class PhotoViewActivity : FragmentActivity() {
  object Extra {
    const val VENDOR_ID = "VendorId"
    const val VENDOR_DISTRIBUTION_CODE = "VendorDistributionCode"
    const val PHOTO_ID = "PhotoId"
    const val IS_NEED_NET_REQUEST = "isNeedNetRequest"
  }

  companion object {
    private val LOG_TAG = className(this)

    /**
     * Ids travel as byte arrays through toByteArray and are read back with getUUID in onCreate.
     */
    fun open(
      context: Context,
      vendorId: UUID,
      distributionCode: Long = 0L,
      photoId: UUID,
      isNeedNetRequest: Boolean = false
    ) {
      context.startActivity(
        Intent(context, PhotoViewActivity::class.java).putExtras(
          Extra.VENDOR_ID to vendorId.toByteArray(),
          Extra.VENDOR_DISTRIBUTION_CODE to distributionCode,
          Extra.PHOTO_ID to photoId.toByteArray(),
          Extra.IS_NEED_NET_REQUEST to isNeedNetRequest
        )
      )
    }
  }

  private var mVendor: Vendor? = null

  internal lateinit var mViewPager: ViewPager2

  /**
   * The adapter is inner, so getItemCount and createFragment read the activity's current mList on
   * each call, including after onCreate replaces it.
   */
  private val mFragmentsCollectionAdapter =
    FragmentsCollectionAdapter(this)
    internal var mList = mutableListOf<VendorPhoto>()

  override fun onCreate(savedInstanceState: Bundle?) {
    setPortraitOrientation()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_photo_pager_view)

    val vendorId = intent.getUUID(Extra.VENDOR_ID)
    val vendorDistributionCode = intent.getLongExtra(Extra.VENDOR_DISTRIBUTION_CODE, 0L)
    val photoId = intent.getUUID(Extra.PHOTO_ID)
    val isNeedNetRequest = intent.getBooleanExtra(Extra.IS_NEED_NET_REQUEST, false)

    mVendor = Vendor.dbGet(vendorId)
    // A missing vendor only raises an error toast; the activity keeps running with an empty list
    // and no toolbar title.
    if (mVendor == null) toastErr(LOG_TAG, "Not found vendor! Id = $vendorId")
    mVendor?.let {
      findViewById<Toolbar>(R.id.abPhotoView).setTitleAndOnBackHandler(it.name)
      mList = VendorPhoto.dbGetList(it.id, it.distributorCode).toMutableList()
    }
    // Downloads are queued before the pager is built; results come back later through
    // visorOnNetLoadedPhoto.
    if (isNeedNetRequest) requestPhotosFromNet(photoId)

    mViewPager = findViewById<ViewPager2>(R.id.viewPager).apply {
      adapter = mFragmentsCollectionAdapter
      registerOnPageChangeCallback(mOnPageChangedListener)
      setPageTransformer(
        MarginPageTransformer(with(Draw) { 6f.dpToPx })
      )
      offscreenPageLimit = 1
    }
    // Page 0 is the pager's default, so the jump is made only for other positions; with photos A,
    // B, C and photoId of C, i is 2 and page 2 opens without animation.
    val i = mList.indexOfFirst { it.id == photoId }
    if (i != 0)
      mViewPager.setCurrentItem(i, false)

    // The entry with the old id is replaced by a copy carrying newId; this runs on the UI thread
    // because the adapter and fragments read mList there.
    VendorPhoto.visorOnNetChangedPhotoId.subscribe(this) { ids ->
      ids?.also {
        runOnUiThread {
          val i = mList.indexOfFirst { it.id == ids.oldId }
          i.isIndex {
            mList[i] = mList[i].copy(id = ids.newId)
          }
        }
      }
    }

    NetVendorPhotoLoader.visorOnNetLoadedPhoto.subscribe(this) { props ->
      props?.also {
        // Only loads for this vendor that yield a file name apply; fileName is set on the entry in
        // place, then each attached VendorPhotoFragment showing that index reloads it.
        if (mVendor?.id == props.vendorId && props.fileName != null) {
          val i = mList.indexOfFirst { it.id == props.photoId }
          i.isIndex {
            val photo = mList[it]
            photo.fileName = props.fileName

            supportFragmentManager.fragments.forEach { fragment ->
              if (fragment is VendorPhotoFragment &&
                fragment.getPhotoIndex() == it &&
                !fragment.isDetached &&
                fragment.isAdded
              ) {
                fragment.updatePhoto()
              }
            }

          }
        }
      }
    }

    // The hint shows on the first two opens; on the third the counter reaches 3, passes 2, and the
    // flag stops all later hints.
    if (!Settings.UserExperience.knowsHowToZoomPhoto) {
      Settings.UserExperience.knowsHowToZoomPhotoToastCounter++
      if (Settings.UserExperience.knowsHowToZoomPhotoToastCounter > 2)
        Settings.UserExperience.knowsHowToZoomPhoto = true
      else {
        MainApplication.oneToast(
          getString(R.string.hint_double_click_zoom_photo),
          true
        )
      }
    }
  }

  private fun requestPhotosFromNet(preferredPhotoId: UUID?) {
    val vendorId = mVendor?.id
    // Nothing is requested without a vendor id that is not empty, or without photos.
    if (vendorId == null || vendorId.isEmpty() || mList.isEmpty()) return

    var i = mList.indexOfFirst { it.id == preferredPhotoId }
    if (i == -1) {
      Logs.e(LOG_TAG, "Not found photo id = $preferredPhotoId")
      return
    }
    // Walk the whole list starting from the preferred photo, wrapping around
    for (n in 0 until mList.size) {
      mList[i].also { photo ->
        if (photo.fileName.isBlank() || !photo.file().exists())
          NetVendorPhotoLoader.load(vendorId, photo.id)
      }
      i++
      if (i == mList.size) i = 0
    }
  }

  private val mOnPageChangedListener = object : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
      super.onPageSelected(position)
    }
  }

  inner class FragmentsCollectionAdapter(activity: FragmentActivity) :
    FragmentStateAdapter(activity) {
    override fun getItemCount(): Int = mList.size

    /**
     * Each fragment receives only its position, which the loaded-photo handler matches through
     * getPhotoIndex.
     */
    override fun createFragment(position: Int): Fragment =
      VendorPhotoFragment(position)
  }
}
