/*
 * Lets a fragment or activity get one photo, from the camera or as a gallery pick, then scales it,
 * saves it as a JPEG in temporary storage and passes the path to a registered callback. The host
 * must call initResultLaunchers first, because both flows launch through those launchers. start
 * picks the flow from the current tariff: camera only, or a bottom sheet offering both. The camera
 * flow asks for permissions through the supplied manager, lets the camera app write into a fixed
 * temporary file, and then onMakePhoto decodes that file. The gallery flow gets a content Uri in
 * onSelectImage. Both flows end in saveBitmap, which reports the objectId that was stored when the
 * flow began.
 */
package com.renvabex.tochki.entities.zCommon

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.permissions.AppPermissionManager
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.Draw.saveJPEG
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.setStartDrawableAndTint
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.toastErr
import java.util.UUID

/**
 * Either host may be null; when a fragment is given, it is used both to find the activity and to
 * register launchers.
 */
class AddNewPhotoHelper(
    private val fragment: Fragment?,
    private val activity: FragmentActivity? = null,
) {

    companion object {
        private const val LOG_TAG = "AddNewPhotoBottomDialog"
        private const val NEW_PHOTO_FILE_NAME = "new_photo.jpg"
    }

    /**
     * Called with the saved file path, true when the photo came from the camera, and the objectId
     * given to start.
     */
    private var onGetPhoto: ((String, Boolean, UUID?) -> Unit)? = null
    private var makePhotoResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Invoked each time a photo is taken, so the manager current at that moment is used; if it is
     * unset, the camera flow only logs an error.
     */
    private var requestPermissionManager: (() -> AppPermissionManager?)? = null

    private var dialog: BottomSheetDialog? = null
    private var selectImageResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Kept across the round trip to the external activity, because the result callbacks get
     * nothing but an ActivityResult; each new start overwrites it.
     */
    private var objectId: UUID? = null

    private fun getActivityNullable(): FragmentActivity? {
        // A detached fragment has no activity, so the explicit activity is the fallback.
        return fragment?.activity ?: activity
    }

    fun setOnGetPhoto(handler: ((String, Boolean, UUID?) -> Unit)?) {
        onGetPhoto = handler
    }

    fun setRequestPermissionManager(handler: (() -> AppPermissionManager?)?) {
        requestPermissionManager = handler
    }

    fun showBottomDialog(objectId: UUID?) {
        val activity = getActivityNullable() ?: return
        // Stops a second sheet being stacked on top of one that is already visible.
        if (dialog?.isShowing == true) return

        if (Net.isConnectionBlocked()) {
            MainApplication.oneToast(activity.getString(R.string.toast_connection_blocked))
            return
        }

        // Stored before the sheet opens so that both menu actions later report the same id.
        this.objectId = objectId

        dialog?.dismiss()
        dialog = BottomSheetDialog(activity)

        dialog?.let { dialog ->
            dialog.setContentView(R.layout.bottom_dialog_add_photo)
            dialog.setOnShowListener { di ->
                val rootLayout = (di as BottomSheetDialog).rootLayout
                rootLayout?.setBackgroundResource(R.drawable.shape_rounded_corners_top)
            }
            dialog.findViewById<TextView>(R.id.textValue)?.text = activity.getString(R.string.title_photo_adding)

            val menuColor = activity.colorFromRes(R.color.icons_default_color)
            dialog.findViewById<TextView>(R.id.tvMenuCamera)?.apply {
                setStartDrawableAndTint(R.drawable.ic_menu_camera, menuColor)
                setOnClickListener {
                    makePhoto()
                    dialog.dismiss()
                }
            }

            dialog.findViewById<TextView>(R.id.tvMenuGallery)?.apply {
                setStartDrawableAndTint(R.drawable.ic_menu_gallery, menuColor)
                setOnClickListener {
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    }
                    // If initResultLaunchers was never called, this does nothing except dismiss
                    // the sheet.
                    selectImageResultLauncher?.launch(
                        Intent.createChooser(intent, context.getString(R.string.title_select_photo))
                    )
                    dialog.dismiss()
                }
            }

            dialog.show()
        }
    }

    /**
     * Entry point that goes straight to the camera and closes any sheet that is still open.
     */
    fun makePhoto(objectId: UUID?) {
        if (Net.isConnectionBlocked()) {
            val activity = getActivityNullable() ?: return
            MainApplication.oneToast(activity.getString(R.string.toast_connection_blocked))
            return
        }

        this.objectId = objectId
        dialog?.dismiss()
        makePhoto()
    }

    fun start(objectId: UUID?) {
        if (Tariff.current.newPhotosOnlyFromCamera)
            makePhoto(objectId)
        else
            showBottomDialog(objectId)
    }

    private fun makePhoto() {
        val activity = getActivityNullable() ?: return

        if (requestPermissionManager == null) {
            Logs.e(LOG_TAG, "mGetPermissionManager is null!")
        }
        requestPermissionManager?.invoke()?.let { manager ->
            val pm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                manager.request(Manifest.permission.CAMERA)
            else manager.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
            pm.checkPermission { allowed ->
                if (allowed) {
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        // Uses the same fixed name every time, so onMakePhoto can find the capture
                        // by name alone.
                        val fileTemp = FileUtils.getTemporaryFile(NEW_PHOTO_FILE_NAME, true)
                        // The FileProvider authority must match a provider declared in the
                        // manifest, or getUriForFile throws.
                        intent.putExtra(
                            MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                activity,
                                "com.renvabex.tochki.provider",
                                fileTemp
                            )
                        )
                        // Lets the camera app open the content Uri.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (makePhotoResultLauncher == null) {
                            toastErr(LOG_TAG, "mMakePhotoResultLauncher is null!")
                        } else {
                            makePhotoResultLauncher?.launch(intent)
                        }
                    } else {
                        activity.toast("The camera application to capture an image is not found!")
                    }
                }
            }
        }
    }

    private fun onMakePhoto(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK is handled, so a cancelled capture is ignored silently; if decoding
            // gives null, an error toast is shown.
            FileUtils.decodeFileIntoBitmapAndFixOrientation(NEW_PHOTO_FILE_NAME, 1280)
                ?.let { saveBitmap(it, true, objectId) }
                ?: toastErr(LOG_TAG, "Could not decode file $NEW_PHOTO_FILE_NAME")
        }
    }

    private fun onSelectImage(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { fileUri ->
                var bitmapPhoto: Bitmap? = null
                val w = 1280
                // If the host is detached when the result arrives, the bitmap stays null and the
                // error toast is shown.
                getActivityNullable()?.let {
                    bitmapPhoto = Draw.getBitmap(it, fileUri)
                }
                bitmapPhoto?.let { bp ->
                    saveBitmap(Draw.getRectangularBitmap(bp, w), false, objectId)
                } ?: toastErr(LOG_TAG, "Could not selected file: $fileUri")
            }
        }
    }

    fun initResultLaunchers() {
        // Registers through the fragment when one exists and through the activity otherwise.
        // AndroidX requires registration before the host reaches STARTED, so call this early, for
        // example in onCreate.
        makePhotoResultLauncher = fragment?.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onMakePhoto(result)
        } ?: activity?.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onMakePhoto(result)
        }

        selectImageResultLauncher = fragment?.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onSelectImage(result)
        } ?: activity?.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onSelectImage(result)
        }
    }

    private fun saveBitmap(bitmapPhoto: Bitmap, isNew: Boolean, objectId: UUID?) {
        // The prefix records where the photo came from: cam_ for the camera, sel_ for the gallery.
        val fileName = FileUtils.uniqueName(if (isNew) "cam_" else "sel_", "jpg")
        val filePath = FileUtils.getTemporaryFile(fileName, false).absolutePath
        // Written as a JPEG at quality 85.
        bitmapPhoto.saveJPEG(filePath, 85)
        // Without a callback, the file is still written but no one is told its path.
        onGetPhoto?.invoke(filePath, isNew, objectId)
    }

}
