/*
 * Collects runtime permissions through chained calls and asks the user for them on behalf of a
 * FragmentActivity, reporting a single Boolean to a callback. Callers chain message() and
 * request(), then call checkPermission(), which reports success at once, shows a rationale dialog,
 * or launches the system request. Results pass through sendResult, which clears the requested list
 * and resets the stored callback. The activity is held weakly, and dialogs and requests are
 * skipped once it is gone.
 */
package com.renvabex.tochki.app.ui.permissions

import android.Manifest
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.renvabex.tochki.R
import com.renvabex.tochki.util.hasPermissions
import com.renvabex.tochki.util.log.Logs
import java.lang.ref.WeakReference

class AppPermissionManager private constructor(
    activity: WeakReference<FragmentActivity>,
) {
    companion object {
        const val LOG_TAG = "AppPermissionManager"
        /**
         * The constructor registers the result launcher, so this must run while the activity can
         * still register for results, before it is started.
         */
        fun from(activity: FragmentActivity): AppPermissionManager {
            return AppPermissionManager(WeakReference(activity))
        }
    }

    private val activity = activity
    /**
     * Grows across request() calls until sendResult clears it; duplicates are kept.
     */
    private val neededPermissions = mutableListOf<String>()
    private var dialogMessage: String? = null
    /**
     * Set by checkPermission and reset to a no-op after each result, so one stored callback is
     * invoked at most once.
     */
    private var callback: ((Boolean) -> Unit) = {}

    /**
     * Null when the activity was already gone at construction; requestPermissions then does
     * nothing.
     */
    private val requestPermissionLauncher =
        activity.get()?.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            sendResult(permissions)
        }

    fun message(description: String): AppPermissionManager {
        Logs.i(LOG_TAG, "message(): description = $description")
        dialogMessage = description
        return this
    }

    fun request(vararg permission: String): AppPermissionManager {
        Logs.i(LOG_TAG, "request(): permission = $permission")
        neededPermissions.addAll(permission)
        // Background location is a separate permission only since Android Q
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // remove() drops only the first occurrence, so a permission passed twice still stays
            // once.
            neededPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        return this
    }

    fun checkPermission(callback: (Boolean) -> Unit) {
        Logs.i(LOG_TAG, "checkPermission(): checkPermission = $callback")
        this.callback = callback
        // The callback is stored first, but if the activity is gone the method returns without
        // invoking it.
        val activity = activity.get() ?: return

        if (!areAllPermissionsGranted(activity)) {
            // The rationale dialog is used only when a non-empty message was set and at least one
            // permission was requested.
            if (shouldShowMessage()) {
                showMessageDialog(activity)
            } else {
                requestPermissions()
            }
        } else {
            sendPositiveResult()
        }
    }

    private fun sendPositiveResult() {
        sendResult(getPermissionList().associateWith { true })
    }

    private fun sendResult(grantResults: Map<String, Boolean>) {
        // all() on an empty map is true, so a result with no entries reports success.
        val allGranted = grantResults.values.all { it }
        val activity = activity.get()
        if (activity != null && !allGranted) {
            // The denial dialog appears only on Android R and later; its text is built here,
            // before neededPermissions is cleared below, so it still names the requested groups.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                showAccessDeniedMessageDialog(activity)
            }
        }
        neededPermissions.clear()
        callback.invoke(allGranted)
        callback = {}
    }

    private fun shouldShowMessage(): Boolean {
        // A null or empty message skips the dialog and requests directly.
        return neededPermissions.isNotEmpty() && !dialogMessage.isNullOrEmpty()
    }

    private fun showAccessDeniedMessageDialog(activity: FragmentActivity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.dialog_permission_title))
            .setMessage(
                activity.getString(
                    R.string.dialog_permission_denied,
                    getGroupNamesOfPermissions(neededPermissions)
                )
            )
            .setCancelable(false)
            .setPositiveButton(activity.getString(R.string.ok_ok)) { dialog, _ ->
                dialog.dismiss()
                requestPermissions()
            }
            .show()
    }

    private fun showMessageDialog(activity: FragmentActivity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.dialog_permission_title))
            .setMessage(dialogMessage)
            .setCancelable(false)
            .setPositiveButton(activity.getString(R.string.dialog_permission_button_positive)) { _, _ ->
                requestPermissions()
            }
            .show()
    }

    private fun requestPermissions() {
        requestPermissionLauncher?.launch(getPermissionList())
    }

    private fun areAllPermissionsGranted(activity: FragmentActivity): Boolean {
        return activity.hasPermissions(neededPermissions)
    }

    private fun getPermissionList(): Array<String> {
        return neededPermissions.toTypedArray()
    }

    private fun getGroupNameOfPermission(permission: String): String {
        val activity = activity.get() ?: return ""

        return when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION -> {
                activity.getString(R.string.location_group_name)
            }
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                activity.getString(R.string.files_group_name)
            }
            Manifest.permission.READ_PHONE_STATE -> {
                activity.getString(R.string.phone_group_name)
            }
            Manifest.permission.CAMERA -> {
                activity.getString(R.string.camera_group_name)
            }
            else -> ""
        }
    }

    private fun getGroupNamesOfPermissions(permissions: List<String>): String {
        // Unknown permissions map to an empty name and are dropped; for example, fine location,
        // coarse location and camera give the location and camera names once each.
        val groupNames = permissions.map { getGroupNameOfPermission(it) }
            .filter { it.isNotEmpty() }.distinct().joinToString()
        if (groupNames.isEmpty()) return ""

        // The parentheses and trailing space let the result sit inside the denial message; an
        // empty result adds nothing.
        return "($groupNames) "
    }
}
