/*
 * Shows one vendor's card in one of two layouts: a read-only "watch" layout with address, phone,
 * comments, contacts, classifications and photos, and an "edit" layout with text fields,
 * coordinate controls and classification pickers. It reads everything from the host
 * VendorActivity's view model. Each time that view model's signal fires, it rebuilds the whole
 * form, refreshes the coordinates text, or only updates the footer distance, depending on which
 * update the view model reports. User actions such as saving, editing contacts, choosing
 * coordinates and managing photos go back to the view model or to Vendor and VendorPhoto database
 * helpers. Several bottom sheets check the one stored in the activity's dialog helper and refuse
 * to open while it is showing. Photo controls exist only when the current tariff allows photos.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.databinding.BottomDialogSetCoordinatesContextBinding
import com.renvabex.tochki.databinding.FragmentVendorInfoBinding
import com.renvabex.tochki.databinding.VendorCardClassificationTileBinding
import com.renvabex.tochki.databinding.VendorCardInfoTileBinding
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.VendorInfoType
import com.renvabex.tochki.entities.vendors.VendorInfoUIModel
import com.renvabex.tochki.entities.vendors.classifiers.ClassificationItem
import com.renvabex.tochki.entities.vendors.classifiers.ClassificationType
import com.renvabex.tochki.entities.vendors.dialogs.MapDialog
import com.renvabex.tochki.entities.vendors.photos.NetVendorPhotoLoader
import com.renvabex.tochki.entities.vendors.photos.PhotoViewActivity
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.entities.vendors.photos.VendorPhotosAdapter
import com.renvabex.tochki.entities.vendors.selectOnMapActivity.SelectOnMapActivity
import com.renvabex.tochki.entities.zCommon.AddNewPhotoHelper
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.runDelayedInBackground
import com.renvabex.tochki.util.colored
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.distanceMetersToString
import com.renvabex.tochki.util.getFromClipBoard
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.rootView
import com.renvabex.tochki.util.bulletedText
import com.renvabex.tochki.util.isIndex
import com.renvabex.tochki.util.replaceEscapeQuotes
import com.renvabex.tochki.util.setEndDrawable
import com.renvabex.tochki.util.setStartDrawable
import com.renvabex.tochki.util.setStartDrawableAndTint
import com.renvabex.tochki.util.setTextAnimation
import com.renvabex.tochki.util.shakeAndScroll
import com.renvabex.tochki.util.star
import com.renvabex.tochki.util.toEmailUri
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.getCoordinates
import com.renvabex.tochki.util.geo.isNullOrEmpty
import com.renvabex.tochki.util.geo.isValid
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.Dialog
import com.renvabex.tochki.util.ui.FooterWithButton
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.util.UUID

class VendorInfoFragment: Fragment()
{
    /**
     * Set in onCreateView and cleared in onDestroyView. Accesses go through ?. so a listener or
     * subscription that fires after the view is gone does nothing.
     */
    internal var mBinding: FragmentVendorInfoBinding? = null
    /**
     * Rebuilt by setContactsList from the vendor's contacts JSON. Its indices are the contact
     * positions handed to the action, edit and delete dialogs and on to the view model, so it must
     * match the contact tiles the user sees.
     */
    private val mContactsList: MutableList<VendorInfoUIModel> = mutableListOf()
    /**
     * Created at construction with a callback into this fragment. The permission manager is
     * fetched through a lambda at use time, because no activity is attached while the fragment is
     * being constructed.
     */
    private val mAddNewPhotoHelper: AddNewPhotoHelper

    /**
     * Holds the save button and the distance block. It is bound in onCreateView to the footer
     * inside the edit layout, and its binding stays null before that.
     */
    internal val mFooter = FooterWithButton()

    init {
        mAddNewPhotoHelper = AddNewPhotoHelper(this).apply {
            setOnGetPhoto(NewPhotoCallback(this@VendorInfoFragment))
            setRequestPermissionManager { getParentActivity()?.mAppPermissionManager }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        mBinding = FragmentVendorInfoBinding.inflate(inflater, container, false)
        mBinding?.let { binding ->
            mFooter.init(binding.edit.inFooter)
            // The footer follows the root's size: the keyboard hides the distance block.
            RootSizeChangeListener(binding, this).invoke()
            // Runs once, 600 ms after the view is created. The first assignment sets flags only.
            // setRawInputType then replaces the reported type with a text class that capitalises
            // words, without changing the key listener installed by the first assignment.
            binding.root.runDelayed(600L) {
                binding.edit.tfName.editText?.let {
                    it.inputType = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    it.setRawInputType(InputType.TYPE_CLASS_TEXT
                            or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                }
            }
        }
        return mBinding?.root
    }
    /**
     * The host must be a VendorActivity. Any other non-null activity makes this cast throw, and a
     * detached fragment gets null.
     */
    internal fun getParentActivity(): VendorActivity? = activity as VendorActivity?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // These two buttons live only in the watch layout, so adding contacts and photos is
        // offered only while viewing.
        mBinding?.watch?.btAddNewContact?.setOnClickListener { showAddOrEditContactDialog() }
        mBinding?.watch?.btAddNewPhoto?.setOnClickListener { showAddPhotoDialog() }

        // The fragment view is the lifecycle owner here, so this observer ends with the view.
        getParentActivity()?.viewModel?.signal?.observe(viewLifecycleOwner) {
            getParentActivity()?.viewModel?.let { vm ->
                val vendor = vm.vendor
                Logs.i(LOG_TAG, "editMode.observe: mode = $it, vendor: $vendor" )
                // Full rebuild path. A vendor with an empty id is new and gets the "save vendor"
                // label. A saved vendor gets "save changes" in edit mode and has its photos
                // reloaded in view mode.
                if (vm.isNeedToUpdateAllForm()) {
                    onUpdateVendor()
                    if (vendor.id.isEmpty())
                        mFooter.binding?.btSave?.text = getString(R.string.save_vendor)
                    else {
                        if (vm.isEditMode()) {
                            mFooter.binding?.btSave?.text = getString(R.string.save_changes)
                        } else if (!vm.isEditMode()) {
                            loadPhotos()
                        }
                    }
                }
                else if (vm.isNeedToUpdateCoordinates() && vm.isEditMode()) {
                    updateCoordinates(onError = false, animated = true)
                    if (vm.isNeedToShowPopupMap())
                        showMapBottomDialog(false)
                }
                else if (vm.isNeedToUpdateCoordinatesOnError() && vm.isEditMode()) {
                    // Error path: the coordinates are redrawn without animation, and
                    // updateCoordinates shakes the block and shows the view model's error text.
                    updateCoordinates(onError = true, animated = false)
                }
                // Runs after whichever branch above was taken, so the footer distance is refreshed
                // on every signal while editing, not only when the view model flags it.
                if (vm.isNeedToUpdateDistance() || vm.isEditMode())
                    updateDistance()
            }
        }
        mFooter.binding?.clFooterDistance?.let {
            // Tapping the distance block either explains which position is missing or opens the
            // map with both markers.
            it.setOnClickListener { onFooterDistanceClick() }
            TooltipCompat.setTooltipText(it, it.context.getString(R.string.task_hint_distance_to_vendor))
        }

        // With photos disabled, no adapter is attached to rvPhotos. loadPhotos, resizeRvPhotos,
        // showAddPhotoDialog and the other photo helpers then return early at their adapter cast.
        if (!Tariff.current.useVendorsPhoto) {
            mBinding?.watch?.let {
                it.photosTitle.visibility = View.GONE
                it.rvPhotos.visibility = View.GONE
                it.btAddNewPhoto.visibility = View.GONE
            }
        }
        else {
            mBinding?.watch?.rvPhotos?.let {
                // Three columns. resizeRvPhotos reads this span count to work out how many rows
                // the list needs.
                it.layoutManager = GridLayoutManager(it.context, 3)
                it.adapter = VendorPhotosAdapter(
                    ::requestImageFromNet,
                    ::onPhotoClick,
                    ::onPhotoLongClick
                )
            }
            // Fires when a photo file has been downloaded. Events for another vendor, or without a
            // file name, are ignored. A match stores the file name on the adapter item and redraws
            // only that cell, so the thumbnail appears without reloading the list.
            NetVendorPhotoLoader.visorOnNetLoadedPhoto.subscribe(this) {
                val vendor = getParentActivity()?.viewModel?.vendor
                if (vendor != null && it != null && vendor.id == it.vendorId && it.fileName != null) {
                    val rvPhotos = mBinding?.watch?.rvPhotos
                    val adapter = rvPhotos?.adapter as VendorPhotosAdapter? ?: return@subscribe
                    val i = adapter.findItem { photo ->
                        photo.id == it.photoId
                    }
                    if (i != -1) {
                        adapter.getItem(i).fileName = it.fileName
                        adapter.notifyItemChanged(i)
                    }
                }
            }

            // The first load happens here, after the adapter is attached; before that, loadPhotos
            // would return at the adapter check.
            loadPhotos()
            mAddNewPhotoHelper.initResultLaunchers()

            // Photo id changes are passed to the adapter on the main thread, because the adapter's
            // views may only be touched there.
            VendorPhoto.visorOnNetChangedPhotoId.subscribe(this) {
                if (it == null) return@subscribe
                activity?.runOnUiThread {
                    (mBinding?.watch?.rvPhotos?.adapter as VendorPhotosAdapter?)?.onNetChangedPhotoId(it)
                }
            }
        }
        // Asked once when the view is ready. updateDistance asks again whenever the user's
        // position is still missing.
        getParentActivity()?.viewModel?.requestDistance()
    }
    /**
     * Handed to the photo adapter. It does nothing for a vendor without an id, because such a
     * vendor has no photos stored remotely.
     */
    internal fun requestImageFromNet(photoId: UUID) {
        val vendor = getParentActivity()?.viewModel?.vendor ?: return
        if (vendor.id.isNotEmpty)
            NetVendorPhotoLoader.load(vendor.id, photoId)
    }
    /**
     * Replaces the adapter's list with the database rows for this vendor. The old item count is
     * read before submitList so the height is recalculated only when the count changes. For
     * example, going from 2 to 3 photos resizes the list, while 3 to 3 does not.
     */
    private fun loadPhotos() {
        val rvPhotos = mBinding?.watch?.rvPhotos
        val adapter = rvPhotos?.adapter as VendorPhotosAdapter? ?: return
        val count = adapter.itemCount
        val vendor = getParentActivity()?.viewModel?.vendor ?: return
        val list: List<VendorPhoto> = VendorPhoto.dbGetList(vendor.id, vendor.distributorCode)
        Logs.d(LOG_TAG, "loadPhotos(): list.size = ${list.size}")
        adapter.submitList(list)
        if (count != list.size)
            resizeRvPhotos()
    }
    private fun rvPhotosScrollTo(photoId: UUID) {
        val rvPhotos = mBinding?.watch?.rvPhotos
        // Posted to the view's queue so the scroll runs after the list submitted by loadPhotos,
        // which is how onGetPhoto calls it.
        rvPhotos?.post {
            val adapter = rvPhotos.adapter as VendorPhotosAdapter? ?: return@post
            adapter.getPhotoPosition(photoId).isIndex {
                rvPhotos.smoothScrollToPosition(it)
            }
        }
    }
    /**
     * Sizes the list to its rows, up to the cap, and lets it scroll inside the page only when rows
     * are hidden. With rows = 6 it shows 4 rows with nested scrolling on. With rows = 2 it shows 2
     * rows with nested scrolling off. With no photos the height is 1 px, not 0. Width -1 matches
     * the parent.
     */
    private fun resizeRvPhotos() {
        val rvPhotos = mBinding?.watch?.rvPhotos
        // Posted so the row height and row count are read after the adapter has laid out the new
        // list.
        rvPhotos?.post {
            val adapter = rvPhotos.adapter as VendorPhotosAdapter? ?: return@post

            val rowHeight = adapter.getRowHeight()
            val rows = adapter.getRowsCount((rvPhotos.layoutManager as GridLayoutManager).spanCount)
            // at most 4 rows are shown, the rest is scrolled
            val visibleRows = rows.coerceAtMost(4)
            rvPhotos.isNestedScrollingEnabled = visibleRows != rows
            val h = (rowHeight * visibleRows).coerceAtLeast(1)
            rvPhotos.layoutParams = LinearLayout.LayoutParams(-1, h)
        }
    }
    internal fun onPhotoLongClick(photo: VendorPhoto) {
        showPhotoContextDialog(photo)
    }
    /**
     * Opens the full viewer only when the photo file is already on the device, so tapping a cell
     * still downloading does nothing.
     */
    internal fun onPhotoClick(photo: VendorPhoto) {
        if (photo.file().exists()) {
            mBinding?.watch?.root?.context?.let { cxt ->
                getParentActivity()?.viewModel?.vendor?.let {
                    PhotoViewActivity.open(cxt, it.id, it.distributorCode, photo.id)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Cleared before super so the observers and subscriptions above see a null binding once
        // the view is being torn down.
        mBinding = null
        super.onDestroyView()
    }

    /**
     * Builds the watch layout's info tiles in a fixed order: address, phone, comments. Null or
     * blank values are skipped. The container is cleared first, so repeated signals do not
     * duplicate tiles.
     */
    private fun setMainInfo(vendor: Vendor)
    {
        mBinding?.watch?.vendorInfoList?.removeAllViews()

        val tVendor: MutableList<VendorInfoUIModel> = mutableListOf()

        if (!vendor.address.isNullOrBlank())
        {
            tVendor.add(
                VendorInfoUIModel(icon = R.drawable.ic_location,
                    type = VendorInfoType.ADDRESS, title = vendor.address)
            )
        }

        vendor.phone?.let {
            if (it.isNotBlank()) {
                tVendor.add(VendorInfoUIModel(icon = R.drawable.ic_phone,
                    type = VendorInfoType.PHONE, title = it))
            }
        }
        vendor.comments?.let {
            if (it.isNotBlank()) {
                tVendor.add(VendorInfoUIModel(icon = R.drawable.ic_description,
                    type = VendorInfoType.COMMENTS, title = it))
            }
        }

        repeat(tVendor.size) {
            mBinding?.watch?.vendorInfoList?.addView(getInfoTileViewByUIModel(tVendor[it]).apply {
                // Only the first tile hides its divider. Without a phone, for example, the address
                // tile has no top line and the comments tile does.
                findViewById<View>(R.id.topLine)?.visibility = if (it == 0) View.GONE else View.VISIBLE
            })
        }
    }


    /**
     * The edit layout is used in edit mode and also for a vendor without an id, so a new vendor
     * always opens as a form. With no view model this returns false.
     */
    private fun isEditModeForm(): Boolean {
        val vm = getParentActivity()?.viewModel
        return vm != null && (vm.isEditMode() || vm.vendor.id.isEmpty())
    }

    // shows the classification values of the vendor
    private fun setClassificationInfo()
    {
        // Pairs the list container with its title for whichever layout is in use, so the filling
        // code below serves both.
        class Views(val llList: LinearLayout?, val tvTitle: TextView?)

        // Without a list the method returns before clearing, so whatever tiles were there stay.
        val list = getParentActivity()?.viewModel?.classificationsList ?: return
        val context = requireContext()
        val isEditModeForm = isEditModeForm()

        val views = if (isEditModeForm)
            Views(mBinding?.edit?.vendorClassificationList, mBinding?.edit?.tvClassificationTitle)
        else
            Views(mBinding?.watch?.vendorClassificationList, mBinding?.watch?.tvClassificationTitle)

        views.llList?.removeAllViews()

        // An empty list hides the section title after clearing the container, so no empty heading
        // remains.
        if (list.isEmpty()) {
            views.tvTitle?.visibility = View.GONE
            return
        }
        views.tvTitle?.visibility = View.VISIBLE

        for (item in list) {
            // The tile's title and icon come from the classification type; the item itself carries
            // the value shown and edited.
            val cItem = ClassificationItem(
                context.getString(item.type.titleRes),
                item.type.imageRes,
                item)
            views.llList?.addView(createClassificationItemView(context, this, cItem))
        }
    }

    private fun setContactsList(vendor: Vendor)
    {
        // Both the tiles and mContactsList are cleared before parsing, so stale positions never
        // outlive a rebuild.
        mBinding?.watch?.contacts?.removeAllViews()
        mContactsList.clear()

        // Null or empty contacts return here before the title is touched, so its visibility stays
        // whatever it was.
        if (vendor.contacts == null) return
        if (vendor.contacts!!.isEmpty()) return

        mBinding?.watch?.contactsTitle?.visibility = View.VISIBLE

        // Parsed as stored first, then retried after replaceEscapeQuotes. If both attempts fail,
        // listContacts is null and no contacts are shown.
        val listContacts = parseContactsJson(vendor.contacts!!)
            ?: parseContactsJson(vendor.contacts!!
                .replaceEscapeQuotes())

        listContacts?.forEach {
            // A missing id or name becomes an empty string. Phones are split on commas and
            // trimmed, so "111, 222" becomes ["111", "222"] and a missing phone becomes an empty
            // list.
            mContactsList.add(VendorInfoUIModel(id = it.id ?: "",
                type = VendorInfoType.CONTACT,
                title = it.name ?: "",
                subtitle = it.position,
                icon = R.drawable.ic_person_contact,
                phones = it.phone?.split(",")?.map { item -> item.trim() }
                    ?: listOf(),
                email = it.email))
        }

        repeat(mContactsList.size) {
            val infoTileViewByUIModel = getInfoTileViewByUIModel(mContactsList[it], it)
            infoTileViewByUIModel.findViewById<View>(R.id.topLine)?.visibility =
                if (it == 0) View.GONE else View.VISIBLE
            // Tiles are attached only while the watch layout is visible, but mContactsList is
            // filled either way so positions stay valid.
            if (mBinding?.watch?.root?.visibility == View.VISIBLE)
                mBinding?.watch?.contacts?.addView(infoTileViewByUIModel)
        }
    }
    /**
     * Inflates one info tile and wires its clicks by type. contactPosition stays -1 for
     * non-contact tiles, and showActionOnContactDialog rejects any position below 0.
     */
    private fun getInfoTileViewByUIModel(
        vendorInfoItem: VendorInfoUIModel, contactPosition: Int = -1): View
    {
        val mTileBinding = VendorCardInfoTileBinding.inflate(LayoutInflater.from(context))

        mTileBinding.vendor = vendorInfoItem

        for (i in vendorInfoItem.phones) {
            if (i.isNotBlank()) {
                // One clickable TextView, 40 dp tall, per non-blank phone. Its ripple background
                // comes from the theme's selectableItemBackground, and a tap dials that number.
                val tvPhone = TextView(
                    context, null, 0, R.style.TextAppearance_AppCompat_Medium
                ).apply {
                    layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        with(Draw) { 40f.dpToPx }
                    )
                    gravity = Gravity.FILL_VERTICAL
                    id = View.generateViewId()
                    text = i
                    isClickable = true
                    val typedValue = TypedValue()
                    this@VendorInfoFragment.context?.theme?.resolveAttribute(
                        R.attr.selectableItemBackground, typedValue, true)
                    background = ContextCompat.getDrawable(requireContext(), typedValue.resourceId)
                    setOnClickListener(onPhoneClickListenerContact)
                }
                mTileBinding.vendorInfoListTile.addView(tvPhone)
                mTileBinding.contactPhones.addView(tvPhone)
            }
        }
        // The email view gets a listener on every tile, whether or not the model has an email.
        mTileBinding.email.setOnClickListener(onEmailClickListener)

        // all items
        mTileBinding.vendorInfoListTile.setOnClickListener(
            when (vendorInfoItem.type) {
                VendorInfoType.ADDRESS -> onAddressClickListener
                VendorInfoType.PHONE -> onPhoneClickListener
                VendorInfoType.COMMENTS,
                VendorInfoType.UNKNOWN,
                VendorInfoType.CONTACT -> null
            })
        // Address and comments copy their title to the clipboard on long press and show a toast.
        // Contacts open the edit/delete sheet for their position. Phone tiles have no long-press
        // action.
        if (vendorInfoItem.type == VendorInfoType.COMMENTS ||
            vendorInfoItem.type == VendorInfoType.ADDRESS)
        {
            mTileBinding.vendorInfoListTile.setOnLongClickListener {
                val clipB = ClipData.newPlainText("label", vendorInfoItem.title)
                clipB?.let { clip ->
                    val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE)
                    (clipboard as ClipboardManager).setPrimaryClip(clip)
                }
                val copied = getString(R.string.copied)
                MainApplication.oneToast(copied)
                true
            }
        } else if (vendorInfoItem.type == VendorInfoType.CONTACT) {
            mTileBinding.vendorInfoListTile.setOnLongClickListener {
                showActionOnContactDialog(contactPosition)
                true
            }
        }
        return mTileBinding.root
    }
    /**
     * Dials the number shown in the tile's textValue child, trimmed. ACTION_DIAL only opens the
     * dialer, so no call permission is needed.
     */
    private val onPhoneClickListener: View.OnClickListener = View.OnClickListener {
        val phoneNumber: String = it.findViewById<TextView>(R.id.textValue).text.trim().toString()
        startActivity(Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$phoneNumber")
        })
    }
    /**
     * Unlike the tile listener, this reads the clicked TextView itself, because each contact phone
     * is its own view.
     */
    private val onPhoneClickListenerContact: View.OnClickListener = View.OnClickListener {
        val phoneNumber: String = (it as TextView).text.trim().toString()
        startActivity(Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$phoneNumber")
        })
    }

    /**
     * Builds a mailto-style URI from the trimmed text through toEmailUri and lets the system
     * choose the mail app.
     */
    private val onEmailClickListener: View.OnClickListener = View.OnClickListener {
        val email: String = (it as TextView).text.trim().toString()
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(email.toEmailUri())))
    }

    /**
     * Opens the map only when coordinates are set; otherwise a toast explains they are missing.
     */
    private val onAddressClickListener: View.OnClickListener = View.OnClickListener {
        val viewModel = getParentActivity()?.viewModel ?: return@OnClickListener

        if (viewModel.vendorLatLon.isNotEmpty())
            showMapBottomDialog(false)
        else
            MainApplication.oneToast(getString(R.string.vendor_coordinates_not_set))
    }

    /**
     * Chooses the layout first, because setClassificationInfo fills the same layout that
     * isEditModeForm picks here.
     */
    private fun onUpdateVendor()
    {
        val vm = getParentActivity()?.viewModel ?: return

        vm.also {
            if (isEditModeForm())
                showEditableInfoContainer()  // for editing
            else
                showInfoContainer()          // for viewing

            setMainInfo(it.vendor)           // fill displays
            setClassificationInfo()

            setContactsList(it.vendor)       // contacts
        }
    }

    private fun showInfoContainer()
    {
        mBinding?.watch?.root?.visibility = View.VISIBLE

        mBinding?.edit?.root?.visibility = View.GONE
    }

    /**
     * The colour comes from the theme attribute colorScheduleClosed, so it follows the current
     * theme.
     */
    private fun redCoordinatesText(text: String): SpannableString {
        return text.colored(requireContext().colorFromAttr(R.attr.colorScheduleClosed))
    }
    /**
     * Redraws the coordinates text, in red when empty. A fresh value is animated. onError shakes
     * the coordinates block and shows the view model's error text when it is non-blank. Otherwise
     * the error line is hidden.
     */
    private fun updateCoordinates(onError: Boolean, animated: Boolean)
    {
        val vm = getParentActivity()?.viewModel ?: return
        val latLon = vm.vendorLatLon
        if (animated)
            mBinding?.edit?.tvShowCoordinates?.setTextAnimation(
                when {
                    latLon.isEmpty() -> redCoordinatesText(latLon.toStringView())
                    else -> latLon.toStringView()
                }, completion = null)
        else
            mBinding?.edit?.tvShowCoordinates?.text = when {
                latLon.isEmpty() -> redCoordinatesText(latLon.toStringView())
                else -> latLon.toStringView()
            }
        mBinding?.edit?.tvErrorGetCoordinates?.apply {
            if (onError) {
                mBinding?.edit?.clCoordinates?.shakeAndScroll()
                // A null error string leaves the error line as it was; only a blank one hides it.
                vm.errorString()?.let { s ->
                    if (s.isNotBlank()) {
                        text = s
                        visibility = View.VISIBLE
                    }
                    else if (visibility != View.GONE)
                        visibility = View.GONE
                }
            }
            else if (visibility != View.GONE)
                visibility = View.GONE
        }
    }

    private fun showEditableInfoContainer()
    {
        mBinding?.edit?.root?.visibility = View.VISIBLE
        mBinding?.watch?.root?.visibility = View.GONE

        // From here on only the edit layout is touched, so a missing edit binding stops the setup
        // after the visibility switch.
        val mr = mBinding?.edit ?: return
        // The name and address hints get a star in the error colour to mark them as required.
        val red = ContextCompat.getColor(
            MainApplication.context, R.color.design_default_color_error)
        mr.tfAddress.hint =
            getString(R.string.address_hint).star(red)
        mr.tfName.hint =
            getString(R.string.name_hint).star(red)

        // Save is wired here because the footer belongs to the edit layout.
        mFooter.binding?.btSave?.setOnClickListener(onSaveVendorClickListener)
        mr.tvShowCoordinates.setStartDrawable(
            Draw.iconFromRes(mr.tvEditCoordinates.context, R.drawable.ic_location))
        updateCoordinates(onError = false, animated = false)
        // Empty coordinates open the chooser, subject to tariff rights; set coordinates open the
        // map.
        mr.tvShowCoordinates.setOnClickListener {
            getParentActivity()?.viewModel?.vendorLatLon?.let {
                if (it.isEmpty())
                    setCoordinatesIfAllowed(this)
                else
                    showMapBottomDialog(false)
            }
        }
        // on long click: copies to clipboard
        mr.tvShowCoordinates.setOnLongClickListener {
            val vm = getParentActivity()?.viewModel
            val latLon = vm?.vendorLatLon
            // The long press counts as handled whenever the view model exists, even with empty
            // coordinates where nothing is copied. It returns false only without a view model.
            if (latLon != null) {
                if (latLon.isNotEmpty()) {
                    val clipB = ClipData.newPlainText("label", latLon.toStringView())
                    clipB?.let { clip ->
                        val clipboard =
                            requireContext().getSystemService(Context.CLIPBOARD_SERVICE)
                        (clipboard as ClipboardManager).setPrimaryClip(clip)
                    }
                    val copied = requireContext().getString(R.string.copied)
                    MainApplication.oneToast(copied)
                }
                return@setOnLongClickListener true
            }
            false
        }
        mr.tvEditCoordinates.setEndDrawable(
            Draw.iconFromRes(mr.tvEditCoordinates.context, R.drawable.ic_edit))
        mr.tvEditCoordinates.setOnClickListener { setCoordinatesIfAllowed(this) }
        // Long press clears the coordinates when the tariff allows changing them. It hides the
        // error line, logs an analytics event and writes a log line. Without the right it shows a
        // toast. The press is always consumed.
        mr.tvEditCoordinates.setOnLongClickListener {
            if (Tariff.current.canChangeVendorCoordinates) {
                getParentActivity()?.viewModel?.setCoordinates(
                    LatLon.empty, EditableMainInfo(this@VendorInfoFragment), false)
                mr.tvErrorGetCoordinates.visibility = View.GONE
                getParentActivity()?.firebaseAnalytics()?.logEvent(
                    FirebaseAnalytics.Event.SELECT_ITEM) {
                    param(FirebaseAnalytics.Param.ITEM_ID, "tvEditCoordinates")
                    param(FirebaseAnalytics.Param.VALUE, "clear")
                }
                val vendor = getParentActivity()?.viewModel?.vendor
                vendor?.let {
                    Logs.ni(LOG_TAG,
                        "Clear coordinates. id = ${it.id}, name = ${it.name}")
                }
            }
            else {
                val s = requireContext().getString(R.string.warn_no_rights_to_edit_coordinates)
                MainApplication.oneToast(s)
            }
            true
        }
        // Tapping the error line copies its text, so the message can be pasted elsewhere.
        mr.tvErrorGetCoordinates.setOnClickListener {
            val clipB = ClipData.newPlainText(
                "label", (it as TextView).text)
            clipB?.let { clip ->
                val clipboard =
                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE)
                (clipboard as ClipboardManager).setPrimaryClip(clip)
            }
            val copied = getString(R.string.copied)
            MainApplication.oneToast(copied)
        }
        // fill forms
        getParentActivity()?.viewModel?.vendor.let {
            // Fields are filled only for a saved vendor. For a new vendor the fields keep what the
            // user has typed.
            if (it != null && it.id.isNotEmpty) {
                it.let { v ->
                    mr.tfName.editText?.setText(v.name)
                    mr.tfAddress.editText?.setText(v.address)
                    mr.tfDescription.editText?.setText(v.comments ?: "")
                    mr.tfPhone.editText?.setText(v.phone ?: "")
                }
            }
        }
    }

    /**
     * Shows a red waiting text and hides the error line, then runs the handler on the main thread
     * after one second. If the activity is gone by then, the handler is skipped.
     */
    private fun showWaitCoordinates(handler: () -> Unit) {
        mBinding?.edit?.let { edit ->
            edit.tvShowCoordinates.text =
                redCoordinatesText(requireContext().getString(R.string.waiting_for_coordinates))
            edit.tvErrorGetCoordinates.visibility = View.GONE
        }

        runDelayedInBackground(1000L) {
            activity?.runOnUiThread { handler() }
        }
    }
    /**
     * Bottom sheet offering four ways to set coordinates. It is not opened while another stored
     * bottom sheet is showing, and it is registered in the dialog helper after show().
     */
    private fun showBottomDialogSetCoordinates() {
        if (getParentActivity()?.mDialogHelper?.bottomDialog?.isShowing == true)
            return
        val dialogBinding = BottomDialogSetCoordinatesContextBinding.inflate(LayoutInflater.from(context))
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(dialogBinding.root)
        dialog.setOnShowListener { dialogInterface ->
            (dialogInterface as BottomSheetDialog)
                .rootLayout?.setBackgroundResource(R.drawable.shape_rounded_corners_top)
        }
        val colorTint = requireContext().colorFromRes(R.color.icons_default_color)

        // ~~~ SET COORDINATES FROM ADDRESS
        val address = mBinding?.edit?.tfAddress?.editText
            ?.text?.toString()?.trim() ?: ""
        val tvMenuCoordinatesByAddress = dialogBinding.tvMenuCoordinatesByAddress
        if (address.isNotBlank()) {
            tvMenuCoordinatesByAddress.setStartDrawableAndTint(
                R.drawable.ic_search_by_address, colorTint)
            tvMenuCoordinatesByAddress.text = tvMenuCoordinatesByAddress.context.getString(
                R.string.coordinates_by_address, address)
        }
        else {
            tvMenuCoordinatesByAddress.text = tvMenuCoordinatesByAddress.context.getString(
                R.string.coordinates_by_address, "?")
            tvMenuCoordinatesByAddress.setStartDrawableAndTint(
                R.drawable.ic_location_unknown, colorTint)
        }
        val capturedAddress = address
        tvMenuCoordinatesByAddress.setOnClickListener {
            // A blank or invalid address shows a toast and shakes the address field instead of
            // searching. The sheet is dismissed in every case.
            if (capturedAddress.isBlank()) {
                MainApplication.oneToast(getString(R.string.msg_fill_address))
                mBinding?.edit?.tfAddress?.shakeAndScroll()
            }
            else if (!Vendor.addressIsValid(capturedAddress)) {
                MainApplication.oneToast(getString(R.string.enter_valid_address))
                mBinding?.edit?.tfAddress?.shakeAndScroll()
            }
            else
                showWaitCoordinates(SetCoordinatesByAddress(this, capturedAddress))

            dialog.dismiss()
        }

        // ~~~ SET COORDINATES FROM MY CURRENT LOCATION
        val tvMenuCoordinatesByCurrentLocation = dialogBinding.tvMenuCoordinatesByCurrentLocation
        tvMenuCoordinatesByCurrentLocation.setStartDrawableAndTint(
            R.drawable.ic_my_location, colorTint)
        tvMenuCoordinatesByCurrentLocation.setOnClickListener {
            // Location lookup starts after the one-second waiting text from showWaitCoordinates.
            showWaitCoordinates(SetCoordinatesFromLocation(this))

            dialog.dismiss()
        }

        // ~~~ SET COORDINATES FROM MAP
        val tvMenuCoordinatesSelectOnMap = dialogBinding.tvMenuCoordinatesSelectOnMap
        tvMenuCoordinatesSelectOnMap.setStartDrawableAndTint(
            R.drawable.ic_location_current, colorTint)
        tvMenuCoordinatesSelectOnMap.setOnClickListener {
            getParentActivity()?.viewModel?.let { vm ->
                val mainInfo = getVendorMainInfo()
                // The map screen gets the form's current name and address, the known coordinates,
                // the vendor's area radius and the user's position. Its result comes back through
                // the activity's launcher.
                val intent =
                    SelectOnMapActivity.newIntent(
                        it.context,
                        mainInfo?.name ?: "",
                        mainInfo?.address ?: "",
                        vm.vendorLatLon,
                        Vendor.dbGetAreaRadius(vm.vendor.id),
                        vm.userLatLon
                    )
                getParentActivity()?.mResultOnSelectOnMapActivity?.launch(intent)
                dialog.dismiss()
            }
        }
        // ~~~ SET COORDINATES FROM CLIPBOARD
        val tvMenuCoordinatesFromClipboard = dialogBinding.tvMenuCoordinatesFromClipboard
        val clipboard = tvMenuCoordinatesFromClipboard.context.getFromClipBoard()
        // This option is hidden unless the clipboard text parses as coordinates; the label then
        // shows the raw clipboard text.
        val coordinate = clipboard?.getCoordinates()
        if (coordinate == null)
            tvMenuCoordinatesFromClipboard.visibility = View.GONE
        else {
            tvMenuCoordinatesFromClipboard.setStartDrawableAndTint(
                R.drawable.ic_paste, colorTint)
            tvMenuCoordinatesFromClipboard.text = tvMenuCoordinatesFromClipboard.context.getString(
                R.string.coordinates_paste_from_clipboard, clipboard)
            val capturedCoordinate = coordinate
            tvMenuCoordinatesFromClipboard.setOnClickListener {
                getParentActivity()?.viewModel?.setCoordinates(
                    capturedCoordinate, CoordinatesInfoProvider(this), true)
                dialog.dismiss()
            }
        }
        dialog.show()
        getParentActivity()?.mDialogHelper?.bottomDialog = dialog
    }

    /**
     * Handles the map screen's result. Only the OK code is used. The values are null only when the
     * intent or its extras are missing, because Bundle.getDouble returns 0.0 for an absent key.
     */
    fun onSelectOnMapActivityResult(result: ActivityResult) {
        if (result.resultCode == SelectOnMapActivity.RESULT_CODE_OK) {
            val latitude = result.data?.extras?.getDouble("object_lat")
            val longitude = result.data?.extras?.getDouble("object_lon")
            if (latitude == null || longitude == null) return
            val latLon = LatLon.round6(latitude, longitude)
            getParentActivity()?.viewModel?.setCoordinates(
                latLon, SelectOnMapInfoProvider(this), false)
        }
    }

    /**
     * Collects what a save needs. In edit mode it reads the form: name and address lose trailing
     * spaces only, while phone and description are fully trimmed and become null when empty;
     * classification ids come from the view model. Outside edit mode the stored vendor's values
     * are used. Returns null without a view model.
     */
    internal fun getVendorMainInfo(): Vendor.MainInfo? {
        var mainInfo: Vendor.MainInfo? = null
        getParentActivity()?.viewModel?.let {
            with (it) {
                if (isEditMode()) {
                    val desc =
                        mBinding?.edit?.tfDescription?.editText?.text.toString()
                    val phone =
                        mBinding?.edit?.tfPhone?.editText?.text.toString()
                    val name = mBinding?.edit?.tfName?.editText?.text?.toString()
                        ?.trimEnd() ?: ""
                    val address = mBinding?.edit?.tfAddress?.editText?.text?.toString()
                        ?.trimEnd() ?: ""

                    mainInfo = Vendor.MainInfo(
                        name,
                        address,
                        phone.trim().ifEmpty { null },
                        desc.trim().ifEmpty { null },
                        classifierGetValueId(ClassificationType.CATEGORY),
                        classifierGetValueId(ClassificationType.FORMAT),
                        classifierGetValueId(ClassificationType.STATE)
                    )
                } else {
                    mainInfo = Vendor.MainInfo(
                        vendor.name, vendor.address, vendor.phone,
                        vendor.comments, vendor.enCategory, vendor.enFormat, vendor.enState
                    )
                }
            }
        }
        return mainInfo
    }
    /**
     * Refused while the connection is blocked. position indexes mContactsList, which the view
     * model also receives.
     */
    internal fun deleteContact(position: Int) {
        if (Net.isConnectionBlocked()) {
            MainApplication.oneToast(getString(R.string.toast_connection_blocked))
            return
        }
        getVendorMainInfo().let { mainInfo ->
            if (mainInfo == null)
                Logs.e(LOG_TAG, "deleteContact($position): mainInfo is null!")
            else
                getParentActivity()?.viewModel?.deleteContact(mainInfo, position)
        }
    }
    /**
     * Handles a photo from AddNewPhotoHelper. It needs a saved vendor. It stores the file, reloads
     * the list, and makes the only photo the default. It then scrolls to the new photo and starts
     * a server sync. isNewPhoto and objectId only appear in the log.
     */
    internal fun onGetPhoto(fileFullName: String, isNewPhoto: Boolean, objectId: UUID?) {
        getParentActivity()?.viewModel?.vendor?.run {
            if (id.isEmpty()) {
                Logs.e(LOG_TAG, "onGetPhoto(): empty vendorId!!! name: $name, address: $address, isNewPhoto: $isNewPhoto, objectId: $objectId")
                return
            }
            val photoId = Vendor.saveNewPhoto(id, fileFullName)

            loadPhotos()

            val rvPhotos = mBinding?.watch?.rvPhotos
            val adapter = rvPhotos?.adapter as VendorPhotosAdapter?
            if (adapter?.itemCount == 1)
                setOrResetDefaultPhoto(photoId)
            rvPhotosScrollTo(photoId)
            Net.sendVendorsAndTasksToServer()
        }
    }
    companion object {
        private const val LOG_TAG = "VendorCardFragment"

        /**
         * Builds one classification tile. An icon of 0 means no icon. In the edit form a tap opens
         * the value list, stored as the activity's dialog, and a long press offers to clear the
         * value. In view mode the tile is inert.
         */
        private fun createClassificationItemView(
            context: Context, that: VendorInfoFragment, item: ClassificationItem
        ) : View
        {
            val tileBinding = VendorCardClassificationTileBinding.inflate(LayoutInflater.from(context))
            tileBinding.titleValue.text = item.title
            tileBinding.textValue.text = item.value.valueStr
            if (item.icon != 0) {
                tileBinding.icon.setImageDrawable(context.drawableFromRes(item.icon))
            }
            if (that.isEditModeForm()) {
                tileBinding.vendorClassificationTile.apply {
                    isClickable = true
                    isFocusable = true
                    setOnClickListener {
                        that.getParentActivity()?.mDialogHelper?.dialog =
                            item.value.type.selectFromList(context, item.value.valueId,
                                ClassificationValueSelected(item, tileBinding))
                    }
                    setOnLongClickListener {
                        that.showClassifierContextDialog(ClassificationValueReset(item, tileBinding))
                        true
                    }
                }
            }
            return tileBinding.root
        }
        /**
         * Refreshes the value text after the item's value has been changed elsewhere.
         */
        internal fun updateNewValueFromItem(tileBinding: VendorCardClassificationTileBinding, item: ClassificationItem) {
            tileBinding.textValue.text = item.value.valueStr
        }
        /**
         * Any parse exception is logged together with the input and turned into null, so
         * setContactsList can retry or show nothing.
         */
        private fun parseContactsJson(s: String): List<Vendor.Contact>? = try {
            Gson().fromJson(s, object: TypeToken<List<Vendor.Contact>>() {}.type)
        } catch (e: Exception) {
            Logs.e(LOG_TAG, "Error parse string! Exception: $e")
            Logs.e(LOG_TAG, "Error parse string: $s")
            null
        }
        /**
         * Allowed when the tariff can change coordinates, or when it can set them for the first
         * time and they are still empty. For example, with change=false and init=true, existing
         * coordinates are refused. A missing view model also counts as "not empty" and is refused.
         */
        private fun setCoordinatesIfAllowed(that: VendorInfoFragment) {
            val tariff = Tariff.current
            if (!tariff.canChangeVendorCoordinates &&
                (!tariff.canInitVendorCoordinates || that.getParentActivity()?.viewModel?.vendorLatLon?.isEmpty() != true)) {
                val s = that.requireContext().getString(R.string.warn_no_rights_to_edit_coordinates)
                MainApplication.oneToast(s)
                return
            }
            that.showBottomDialogSetCoordinates()
        }
        /**
         * Saves the contact dialog. A name or a position is required; this check is on the
         * untrimmed text, while the per-field checks below trim. Blank fields become null. A new
         * contact gets a random UUID, and an edit keeps the id of mContactsList[integer]. The
         * dialog stays open when the main info is missing.
         */
        private fun saveContact(
            fio: TextInputLayout?,
            position: TextInputLayout?,
            email: TextInputLayout?,
            phone: TextInputLayout?,
            integer: Int?,
            that: VendorInfoFragment,
            dialog: BottomSheetDialog)
        {
            val fioString = fio?.editText?.text.toString()
            val positionString = position?.editText?.text.toString()
            val emailString = email?.editText?.text.toString()
            val phoneString = phone?.editText?.text.toString()

            if (fioString.isNotEmpty() || positionString.isNotEmpty()) {
                val contact = Vendor.Contact(
                    id = if (integer == null) UUID.randomUUID().toString() else that.mContactsList[integer].id,
                    name = if (fioString.trim().isEmpty()) null else fioString,
                    phone = if (phoneString.trim().isEmpty()) null else phoneString,
                    position = if (positionString.trim().isEmpty()) null else positionString,
                    email = if (emailString.trim().isEmpty()) null else emailString)

                val mainInfo = that.getVendorMainInfo()
                if (mainInfo == null)
                    Logs.e(LOG_TAG, "showAddOrEditContactDialog: mainInfo is null!")
                else {
                    that.getParentActivity()?.viewModel?.addOrEditContact(mainInfo, contact, integer)
                    dialog.dismiss()
                }
            }
            else
                MainApplication.oneToast(that.getString(R.string.fill_fio_position))
        }
    }
    /**
     * One-option sheet whose only action runs the handler, for example clearing a classification
     * value. It is not stored in the dialog helper, so the open-sheet guards elsewhere do not see
     * it.
     */
    private fun showClassifierContextDialog(handler: () -> Unit) {
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(R.layout.bottom_dialog_classifier_context)
        val colorTint = requireContext().colorFromRes(R.color.icons_default_color)
        dialog.findViewById<TextView>(R.id.tvMenuClearValue)?.apply {
            setStartDrawableAndTint(R.drawable.ic_cancel, colorTint)
            setOnClickListener {
                handler()
                dialog.dismiss()
            }
        }
        dialog.show()
    }
    /**
     * Toggles the default photo. If the chosen photo is already main it is reset. Otherwise it
     * becomes main and the old main loses the flag. For example, with A main and B chosen, i1 = 1
     * and i2 = 0: B is set, and both cells are redrawn. Choosing A again gives i1 == i2 and resets
     * it.
     */
    private fun setOrResetDefaultPhoto(photoId: UUID) {
        getParentActivity()?.viewModel?.vendor?.run {
            val rvPhotos = mBinding?.watch?.rvPhotos
            val adapter = rvPhotos?.adapter as VendorPhotosAdapter? ?: return

            val i1 = adapter.findItem { it.id == photoId }
            val i2 = adapter.findItem { it.isMain }
            if (i1 == i2) {
                Vendor.dbResetDefaultPhoto(id, distributorCode)
                adapter.getItem(i1).isMain = false
                adapter.notifyItemChanged(i1)
            }
            else {
                Vendor.dbSetDefaultPhoto(id, distributorCode, photoId)
                if (i1 != -1) {
                    adapter.getItem(i1).isMain = true
                    adapter.notifyItemChanged(i1)
                }
                if (i2 != -1) {
                    adapter.getItem(i2).isMain = false
                    adapter.notifyItemChanged(i2)
                }
            }
        }
    }
    /**
     * Photo actions: toggle default, or delete after a confirmation showing the image. Refused
     * while the connection is blocked or another stored bottom sheet is showing.
     */
    private fun showPhotoContextDialog(photo: VendorPhoto) {
        if (Net.isConnectionBlocked()) {
            MainApplication.oneToast(getString(R.string.toast_connection_blocked))
        }
        else {
            if (getParentActivity()?.mDialogHelper?.bottomDialog?.isShowing == true)
                return
            val dialog = BottomSheetDialog(requireContext())
            dialog.setContentView(R.layout.bottom_dialog_photo_context)
            dialog.setOnShowListener { dialogInterface ->
                (dialogInterface as BottomSheetDialog).rootLayout
                    ?.setBackgroundResource(R.drawable.shape_rounded_corners_top)
            }
            val colorTint = requireContext().colorFromRes(R.color.icons_default_color)

            dialog.findViewById<TextView>(R.id.tvMenuPhotoDefault)?.apply {
                // The label and icon reflect the current state, so the same item reads "make
                // default" or "cancel default".
                if (!photo.isMain) {
                    setStartDrawableAndTint(R.drawable.ic_check_circle, colorTint)
                    text = context.getString(R.string.photo_make_default)
                } else {
                    text = context.getString(R.string.photo_cancel_default)
                    setStartDrawableAndTint(R.drawable.ic_cancel, colorTint)
                }
                setOnClickListener {
                    setOrResetDefaultPhoto(photo.id)
                    dialog.dismiss()
                }
            }
            dialog.findViewById<TextView>(R.id.tvMenuPhotoDelete)?.apply {
                setStartDrawableAndTint(R.drawable.ic_delete, colorTint)
                setOnClickListener {
                    val file = FileUtils.getFile(6, photo.fileName, false)
                    getParentActivity()?.viewModel?.vendor?.let { vendor ->
                        getParentActivity()?.mDialogHelper?.dialog =
                            Dialog.onYesNoWithImage(
                                getString(R.string.dialog_message_delete_photo), file, this@apply.context
                            ) {
                                // The database row and the local file are both removed. loadPhotos
                                // then resubmits the list and resizes it when the count changed.
                                VendorPhoto.dbDelete(vendor.id, 0, photo.id)
                                file?.delete()
                                loadPhotos()
                            }
                        dialog.dismiss()
                    }
                }
            }
            dialog.show()
            getParentActivity()?.mDialogHelper?.bottomDialog = dialog
        }
    }
    private fun showActionOnContactDialog(contactPosition: Int) {
        // Rejects -1 from non-contact tiles and any stale index after the list was rebuilt.
        if (contactPosition < 0 || contactPosition >= mContactsList.size) return
        if (getParentActivity()?.mDialogHelper?.bottomDialog?.isShowing == true)
            return
        if (Net.isConnectionBlocked()) {
            MainApplication.oneToast(getString(R.string.toast_connection_blocked))
        }
        else {
            val dialog = BottomSheetDialog(requireContext())
            dialog.setContentView(R.layout.bottom_dialog_action_on_contact)
            dialog.setOnShowListener { dialogInterface ->
                (dialogInterface as BottomSheetDialog).rootLayout
                    ?.setBackgroundResource(R.drawable.shape_rounded_corners_top)
            }
            dialog.findViewById<TextView>(R.id.tvTitle)?.apply {
                text = mContactsList[contactPosition].title
            }
            dialog.findViewById<TextView>(R.id.tvSubTitle)?.apply {
                if (mContactsList[contactPosition].subtitle.isNullOrBlank())
                    visibility = View.GONE
                else
                    text = mContactsList[contactPosition].subtitle
            }
            val colorTint = requireContext().colorFromRes(R.color.icons_default_color)

            dialog.findViewById<TextView>(R.id.tvMenuEditContact)?.apply {
                setStartDrawableAndTint(R.drawable.ic_edit, colorTint)
                setOnClickListener {
                    // This sheet is dismissed before the editor opens, and the editor checks the
                    // stored bottom sheet before showing.
                    dialog.dismiss()
                    showAddOrEditContactDialog(contactPosition)
                }
            }
            dialog.findViewById<TextView>(R.id.tvMenuDeleteContact)?.apply {
                setStartDrawableAndTint(R.drawable.ic_delete, colorTint)
                setOnClickListener {
                    dialog.dismiss()
                    getParentActivity()?.mDialogHelper?.dialog = Dialog.onYesNo(
                        getString(R.string.msg_title_delete_contact),
                        getString(R.string.msg_delete_contact, mContactsList[contactPosition].title),
                        this@apply.context
                    ) {
                        // The position is captured when the sheet opens and passed on after the
                        // user confirms.
                        deleteContact(contactPosition)
                    }
                }
            }
            getParentActivity()?.mDialogHelper?.bottomDialog = dialog
            dialog.show()
        }
    }
    private fun showAddPhotoDialog() {
        val rvPhotos = mBinding?.watch?.rvPhotos
        val adapter = rvPhotos?.adapter as VendorPhotosAdapter? ?: return
        // The cap of six is counted from the adapter. Without an adapter, when the tariff disables
        // photos, nothing happens.
        if (adapter.itemCount >= 6)
            MainApplication.oneToast(getString(R.string.msg_photo_limit_exceeded))
        else
            mAddNewPhotoHelper.start(null)
    }
    /**
     * A null position adds a new contact; otherwise the fields are prefilled from mContactsList at
     * that position. Refused while another stored bottom sheet is showing or the connection is
     * blocked.
     */
    private fun showAddOrEditContactDialog(contactPosition: Int? = null) {
        if (getParentActivity()?.mDialogHelper?.bottomDialog?.isShowing == true)
            return
        if (Net.isConnectionBlocked()) {
            MainApplication.oneToast(getString(R.string.toast_connection_blocked))
            return
        }
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(R.layout.bottom_dialog_contact)
        dialog.setOnShowListener { dialogInterface ->
            (dialogInterface as BottomSheetDialog).rootLayout?.setBackgroundResource(R.drawable.shape_rounded_corners_top)
        }
        val title: TextView? = dialog.findViewById(R.id.textValue)
        val fio: TextInputLayout? = dialog.findViewById(R.id.tf_fio)
        val position: TextInputLayout? = dialog.findViewById(R.id.tf_position)
        val email: TextInputLayout? = dialog.findViewById(R.id.tf_email)
        val phone: TextInputLayout? = dialog.findViewById(R.id.tf_phone)
        val cancel: Button? = dialog.findViewById(R.id.bt_cancel_contact)
        val add: Button? = dialog.findViewById(R.id.bt_save_contact)
        if (contactPosition == null)
            title?.text = getString(R.string.title_adding_new_contact)
        else {
            mContactsList[contactPosition].let {
                title?.text = getString(R.string.title_edit_contact)

                fio?.editText?.setText(it.title)
                if (it.subtitle != null)
                    position?.editText?.setText(it.subtitle)
                if (it.email != null)
                    email?.editText?.setText(it.email)
                // Phones are joined with ", ". saveContact stores that as one string and
                // setContactsList splits it on commas again, so the list survives a round trip.
                phone?.editText?.setText(it.phones.joinToString())
            }
        }
        cancel?.setOnClickListener { dialog.dismiss() }
        add?.setOnClickListener {
            saveContact(fio, position, email, phone, contactPosition, this, dialog)
        }

        getParentActivity()?.mDialogHelper?.bottomDialog = dialog
        dialog.show()
    }

    /**
     * Returns the distance in whole metres and whether it is within the vendor's area radius. For
     * example, 120.7 m with a radius of 150 gives (120, true). Without a user position the
     * distance is 0 and counts as inside. Without a view model the result is (0, false).
     */
    private fun getDistance(): Pair<Int, Boolean> {
        getParentActivity()?.viewModel?.let {
            val userLatLon = it.userLatLon
            val distance = if (userLatLon != null) it.vendorLatLon.distanceTo(userLatLon) else 0.0
            val distanceMax = Vendor.dbGetAreaRadius(it.vendor.id)
            return Pair(distance.toInt(), (distance <= distanceMax))
        }
        return Pair(0, false)
    }
    /**
     * Three cases: vendor coordinates missing, user position missing (which also asks the view
     * model for it), or both known. The bullet colour shows whether the user is within the
     * vendor's area.
     */
    private fun updateDistance() =
        getParentActivity()?.viewModel?.let { vm ->
            if (vm.vendorLatLon.isNullOrEmpty()) {
                mFooter.binding?.tvDistance?.text = getString(R.string.distance_unknown)
                    .bulletedText(WorkSchedule.UI.colorWorkState(rootView.context, false))
            } else if (vm.userLatLon.isNullOrEmpty()) {
                vm.requestDistance()
                mFooter.binding?.tvDistance?.text = getString(R.string.distance_unknown)
                    .bulletedText(WorkSchedule.UI.colorWorkState(rootView.context, false))
            } else {
                val (distance, open) = getDistance()
                mFooter.binding?.tvDistance?.text =
                    distance.distanceMetersToString.bulletedText(
                        WorkSchedule.UI.colorWorkState(rootView.context, open))
            }
        }

    /**
     * When a position is missing, a dialog names which one. In every other case the map opens with
     * both the vendor and the user.
     */
    private fun onFooterDistanceClick() = getParentActivity()?.viewModel?.let { vm ->
        val message = when {
            vm.vendorLatLon.isNullOrEmpty() && vm.userLatLon.isNullOrEmpty() ->
                getString(R.string.task_msg_distance_no_all_coordinates)
            vm.vendorLatLon.isValid() && vm.userLatLon.isNullOrEmpty() ->
                getString(R.string.task_msg_distance_no_event_coordinates)
            vm.vendorLatLon.isNullOrEmpty() && vm.userLatLon.isValid() ->
                getString(R.string.task_msg_distance_no_vendor_coordinates)
            else -> ""
        }
        if (message.isNotEmpty()) {
            getParentActivity()?.let {
                it.mDialogHelper?.dialog = Dialog.ok(it, message)
            }
        } else {
            showMapBottomDialog(true)
        }
    }

    /**
     * The vendor marker is titled with the stored name, trimmed, or a generic label. When withUser
     * is set but the user position is unknown, no dialog is shown at all.
     */
    private fun showMapBottomDialog(withUser: Boolean) {
        val parentActivity = getParentActivity() ?: return
        getParentActivity()?.viewModel?.let { vm ->
            val vendor = Vendor.dbGet(vm.vendor.id)
            val marker = MapDialog.RMarker(
                vm.vendorLatLon,
                vendor?.name?.trim() ?: getString(R.string.vendor)
            )
            val marker2 = if (!withUser) null else {
                val user = vm.userLatLon ?: return
                MapDialog.RMarker(
                    user,
                    getString(R.string.you),
                    MapDialog.RMarker.Type.User)
            }
            val dialog = MapDialog().showVendor(parentActivity, marker, marker2)
            getParentActivity()?.mDialogHelper?.bottomDialog = dialog
        }
    }
    /**
     * Validates before saving. Name and address both filled, or not in edit mode: save. Name only:
     * try to take an address from the name and ask before using it. Otherwise the name field is
     * shaken and nothing is saved.
     */
    private val onSaveVendorClickListener: View.OnClickListener = View.OnClickListener {
        val mainInfo = getVendorMainInfo() ?: run {
            Logs.e(LOG_TAG, "onSaveVendorClickListener: mainInfo is null!")
            return@OnClickListener
        }
        mainInfo.run {
            when {
                isFilledNameAndAddress() -> {/** good*/ }
                getParentActivity()?.viewModel?.isEditMode() == false -> {/** good*/ }
                isFilledName() && !isFilledAddress() -> {
                    val address = extractAddressFromName()
                    if (address == null) {
                        // No address could be taken from the name, so the user is pointed to the
                        // address field.
                        mBinding?.edit?.tfAddress?.shakeAndScroll()
                        return@OnClickListener
                    }
                    else {
                        getParentActivity()?.mDialogHelper?.dialog =
                            Dialog.onYesNoResult(getString(R.string.address),
                                getString(R.string.msg_ask_set_address, address),
                                it.context, SaveVendorResultHandler(this@VendorInfoFragment, address))
                        // Nothing is saved here: accepting the dialog copies the address into the
                        // field and saves, declining highlights the address field.
                        return@OnClickListener
                    }
                }
                else -> {
                    mBinding?.edit?.tfName?.shakeAndScroll()
                    return@OnClickListener
                }
            }
            // Reached only through the two "good" branches; every other branch has returned above.
            getParentActivity()?.viewModel?.saveVendor(this)
        }
    }
}
