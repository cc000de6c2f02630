/*
 * Picks one warning for the main screen from the app update, permission, GPS, power-save and
 * network state, and shows it either as an animated icon on an ImageButton or as a Snackbar, then
 * reacts when the user taps either one. updateWarning checks the conditions in a fixed priority
 * order on the UI thread and passes one snackbar code and one icon code to showSnackbar and
 * showStateIcon. At most one of the two codes is non-zero per pass, so the other channel gets
 * cleared. mWarningCode is shared state: values up to ICON_CODE_MAX_VALUE belong to the icon and
 * higher values to the snackbar, and each hide method resets it only inside its own range. init
 * must receive the button before an icon warning can appear or be tapped.
 */
package com.renvabex.tochki.app.ui.main

import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.material.snackbar.Snackbar
import com.renvabex.tochki.R
import com.renvabex.tochki.app.AppUpdater
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.permissions.PermissionsActivity
import com.renvabex.tochki.app.ui.permissions.PermissionsHelper
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.trackingService.GPSState
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.logD
import com.renvabex.tochki.util.popupSnackbar
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.runOnUiThread
import com.renvabex.tochki.util.setBits
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.Dialog

/**
 * Uses the activity for strings, colors, the fab view and its dialog helper, and to reach the UI
 * thread.
 */
class WarningWrapper(private val mActivity: MainActivity) {


    companion object {
        const val LOG_TAG = "WarningWrapper"

        /**
         * ALL_OK is 0, which is not above ICON_CODE_MAX_VALUE, so isWarningCodeForIcon also treats
         * "no warning" as being in the icon range.
         */
        const val ALL_OK = 0
        const val ICON_CODE_NO_CONNECTION = 1
        const val ICON_CODE_GPS_IS_BAD = 2
        const val ICON_CODE_DEVICE_POWER_SAVE_MODE = 3
        const val ICON_CODE_APP_POWER_SAVE_MODE = 4
        const val ICON_CODE_MAX_VALUE = 100
        /**
         * Snackbar codes start above ICON_CODE_MAX_VALUE; isWarningCodeForSnackBar relies on this
         * split.
         */
        const val SB_CODE_NO_AUTHORISATION = 101
        const val SB_CODE_DEVICE_CONFLICT = 102
        const val SB_CODE_FORBIDDEN = 103
        const val SB_CODE_NEW_APP_VERSION = 104
        const val SB_CODE_APP_UPDATE_FORCED = 105
        const val SB_CODE_PAYMENT_REQUIRED = 106
        const val SB_CODE_USER_PROFILE_LOCKED = 107
        const val SB_CODE_NEED_PERMISSIONS = 108
    }

    /**
     * Last warning shown by either channel; showing a snackbar overwrites an icon code and the
     * other way round, so toastWarning and the hide methods see only the latest one.
     */
    private var mWarningCode: Int = ALL_OK
    private var mButton: ImageButton? = null
    private var mSnackBar: Snackbar? = null
    /**
     * Created once in showStateIcon and reused for every new icon drawable; hideIcon unregisters
     * it from the current drawable.
     */
    var mAnimationIconWarningCallback: Animatable2Compat.AnimationCallback? = null

    /**
     * Tapping the button toasts whatever mWarningCode holds at the time of the tap.
     */
    fun init(button: ImageButton) {
        mButton = button
        button.setOnClickListener { toastWarning() }
    }

    /**
     * A zero delay evaluates at once, otherwise runDelayed schedules it. The no-argument call
     * resolves to the private overload because Kotlin prefers a candidate that needs no default
     * values, so this does not recurse.
     */
    fun updateWarning(delay: Long = 0) {
        if (delay == 0L) {
            updateWarning()
        } else {
            runDelayed(delay) { updateWarning() }
        }
    }

