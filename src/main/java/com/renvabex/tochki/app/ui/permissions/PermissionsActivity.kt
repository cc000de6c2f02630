/*
 * Shows a screen listing each permission or setting the app still lacks, lets the user tap a row
 * to fix it, and re-checks the state every three seconds. PermissionBinds inflates one hidden row
 * per PermissionsHelper.PermissionType into the content layout. Its updateAll reveals rows for
 * disabled types, and its result drives the "done" panel. Taps go through onClickItem to a
 * settings action, a runtime permission request, battery settings or the OS app-details screen,
 * mostly behind a confirm dialog. Runtime requests park a one-shot callback in mHandler, which the
 * result launcher invokes and then clears.
 */
package com.renvabex.tochki.app.ui.permissions

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.databinding.ActivityPermissionsBinding
import com.renvabex.tochki.databinding.PermissionItemBinding
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.PeriodicTask
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.isAvailable
import com.renvabex.tochki.util.isDeviceXiaomi
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.setPortraitOrientation
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.toastErr
import com.renvabex.tochki.util.tryStartFromIntent
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.Dialog

class PermissionsActivity : FragmentActivity() {

    private lateinit var mBinding: ActivityPermissionsBinding
    private val mPermissionBinds = PermissionBinds()
    private val mDialogHelper = DialogHelper(this)
    /**
     * Counts taps on the comment text; from the fifth tap on, the OS-settings menu item is made
     * visible. The counter is never reset.
     */
    private var mCommentClickCounter = 0
    /**
     * Callback for the pending runtime-permission request; a new request overwrites it, so only
     * the latest caller is notified.
     */
    private var mHandler: ((Boolean) -> Unit)? = null
    /**
     * Together with mLastChangeTryCounter, tracks consecutive denials of the same permission type
     * so repeated refusals can be redirected to the OS settings.
     */
    private var mLastChangePermissionType: PermissionsHelper.PermissionType? = null
    private var mLastChangeTryCounter = 0
    /**
     * Started in onCreate with a 3000 ms period to re-run updateView while the screen is open.
     */
    private val mPeriodicCheck = PeriodicTask(this)

    companion object{
        private const val LOG_TAG = "PermissionsActivity"

        fun open(context: Context) {
            context.startActivity(Intent(context, PermissionsActivity::class.java))
        }
    }

    /**
     * Owns one row binding per permission type, kept in enum order, and toggles row visibility and
     * icons from the current disabled set.
     */
    class PermissionBinds {
        private val mList = ArrayList<PermissionBind>()
        fun getList(): List<PermissionBind> {
            return mList
        }

        /**
         * Rows start GONE and only appear once updateAll finds their type disabled.
         */
        fun initBinds(llContent: LinearLayout, onClickHandler: (View, PermissionsHelper.PermissionType) -> Unit) {
            mList.clear()
            PermissionsHelper.PermissionType.values().forEach {
                val v = bind(llContent.context, it, onClickHandler)
                llContent.addView(v.root)
                v.root.visibility = View.GONE
                mList.add(PermissionBind(it, v))
            }
        }

        private fun bind(context: Context, type: PermissionsHelper.PermissionType, onClickHandler: (View, PermissionsHelper.PermissionType) -> Unit): PermissionItemBinding {
            val inflater = LayoutInflater.from(context)

            val b = PermissionItemBinding.inflate(inflater)
            // The row is tagged with its type and its click passes the type on, so one handler
            // serves every row.
            b.root.tag = type
            b.root.setOnClickListener { onClickHandler(it, type) }
            b.tvName.text = type.name(context)
            b.tvComment.text = type.comments(context)
            return b
        }

        /**
         * Rows are only ever switched to VISIBLE here, never back to GONE. E.g. with disabled =
         * {A}: row A shows with the "off" icon. If A is later granted, its row stays visible with
         * the "on" icon. Rows never disabled stay hidden. Returns true only when nothing is
         * disabled.
         */
        fun updateAll(context: Context): Boolean {
            val disabled = PermissionsHelper.getDisabledPermissions(context)
            mList.forEach{ perm ->
                if (disabled.contains(perm.type)) {
                    if (perm.bind.root.visibility != View.VISIBLE) {
                        perm.bind.root.visibility = View.VISIBLE
                    }
                    perm.bind.ivIcon.setImageDrawable(context.drawableFromRes(R.drawable.ic_permission_off))
                } else if (perm.bind.root.visibility == View.VISIBLE) {
                    perm.bind.ivIcon.setImageDrawable(context.drawableFromRes(R.drawable.ic_permission_on))
                }
            }
            return disabled.isEmpty()
        }

