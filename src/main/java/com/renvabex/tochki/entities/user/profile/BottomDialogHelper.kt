package com.renvabex.tochki.entities.user.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.ui.permissions.AppPermissionManager
import com.renvabex.tochki.entities.avatar.Avatar
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.extSetColorDrawable
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.toastErr
import java.io.IOException
import java.lang.ref.WeakReference

class BottomDialogHelper private constructor() {
    companion object {
        val LOG_TAG: String = className(this)
        const val PHOTO_FILE_NAME = "avatar.jpeg"
        const val REQUEST_SELECT_IMAGE_IN_ALBUM = 1
        const val REQUEST_TAKE_PHOTO = 2

        @Volatile
        private var sInstance: BottomDialogHelper? = null

        fun getInstance(): BottomDialogHelper {
            if (sInstance == null) {
                synchronized(this) {
                    if (sInstance == null) {
                        sInstance =
                            BottomDialogHelper()
                    }
                }
            }
            return sInstance!!
        }
    }

    // Объкт BottomSheetDialog для всплывающего меню
    private lateinit var mBottomDlg: BottomSheetDialog

    // WeakReference ссыдка на Activity.
    // Прокидывается через функцию setup и должна жить между вызовами функций.
    private var mRefActivity: WeakReference<FragmentActivity>? = null

    // Создаём экземпляр класса по требованию
    private val mAppPermissionManager: AppPermissionManager by lazy {
        // Built once, from the activity passed to the first setup call; later setup calls with
        // another activity do not rebuild this manager.
        AppPermissionManager.from(mActivity)
    }

    // Проверяем на наличие ссылки и активити и вовзращаем его
    private val mActivity: FragmentActivity get() {
        // Throws if setup was never called or release has run.
        val ref = mRefActivity ?: throw NullPointerException(
            "BottomDialogHelper.mRefActivity is null!"
        )
        // Also throws once the activity has been garbage-collected, because only a weak reference
        // is held.
        return ref.get() ?: throw NullPointerException(
            "BottomDialogHelper.mRefActivity.get() is null!"
        )
    }

    /**
     * Необходимо вызвать эту функцию до использования класса и после возвращения из окна
     * выбора картинки или окна фотоаппарата
     *
     * @param activity - ссылка на исходное активити
     * @return экземпляр класса BottomDialogHelper
     */
    fun setup(activity: FragmentActivity): BottomDialogHelper {
        // Создаём WeakReference ссыдку на Activity
        // (!!!) должна быть между вызовами функции show.
        mRefActivity = WeakReference(activity)

        // Создаём экземпляр класс для проверок разрешений
        mAppPermissionManager

        // Возвращаем текущий экземпляр класса
        return this
    }

    /**
     * Чистим все ссылки
     */
    fun release() {
        // Clears the referent before dropping the reference, so mActivity fails fast afterwards.
        mRefActivity?.clear()
        mRefActivity = null
    }


