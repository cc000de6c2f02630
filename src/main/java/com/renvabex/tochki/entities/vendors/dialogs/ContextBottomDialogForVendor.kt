/*
 * Builds and shows a bottom sheet of actions for one vendor: its name and address, a photo or
 * add-photo control, and menu items to open the vendor, show it on a map, start navigation and
 * browse its photos. show() first fills the views from locally stored vendor and photo records
 * through updateDialog. It shows the sheet only when that call succeeds. It then asks the server
 * for vendor details and runs updateDialog again on the same sheet once they arrive. Every
 * clickable item closes the sheet after handing off to an activity, another dialog or a handler
 * supplied by the caller.
 */
package com.renvabex.tochki.entities.vendors.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.databinding.BottomDialogTodoItemContextBinding
import com.renvabex.tochki.entities.routes.todoList.MapEventsDialog
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.photos.NetVendorPhotoLoader
import com.renvabex.tochki.entities.vendors.photos.PhotoViewActivity
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.dismissDelayed
import com.renvabex.tochki.util.extGetActivity
import com.renvabex.tochki.util.fr6
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.getDimensionInPx
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.setRoundRect
import com.renvabex.tochki.util.setStartDrawableAndTint
import com.renvabex.tochki.util.setTooltipTextCompat
import com.renvabex.tochki.util.tryToStart
import java.util.UUID

/**
 * makeNewPhotoHandler is called only from the add-photo control, and when it is null that click
 * just closes the sheet. openTaskHandler is never called here; it is only passed on to
 * MapEventsDialog.
 */