    private fun updateWarning() {
        mActivity.runOnUiThread {
            Log.i(LOG_TAG, "mWarningCode = $mWarningCode")
            var warningCodeForIcon = ALL_OK
            var warningCodeForSnackBar = ALL_OK

            // In the background both codes stay ALL_OK, so the calls below dismiss any snackbar
            // and hide the icon.
            if (MainApplication.contextNullable?.isInForeGround() == true) {
                // The branch order is the priority, and only the first true branch sets a code.
                // For example, a forced update with missing permissions shows only
                // SB_CODE_APP_UPDATE_FORCED, and the icon is cleared in the same pass.
                when {
                    MainApplication.isForcedUpdate() -> {
                        warningCodeForSnackBar = SB_CODE_APP_UPDATE_FORCED
                    }

                    PermissionsHelper.isNeedPermissions(mActivity) -> {
                        warningCodeForSnackBar = SB_CODE_NEED_PERMISSIONS
                    }

                    MainApplication.isAppUpdateRequired() -> {
                        warningCodeForSnackBar = SB_CODE_NEW_APP_VERSION
                    }

                    MainApplication.isGPSnotWork() -> {
                        warningCodeForIcon = ICON_CODE_GPS_IS_BAD
                    }

                    (TrackingService.isTrackingShouldNowBeRunning() && MainApplication.isDevicePowerSaveMode() == true) -> {
                        warningCodeForIcon = ICON_CODE_DEVICE_POWER_SAVE_MODE
                    }

                    (TrackingService.isTrackingShouldNowBeRunning() && MainApplication.isAppPowerSaveMode() == true) -> {
                        warningCodeForIcon = ICON_CODE_APP_POWER_SAVE_MODE
                    }

                    (Net.isNoForbidden() == false) -> {
                        warningCodeForSnackBar = SB_CODE_FORBIDDEN
                    }

                    (Net.isNoPaymentRequired() == false) -> {
                        warningCodeForSnackBar = SB_CODE_PAYMENT_REQUIRED
                    }

                    (Net.isNoProfileLocked() == false) -> {
                        warningCodeForSnackBar = SB_CODE_USER_PROFILE_LOCKED
                    }

                    (Net.isAuthorised() == false) -> {
                        warningCodeForSnackBar = SB_CODE_NO_AUTHORISATION
                    }

                    (Net.isNoDeviceConflict() == false) -> {
                        warningCodeForSnackBar = SB_CODE_DEVICE_CONFLICT
                    }

                    (Net.isAllOk() == false) -> {
                        warningCodeForIcon = ICON_CODE_NO_CONNECTION
                    }

                    (Net.isAllOk() != true) -> {
                        warningCodeForIcon = ICON_CODE_NO_CONNECTION
                        Log.e(
                            LOG_TAG,
                            "Unknown reason for not having an internet connection. Net.connectionState = ${Net.connectionState}"
                        )
                    }
                }
            } else {
                hideIcon()
            }

            // Both are always called so that the channel not chosen this pass is dismissed or
            // hidden.
            showSnackbar(warningCodeForSnackBar)
            showStateIcon(warningCodeForIcon)
        }
    }

    /**
     * Codes 0 to 100 count as icon codes, so ALL_OK is included.
     */
    private val isWarningCodeForIcon: Boolean get() = (mWarningCode <= ICON_CODE_MAX_VALUE)

    private val isWarningCodeForSnackBar: Boolean get() = (!isWarningCodeForIcon)


    /**
     * mWarningCode is reset only when it holds an icon code, so a code belonging to a visible
     * snackbar survives hiding the icon.
     */
    internal fun hideIcon() {
        logD(LOG_TAG, "hideIcon()")

        if (isWarningCodeForIcon) mWarningCode = ALL_OK

        mButton?.let { button ->
            if (button.visibility == View.VISIBLE) {
                button.context.runOnUiThread {
                    // The button is left INVISIBLE rather than GONE, which is the state
                    // showStateIcon checks before it starts a new icon.
                    button.visibility = View.INVISIBLE  // hiding icon, also cancelling animation
                    val callback = mAnimationIconWarningCallback
                    if (callback != null) {
                        val icon = button.drawable
                        // The drawable is stopped and the callback removed only for the compat
                        // type, which is the type showStateIcon installs.
                        if (icon is AnimatedVectorDrawableCompat) {
                            icon.stop()
                            icon.unregisterAnimationCallback(callback)
                        }
                    }
                }
            }
        }
    }