    /**
     * Окно с предложением камера/галерея
     */
    fun show() {

        // A new dialog is built on every call; the click handlers dismiss whichever dialog
        // mBottomDlg holds at the time of the click.
        mBottomDlg = BottomSheetDialog(mActivity)
        val inflater = mActivity.layoutInflater
        val bottomCameraView: View = inflater.inflate(
            R.layout.fragment_user_profile_bottom_menu, null
        )

        mBottomDlg.setContentView(bottomCameraView)

        val iconDefColor = Draw.iconDefColor(mActivity)
        val menuItemCamera: TextView = bottomCameraView.findViewById(R.id.tvMenuCamera)
        val menuItemGallery: TextView = bottomCameraView.findViewById(R.id.tvMenuGallery)

        menuItemCamera.extSetColorDrawable(iconDefColor)
        menuItemGallery.extSetColorDrawable(iconDefColor)

        // Обработчики для нажатий "Камера"
        menuItemCamera.setOnClickListener {

            mAppPermissionManager
                .request(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
                .checkPermission { isGranted ->
                    if (isGranted) {
                        // Создаём новое намерение сделать снимок с камеры
                        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                        // Активница камеры может быть не найдена?
                        if (takePictureIntent.resolveActivity(mActivity.packageManager) != null) {
                            val file = FileUtils.getTemporaryFile(PHOTO_FILE_NAME, true)
                            // Фотоаппарат сам сделает фото и сохранит в заранее созданный файл
                            val uri = FileProvider.getUriForFile(
                                mActivity,
                                "com.renvabex.tochki.provider",
                                file
                            )
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            // Lets the camera app open the FileProvider Uri. getUriForFile throws
                            // IllegalArgumentException if this authority does not match a declared
                            // provider covering the file's directory.
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // The result arrives in the activity's onActivityResult, which must
                            // pass it on to this helper's onActivityResult.
                            mActivity.startActivityForResult(
                                takePictureIntent,
                                REQUEST_TAKE_PHOTO
                            )
                        } else {
                            // Мессадж об отсутствии приложения "Камера"
                            mActivity.toast("The camera application to capture an image is not found!")
                        }
                        // Reached only when permissions were granted; on denial the dialog stays
                        // open.
                        mBottomDlg.dismiss()
                    }
                }
        }

        // галерея
        menuItemGallery.setOnClickListener {

            // ACTION_OPEN_DOCUMENT ~ ACTION_GET_CONTENT
            val getPictureIntent = Intent(Intent.ACTION_GET_CONTENT)
            getPictureIntent.type = "image/*"
            // With no app able to pick an image, nothing starts and no message is shown, but the
            // dialog is still dismissed.
            if (getPictureIntent.resolveActivity(mActivity.packageManager) != null) {
                mActivity.startActivityForResult(getPictureIntent, REQUEST_SELECT_IMAGE_IN_ALBUM)
            }

            mBottomDlg.dismiss()
        }

        mBottomDlg.show()
    }


    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        mediaHandler: (Bitmap) -> Unit
    ) {
        // Only the two request codes above are expected here; any other code shows an error toast,
        // so callers should forward only these codes.
        when (requestCode) {
            // A cancelled capture is ignored without a message.
            REQUEST_TAKE_PHOTO -> if (resultCode == Activity.RESULT_OK) {
                // Reads back the file the camera app wrote through EXTRA_OUTPUT, with the same 768
                // argument as the gallery path.
                val bm = FileUtils.decodeFileIntoBitmapAndFixOrientation(PHOTO_FILE_NAME, 768)
                if (bm != null) {
                    mediaHandler(bm)
                } else {
                    toastErr(LOG_TAG, "Could not decode file $PHOTO_FILE_NAME")
                }
            }
            REQUEST_SELECT_IMAGE_IN_ALBUM -> if (resultCode == Activity.RESULT_OK && data != null) {
                // The Uri will provide access to the picked/selected image.
                // Uri of the picture
                val uri: Uri? = data.data

                // Only IOException is caught here.
                try {
                    // Получаем объект TemporaryFile
                    val file = FileUtils.getTemporaryFile(PHOTO_FILE_NAME, false)

                    // Получаем объект Bitmap
                    var bitmap: Bitmap? = Draw.getBitmap(mActivity, uri ?: throw IOException("No image Uri"))

                    // Производим запись Bitmap в файл
                    FileUtils.saveBitmapToJPEGFile(file.absolutePath, bitmap ?: throw IOException("Could not decode image"))

                    // Читаем файл обратно с уменьшением размеров и исправлением ориентации
                    bitmap = FileUtils.decodeFileIntoBitmapAndFixOrientation(file.absolutePath, 768)

                    // Unlike the camera path, the gallery image goes through
                    // Avatar.newAvatarBitmap before reaching the handler.
                    mediaHandler(Avatar.newAvatarBitmap(bitmap ?: throw IOException("Could not decode file"), 2))
                } catch (e: IOException) {
                    // Обработка ошибки
                    toastErr(LOG_TAG, "Failed! $e")
                }
            }

            else -> toastErr(LOG_TAG, "What???")

        }

    }
}