class ContextBottomDialogForVendor(private val context: Context,
                                   private val vendorId: UUID,
                                   private val routeId: UUID,
                                   private val forEventsTime : TimeX?,
                                   private val dialogHelper: DialogHelper,
                                   private val openTaskHandler: ((taskId: UUID, forEventsTime: TimeX?) -> Unit)?,
                                    private val makeNewPhotoHandler: ((vendorId: UUID) -> Unit)?,
) {
    companion object {
        const val LOG_TAG : String = "TaskItemDialogs"
    }

    /**
     * Inflated once per instance and reused by both updateDialog passes, so the second pass
     * rewrites the same views and replaces their click listeners.
     */
    private val binding : BottomDialogTodoItemContextBinding = BottomDialogTodoItemContextBinding.inflate(LayoutInflater.from(context))

    fun show() {
        val dialog = BottomSheetDialog(context)
        val view : View  = binding.root
        dialog.setContentView(view)

        // Runs when the sheet appears and gives its root layout a background with rounded top
        // corners.
        dialog.setOnShowListener { dialogInterface ->
            val bsDialog : BottomSheetDialog = dialogInterface as BottomSheetDialog
            val rootLayout: View? = bsDialog.rootLayout
            rootLayout?.setBackgroundResource(R.drawable.shape_rounded_corners_top)
        }

        // When the vendor is missing, or there is nothing to show, the sheet is never displayed
        // and the server is not queried.
        if (updateDialog(dialog)) {
            dialog.show()
            // The helper keeps the sheet that is currently open; the map action later replaces it
            // with the events dialog.
            dialogHelper.bottomDialog = dialog

            //Дополнительные данные можно получить только с сервера - запрашиваем
            Net.getVendor(vendorId) { detailed: RestControl.VendorDetailed?, error: String? ->
                if (error == null && detailed != null) {
                    // The result is ignored here, so a false return at this point only shows its
                    // toast and leaves the already visible sheet open.
                    updateDialog(dialog)
                }
            }
        } //if
    }

    /**
     * Returns false when the vendor record is absent. It also returns false when the vendor has no
     * location, has no photos and the current tariff does not allow adding photos; in that case a
     * toast explains why.
     */
    private fun updateDialog(dialog: BottomSheetDialog) : Boolean {
        val vendor : Vendor = Vendor.dbGet(vendorId) ?: return false

        // Blank address and lat 55.7, lon 0.0 gives true. Any non-blank address gives false,
        // whatever the coordinates.
        val noLocation : Boolean = vendor.address.isBlank() && (vendor.lat==0.0 || vendor.lon==0.0)

        val photos = VendorPhoto.dbGetListOnTariff(vendorId)
        if ((noLocation) && photos.isEmpty() && !Tariff.current.canAddPhotos) {
            val msg = context.getString(R.string.warn_empty_coordinates_and_no_photos)
            MainApplication.oneToast(msg, true)
            return false
        }

        binding.tvTitle.text = vendor.name
        binding.tvSubTitle.text = vendor.address.ifEmpty { context.getString(R.string.without_address) }


        // The photo area has three states: no photos with adding allowed shows the add control, no
        // photos without permission hides everything, and any photos shows the default one.
        if (photos.isEmpty()) {
            binding.ivPhoto.visibility = GONE

            if (Tariff.current.canAddPhotos) {

                binding.ivAddPhoto.visibility = VISIBLE
                binding.vAddPhotoForeground.visibility = VISIBLE

                binding.vAddPhotoForeground.setTooltipTextCompat(context.getString(R.string.hint_vendor_event_add_new_photo))
                binding.vAddPhotoForeground.setOnClickListener {
                    // The sheet is dismissed before the handler runs, so the handler starts with
                    // this sheet already closing.
                    dialog.dismissDelayed()
                    makeNewPhotoHandler?.invoke(vendorId)
                }

            } else {
                binding.ivAddPhoto.visibility = GONE
                binding.vAddPhotoForeground.visibility = GONE
            }

        } else {
            binding.ivAddPhoto.visibility = GONE
            binding.vAddPhotoForeground.visibility = GONE

            with(binding.ivPhoto) {
                visibility = VISIBLE

                setRoundRect {
                    1 to context.resources.getDimensionInPx(R.dimen.dimenBottomSheetDialogCornerRadius)
                }

                val photoDefault = VendorPhoto.getDefault(photos)
                photoDefault?.also {
                    // A photo that is not ready starts a network load, while Glide is pointed at
                    // its file right away; the subscription below redraws it once the load
                    // finishes.
                    if (it.isNotReady) NetVendorPhotoLoader.load(vendorId, photoDefault.id)
                    val file = it.file()
                    Draw.setImageWithGlide(this, file, centerCrop = true)
                }

            }

            //Задаем обработчик открывашки вьюшки с фоткой
            with(binding.vPhotoForeground) {
                setRoundRect {
                    1 to context.resources.getDimensionInPx(R.dimen.dimenBottomSheetDialogCornerRadius)
                }

                setOnClickListener {
                    Logs.i("vPhotoForeground", "Click!")
                    // The lambda parameter is a VendorPhoto, and only its id is passed on, with
                    // index 0.
                    VendorPhoto.getDefault(photos)?.also { photoId ->
                        PhotoViewActivity.open(context, vendorId, 0, photoId.id, true)
                    }
                    dialog.dismiss()
                }
            }

            //Подписываемся на загрузку данных
            val activity: Activity? = context.extGetActivity()

            if (activity != null) {
                // Loads for other vendors, loads without a file name, and loads of photos other
                // than the default one from this pass's list are all ignored.
                NetVendorPhotoLoader.visorOnNetLoadedPhoto.subscribe(activity) { props: NetVendorPhotoLoader.PhotoProps? ->
                    if (props != null) {
                        if (vendorId == props.vendorId && props.fileName != null) {
                            VendorPhoto.getDefault(photos)?.also { photo ->
                                if (props.photoId == photo.id) {
                                    Draw.setImageWithGlide(binding.ivPhoto, VendorPhoto.getFile(props.fileName))
                                }
                            }
                        } //if
                    }
                } //visor
            } //if
        } //if





        with(binding.vVendorForeground) {
            setRoundRect {
                3 to context.resources.getDimensionInPx(R.dimen.dimenBottomSheetDialogCornerRadius)
            }

            setOnClickListener {
                // The context comes from the clicked view's root rather than the constructor
                // argument.
                Vendor.open(this.rootView.context, vendorId, false)
                dialog.dismiss()
            }
        }


        // One tint colour is shared by every menu item icon.
        val color: Int = context.colorFromRes(R.color.icons_default_color)

        with(binding.tvMenuShowOnMap) {
            if (noLocation) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                setStartDrawableAndTint(R.drawable.ic_location, color)

                setOnClickListener {
                    val dialogEvents = MapEventsDialog()
                    // The new events dialog is opened from the view's root context and takes this
                    // sheet's place in the helper.
                    dialogHelper.bottomDialog = dialogEvents.show(this.rootView.context, vendorId, routeId, true, forEventsTime, openTaskHandler)
                    dialog.dismiss()
                } //onclick
            } //if
        } //with




        with(binding.tvMenuShowRoute) {
            if (noLocation) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                setStartDrawableAndTint(R.drawable.ic_navigation, color)

                setOnClickListener {

                    // Coordinates are read again at click time and win over the address. For
                    // example, coordinates 55.75 and 37.62 give a geo query built from their fr6
                    // forms, while an empty location falls back to the trimmed, URI-encoded
                    // address.
                    val location : LatLon? = Vendor.dbGetLatLon(vendorId)
                    val intent: Intent = if (location != null && ! location.isEmpty()) {
                        Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${location.lat.fr6},${location.lon.fr6}"))
                    } else {
                        Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(vendor.address.trim())}"))
                    }

                    // If tryToStart returns false, a toast reports that no map app handled the
                    // intent, and the sheet closes either way.
                    if (!intent.tryToStart(this.context)) {
                        val msg = context.getString(R.string.msg_not_found_map_activity)
                        MainApplication.oneToast(msg, true)
                    }
                    dialog.dismiss()
                } //onclick
            } //if
        } //with




        with (binding.tvMenuShowPhotos) {
            // Shown only with two or more photos; with three photos the label gets 3 and the
            // viewer opens on the first photo in the list.
            if (photos.size <= 1) {
                visibility = GONE
            } else {
                visibility = VISIBLE

                text = context.getString(R.string.show_photos,  photos.size)
                setStartDrawableAndTint(R.drawable.ic_menu_gallery, color)

                setOnClickListener {

                    PhotoViewActivity.open(this.context, vendorId, 0, photos.first().id, true)
                    dialog.dismiss()
                }
            }
        }

        // Reaching here means every view is filled and the sheet can be shown.
        return true
    }



}