    /**
     * If the button is already visible, only mWarningCode changes and the running animation
     * continues, so a later tap toasts the new code.
     */
    private fun showStateIcon(newWarningCode: Int) {
        logD("MainActivity", "updateStateIcon() newWarningCode = $newWarningCode")
        if (newWarningCode == ALL_OK) {
            hideIcon()
        } else {
            mWarningCode = newWarningCode
            mButton?.let { button ->
                if (button.visibility == View.INVISIBLE) {
                    if (mAnimationIconWarningCallback == null) {
                        // After each animation run the callback waits 5000 ms. It restarts the
                        // drawable if the button is still visible and the app is in the
                        // foreground, and otherwise hides the icon. Both drawable types are
                        // handled because the drawable passed back may be the compat class or the
                        // platform class.
                        mAnimationIconWarningCallback = object: Animatable2Compat.AnimationCallback() {
                            override fun onAnimationEnd(drawable: Drawable?) {
                                button.postDelayed({
                                    if (button.visibility == View.VISIBLE) {
                                        if ((mActivity.applicationContext as MainApplication).isInForeGround()) {
                                            if (drawable is AnimatedVectorDrawableCompat) {
                                                drawable.start()
                                            } else if (drawable is AnimatedVectorDrawable) {
                                                drawable.start()
                                            }
                                        } else {
                                            hideIcon()
                                        }
                                    }
                                }, 5000)
                            }
                        }
                    }

                    button.visibility = View.VISIBLE
                    // A fresh drawable is made each time the icon reappears and gets the shared
                    // callback. If create returns null, the button becomes visible with whatever
                    // image it already had.
                    mAnimationIconWarningCallback?.let { callback ->
                        val icon =
                            AnimatedVectorDrawableCompat.create(mActivity, R.drawable.warning_anim)
                        if (icon != null) {
                            icon.registerAnimationCallback(callback)
                            button.setImageDrawable(icon)
                            icon.start()
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts on mWarningCode. Snackbar codes and any other unlisted value reach the else branch,
     * which toasts and logs the raw number.
     */
    private fun toastWarning() {
        mButton?.let { button ->
            button.context?.let { context ->
                when (mWarningCode) {
                    ALL_OK -> {
                        hideIcon()
                    }

                    ICON_CODE_NO_CONNECTION -> {
                        MainApplication.oneToast(context.getString(R.string.icon_connection_state_reconnection))
                    }

                    ICON_CODE_DEVICE_POWER_SAVE_MODE -> {
                        MainApplication.oneToast(context.getString(R.string.device_power_save_mode_is_on))
                    }

                    ICON_CODE_APP_POWER_SAVE_MODE -> {
                        MainApplication.oneToast(context.getString(R.string.app_power_save_mode_is_on))
                    }

                    // If the GPS state has become Ok since the icon appeared, the icon is hidden,
                    // but the state message is still toasted.
                    ICON_CODE_GPS_IS_BAD -> {
                        if (TrackingService.gpsState() ==
                            GPSState.State.Ok) {
                            hideIcon()
                        }
                        MainApplication.oneToast(TrackingService.gpsState().message)

                    }

                    else -> {
                        val s = "Unknown code for toast: $mWarningCode"
                        MainApplication.oneToast(s)
                        Logs.e(LOG_TAG, s)
                    }

                }
            }
        }
    }

    /**
     * With a code, the snackbar is dismissed only when that code is current; with null, as
     * showSnackbar calls it, the snackbar is always dismissed. A snackbar-range code is reset in
     * both cases.
     */
    private fun hideSnackbar(warningCode: Int? = null) {
        if ((warningCode == null) || (warningCode == mWarningCode)) {
            mSnackBar?.let {
                it.dismiss()
                mSnackBar = null
            }
        }
        if (isWarningCodeForSnackBar) mWarningCode = ALL_OK
    }

    private fun isShownSnackbar(): Boolean {
        // False when no snackbar exists.
        return mSnackBar?.isShown == true
    }

    private fun showSnackbar(warningCode: Int) {
        // The same code already on screen is left alone, so repeated passes with, say,
        // SB_CODE_NEED_PERMISSIONS do not pop the snackbar again. Any other code first dismisses
        // the current one.
        if (isShownSnackbar() && (mWarningCode == warningCode)) {
            return
        } else {
            hideSnackbar() // Скрываем, если отображался другой вид проблемы
        }

        // After the old snackbar is cleared, ALL_OK means nothing new is shown.
        if (warningCode == ALL_OK) return

        Log.d(
            LOG_TAG,
            "showSnackbar(): warningCode = $warningCode (mWarningCode = $mWarningCode)"
        )

        val msg: String
        val color: Int

        // The three authorisation-related codes share one message and color. Icon codes reach the
        // else branch and throw, so callers must pass only snackbar codes or ALL_OK.
        when (warningCode) {
            SB_CODE_NO_AUTHORISATION,
            SB_CODE_DEVICE_CONFLICT,
            SB_CODE_FORBIDDEN -> {
                msg = mActivity.getString(R.string.authorization_required)
                color = mActivity.colorFromRes(android.R.color.holo_red_dark)
            }

            SB_CODE_NEW_APP_VERSION -> {
                msg = mActivity.getString(R.string.app_update_available)
                color = mActivity.colorFromRes(android.R.color.holo_blue_dark)
            }

            SB_CODE_APP_UPDATE_FORCED -> {
                msg = mActivity.getString(R.string.app_update_forced)
                color = mActivity.colorFromRes(android.R.color.holo_red_dark)
            }

            SB_CODE_PAYMENT_REQUIRED -> {
                msg = mActivity.getString(R.string.payment_required)
                color = mActivity.colorFromRes(android.R.color.holo_red_dark)
            }

            SB_CODE_USER_PROFILE_LOCKED -> {
                msg = mActivity.getString(R.string.user_profile_locked)
                color = mActivity.colorFromRes(android.R.color.holo_blue_dark)
            }

            SB_CODE_NEED_PERMISSIONS -> {
                msg = mActivity.getString(R.string.permissions_snackbar_title)
                color = mActivity.colorFromRes(android.R.color.holo_red_dark)
            }

            else -> {
                throw IllegalArgumentException("Wrong parameter warningCode = $warningCode")
            }
        }

        // Stored before the snackbar appears so that the next pass can compare against it.
        mWarningCode = warningCode

        val fab = mActivity.findViewById<View>(R.id.fab)
        mSnackBar =
            popupSnackbar(
                msg,
                "OK",
                color,
                fab
            ) {
                // The action captures warningCode, so a tap acts on the code this snackbar was
                // created for even if mWarningCode has changed since.
                if (warningCode == SB_CODE_PAYMENT_REQUIRED) {
                    MainApplication.oneToast(
                        mActivity.getString(R.string.dialog_payment_required),
                        true
                    )
                } else {
                    // Nothing happens if a dialog is already open or the activity is finishing,
                    // which keeps repeated taps from stacking dialogs.
                    if (mActivity.mDialogHelper.dialog?.isShowing != true) {
                        if (!mActivity.isFinishing) {
                            when (warningCode) {
                                SB_CODE_NEW_APP_VERSION,
                                SB_CODE_APP_UPDATE_FORCED -> {
                                    // Both update codes run the same update check, with flags
                                    // built from 1 by setBits using MainApplication.isSafeMode.
                                    AppUpdater.checkForUpdate(
                                        mActivity,
                                        mActivity.mDialogHelper,
                                        1.setBits(4, MainApplication.isSafeMode)
                                    )
                                }

                                SB_CODE_USER_PROFILE_LOCKED -> {
                                    mActivity.mDialogHelper.dialog =
                                        Dialog.ok(
                                            mActivity,
                                            mActivity.getString(R.string.msg_user_profile_locked)
                                        )
                                }

                                SB_CODE_NEED_PERMISSIONS -> {
                                    PermissionsActivity.open((mActivity))
                                }

                                else -> {
                                    // Only SB_CODE_NO_AUTHORISATION, SB_CODE_FORBIDDEN and
                                    // SB_CODE_DEVICE_CONFLICT get here, because the other accepted
                                    // codes are handled above, so the inner else does not fire for
                                    // any code showSnackbar accepts.
                                    mActivity.mDialogHelper.dialog =
                                        Dialog.onYesNo(
                                            "",
                                            when (warningCode) {
                                                SB_CODE_NO_AUTHORISATION,
                                                SB_CODE_FORBIDDEN -> {
                                                    mActivity.getString(R.string.dialog_msg_make_authorization)
                                                }

                                                SB_CODE_DEVICE_CONFLICT -> {
                                                    mActivity.getString(R.string.dialog_msg_device_conflict)
                                                }

                                                else -> {
                                                    throw IllegalArgumentException("Wrong parameter warningCode = $warningCode")
                                                }
                                            },
                                            mActivity
                                        ) {
                                            // Confirming dismisses the dialog and opens the user
                                            // registration screen with false.
                                            mActivity.mDialogHelper.dialog?.dismiss()
                                            mActivity.openUserRegistrationActivityForResult(false)
                                        }
                                }
                            } // when
                        } // if (!mActivity.isFinishing) {
                    } // if (mActivity.mDialogHelper.dialog?.isShowing != true) {
                } // else {
            } // mSnackBar =
    }

}