        data class PermissionBind(val type: PermissionsHelper.PermissionType, val bind: PermissionItemBinding)
    }


    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * the Activity Result API requires. The result counts as granted only if every requested
     * permission was granted; an empty result map also counts as granted.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        val ok = permissions.values.all { it }
        mHandler?.invoke(ok)
        mHandler = null
    }

    /**
     * Stores the callback before launching, so the result lambda above can find it.
     */
    private fun requestPermission(perms: List<String>, ifGranted: ((Boolean) -> Unit)?) {

        val arr = perms.toTypedArray()

        mHandler = ifGranted

        // request
        requestPermissionLauncher.launch(arr)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is fixed before super.onCreate so the activity is set up in portrait from
        // the start.
        setPortraitOrientation()
        super.onCreate(savedInstanceState)

        Logs.i(LOG_TAG, "${"onCreate"}. Need permissions: ${PermissionsHelper.getDisabledPermissionsIds(this)}")

        mBinding = ActivityPermissionsBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        // toolbar
        mBinding.actionbar.setTitleAndOnBackHandler(getString(R.string.permissions_title))
        mBinding.actionbar.inflateMenu(R.menu.permissions_options)
        mBinding.actionbar.setOnMenuItemClickListener { item ->
            when(item.itemId) {
                R.id.action_app_os_settings -> {
                    openAppOSSettings()
                }
                R.id.action_battery_power_save -> {
                    openBatterySaveModeSettings()
                }
                R.id.action_app_battery_optimise -> {
                    // The battery-optimization settings screen exists from API 23 (M); older
                    // versions only get a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val intent = Intent()
                        intent.action = android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                        startActivity(intent)
                    } else {
                        MainApplication.oneToast("Not supported for this Android version (SDK ${Build.VERSION.SDK_INT}).")
                    }
                }
                else -> return@setOnMenuItemClickListener false
            }
            return@setOnMenuItemClickListener true
        }

        mBinding.tvPermissionsComment.setOnClickListener {
            mCommentClickCounter += 1
            if (mCommentClickCounter >= 5) {
                val item = mBinding.actionbar.menu.findItem(R.id.action_app_os_settings)
                item?.isVisible = true
            }
        }

        // icons
        Draw.iconFromRes(this, R.drawable.ic_check, colorFromAttr(R.attr.textColorSecondary))?.let{
            mBinding.ivDone.setImageDrawable(it)
        }

        // binds
        mBinding.llContent.let{ ll ->
            mPermissionBinds.initBinds(ll, this::onClickItem)
        }

        // close button
        mBinding.btClose.setOnClickListener { finish() }

        updateView()

        // Polls every 3000 ms so rows update after the user returns from system settings;
        // updateView touches views, so it is posted to the UI thread.
        mPeriodicCheck.start(3000L) {
            runOnUiThread { updateView() }
        }
    }

    private fun updateView() {
        val allOk = mPermissionBinds.updateAll(this)
        mBinding.clDone.visibility = if (allOk) View.VISIBLE else View.GONE
    }

    fun openAppOSSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply{
            data = Uri.parse("package:$packageName")
        }
        val t = "ACTION_APPLICATION_DETAILS_SETTINGS"
        if (intent.isAvailable(this)) {
            startActivity(intent)
        } else {
            toastErr(LOG_TAG, "Can't resolve activity '$t'!")
        }
    }

    private fun openAppBatterySettings() {
        // "> LOLLIPOP_MR1" is the same as API 23+, matching the M check in the menu handler.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // api 23+
            mDialogHelper.dialog =
                Dialog.onOk2(this, "", getString(R.string.app_battery_save_msg)) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    startActivity(intent)
                }
        } else {
            val msg = "Not supported for this Android version (SDK ${Build.VERSION.SDK_INT})."
            MainApplication.oneToast(msg)
        }
    }

    private fun requestAction(type: PermissionsHelper.PermissionType) {
        // Types without a settings action are ignored here; onClickItem only calls this when an
        // action exists.
        val action = type.getAction() ?: return
        mDialogHelper.dialog =
            Dialog.onOk2(this, "", getString(R.string.msg_set_settings_for_app)) {
                val intent = Intent()
                intent.action = action
                startActivity(intent)
            }
    }
    private fun requestPermission(type: PermissionsHelper.PermissionType) {
        val perms = type.getPermissions() ?: return
        // The view is refreshed after every result, granted or not; only denials feed the retry
        // counter.
        requestPermission(perms) {
            updateView()
            if (!it) {
                // calc tries to change permissions
                if (mLastChangePermissionType != type) {
                    mLastChangePermissionType = type
                    mLastChangeTryCounter = 1
                } else {
                    mLastChangeTryCounter += 1
                }
                if (mLastChangeTryCounter > 2) {
                    // too often - user denies it
                    val mess = type.dialogMessage(this)
                    mDialogHelper.dialog =
                        Dialog.onOk2(this, "", mess) {
                            openAppOSSettings()
                        }
                }
            }
        }
    }

    /**
     * Check order matters: a type with a settings action is handled as an action even if it also
     * lists permissions. Only types with neither fall through to the specific battery cases and
     * finally the generic app-settings dialog.
     */
    fun onClickItem(view: View, type: PermissionsHelper.PermissionType) {
        if (type.getAction() != null) {
            requestAction(type)

        } else if (type.getPermissions() != null) {
            requestPermission(type)

        } else if (type == PermissionsHelper.PermissionType.DeviceBatteryInSaveMode) {
            // open battery save settings
            openBatterySaveModeSettings()

        } else if (type == PermissionsHelper.PermissionType.AppBatteryOptimise) {
            openAppBatterySettings()

        } else if (type == PermissionsHelper.PermissionType.AppRestartsTooOften) {
            // On devices where no vendor-specific screen applies, the type's own message is shown
            // with a shortcut to the OS app settings.
            if (!openSpecificAppBatterySaveMode()) {
                // open app settings
                val mess = type.dialogMessage(this)
                mDialogHelper.dialog =
                    Dialog.onOk2(this, "", mess) {
                        openAppOSSettings()
                    }
            }

        } else {
            // open app settings
            val mess = type.dialogMessage(this)
            mDialogHelper.dialog =
                Dialog.onOk2(this, "", mess) {
                    openAppOSSettings()
                }
        }
    }

    /**
     * Returns true as soon as the Xiaomi dialog is shown, not when the vendor activity actually
     * starts; the start is checked only after the user confirms.
     */
    private fun openSpecificAppBatterySaveMode(): Boolean {
        // Xiaomi devices have their own battery saving settings for apps
        if (isDeviceXiaomi()) {
            mDialogHelper.dialog =
                Dialog.onOk2(this, "", getString(R.string.specific_battery_save_mode_msg)) {
                    val intent = Intent()
                    // Explicit component of the vendor power-keeper screen, with the package name
                    // and label passed as extras. Availability is checked first because the
                    // component may be absent.
                    intent.component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    intent.putExtra("package_name", packageName)
                    intent.putExtra("package_label", this.getText(R.string.app_name))

                    val t = "com.miui.powerkeeper"

                    // check
                    if (intent.isAvailable(this)) {
                        // try start
                        if (this.tryStartFromIntent(intent, "openSpecificAppBatterySaveMode")) {
                            // ok
                            runDelayed(5000) {
                                MainApplication.clearAppStartTimeList()
                            }
                        } else {
                            toastErr(LOG_TAG, "Can't start activity '$t'!")
                        }
                    } else {
                        toastErr(LOG_TAG, "Can't resolve activity '$t'!")
                    }
                }
            return true

        } else {
            return false
        }
    }

    private fun openBatterySaveModeSettings() {
        // ACTION_BATTERY_SAVER_SETTINGS exists from API 22; older versions fall back to the
        // application's own battery-settings helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // api 22+
            startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
        } else {
            MainApplication.openBatterySettings(this)
        }
    }
}
