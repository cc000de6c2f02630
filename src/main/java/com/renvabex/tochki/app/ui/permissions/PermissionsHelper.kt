/*
 * Works out which permissions and system settings the app still lacks, reports this through a
 * shared signal, and turns the result into text for display or logging. The companion functions
 * all rely on getDisabledPermissions, which runs the checks again on each call. PermissionType
 * maps each missing item to its runtime permission strings, an optional settings action and a set
 * of string resources. RResources holds those resources as ids or literal strings, with fallback
 * rules applied by the enum's text methods.
 */
package com.renvabex.tochki.app.ui.permissions

import android.Manifest
import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.SystemState
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.hasPermissions

class PermissionsHelper {
    companion object {

        /**
         * The list follows the order of the checks: exact alarms, notifications, location, device
         * power saving, app power saving, then frequent restarts. Each call also updates
         * SystemState, so the text helpers below update it too.
         */
        fun getDisabledPermissions(context: Context): List<PermissionType>{
            var permissionType : MutableList<PermissionType> = ArrayList()

            // Comparing with == false means only an explicit false adds the entry.
            if (MainApplication.canScheduleExactAlarms() == false){
                permissionType.add(PermissionType.ScheduleExactAlarms)
            }

            if (!NotificationManagerCompat.from(context).areNotificationsEnabled() ) {
                permissionType.add(PermissionType.ShowNotifications)
            }

            // Background location is only checked once fine location is granted, so the list holds
            // at most one location entry.
            if (!context.hasPermissions(PermissionType.AccessFineLocation.getPermissions())){
                permissionType.add(PermissionType.AccessFineLocation)
            } else if (!context.hasPermissions(PermissionType.AccessBackgroundLocation.getPermissions())){
                permissionType.add(PermissionType.AccessBackgroundLocation)
            }

            // Device power saving is only reported when the battery level is above 30. At a level
            // of 25, or exactly 30, the entry is left out even when save mode is on.
            if (MainApplication.isDevicePowerSaveMode() == true && MainApplication.batteryLevel() > 30){
                permissionType.add(PermissionType.DeviceBatteryInSaveMode)
            }

            if (MainApplication.isAppPowerSaveMode() == true){
                permissionType.add(PermissionType.AppBatteryOptimise)
            }

            if (MainApplication.isAppRestartsTooOften){
                permissionType.add(PermissionType.AppRestartsTooOften)
            }

            // The signal is set to true when anything is missing. Callers outside this class can
            // watch it without calling these helpers themselves.
            SystemState.signalAppNeedPermissions.sendIfChanged(permissionType.isNotEmpty())

            return permissionType
        }

        /**
         * Each short name ends with a newline and is passed through warn before being appended. An
         * empty list gives an empty string.
         */
        fun getDisabledPermissionsInfo(context: Context): String {
            var txt = ""
            getDisabledPermissions(context).forEach {
                txt += (it.nameShort(context)+"\n").warn
            }
            return txt
        }

        /**
         * Enum names are joined with commas and no spaces, for example
         * "ShowNotifications,AccessFineLocation". "All Ok" stands in for an empty list, so the
         * result is never empty.
         */
        fun getDisabledPermissionsIds(context: Context): String {
            var txt = ""
            getDisabledPermissions(context).forEach {
                val code = it.name
                txt = if (txt.isEmpty()) code else "$txt,$code"
            }
            if (txt.isEmpty()){
                txt = "All Ok"
            }
            return txt
        }

        fun isNeedPermissions(context: Context): Boolean {
            return getDisabledPermissions(context).isNotEmpty()
        }
    }

    /**
     * Permissions and settings the app may need the user to enable.
     */
    enum class PermissionType{
        AccessFineLocation,
        AccessBackgroundLocation,
        ScheduleExactAlarms,
        ShowNotifications,
        DeviceBatteryInSaveMode,
        AppBatteryOptimise,
        AppRestartsTooOften,
        ;

        /**
         * Returns null for types that have no runtime permission, or when the SDK is below the
         * level where one exists. On Android S and later, fine location also asks for coarse
         * location, so both appear in the list.
         */
        fun getPermissions(): List<String>? =
            when (this) {
                ShowNotifications ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        mutableListOf(Manifest.permission.POST_NOTIFICATIONS) else null

                AccessFineLocation ->
                    mutableListOf<String>().also {
                        it.add(ACCESS_FINE_LOCATION)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            it.add(ACCESS_COARSE_LOCATION)
                        }
                    }

                AccessBackgroundLocation ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        mutableListOf(ACCESS_BACKGROUND_LOCATION) else null
                else -> null
            }

        /**
         * Only ScheduleExactAlarms on Android S or later has a dedicated settings action. Every
         * other case returns null.
         */
        fun getAction(): String? =
            when (this) {
                ScheduleExactAlarms ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM else null
                else -> null
            }

        /**
         * The first positional argument is nameRes. The three battery-related entries also pass
         * nameShortRes and commentsRes by position.
         */
        fun getRes(): RResources {
            return when (this) {
                ShowNotifications -> RResources(
                    R.string.permission_show_notifications,
                    commentsRes = R.string.permission_show_notifications_comment,
                    settingsNameRes = R.string.permission_section_notifications
                )
                AccessFineLocation -> RResources(
                    R.string.permission_access_fine_location,
                    commentsRes = R.string.permission_access_fine_location_comment,
                    settingsNameRes = R.string.permission_section_location
                )
                AccessBackgroundLocation -> RResources(
                    R.string.permission_access_location_in_background,
                    commentsRes = R.string.permission_access_location_in_background_comment,
                    dialogMsgRes = R.string.permission_access_location_in_background_dialog,
                    settingsNameRes = R.string.permission_section_location
                )
                ScheduleExactAlarms -> RResources(
                    R.string.permission_exact_alarm,
                    commentsRes = R.string.permission_exact_alarm_comment
                )
                DeviceBatteryInSaveMode -> RResources(
                    R.string.battery_save_mode,
                    R.string.battery_save_mode_short,
                    R.string.battery_save_mode_comment
                )
                AppBatteryOptimise -> RResources(
                    R.string.app_battery_save_mode,
                    R.string.app_battery_save_mode_short,
                    R.string.app_battery_save_mode_comment
                )
                AppRestartsTooOften -> RResources(
                    R.string.specific_battery_save_mode,
                    R.string.specific_battery_save_mode_short,
                    R.string.specific_battery_save_mode_comment
                )
            }
        }

        /**
         * A literal nameStr takes precedence over the resource id.
         */
        fun name(context: Context): String {
            val r = getRes()
            return r.nameStr ?: context.getString(r.nameRes)
        }

        /**
         * When no short name is set, the full name is used. For example, ShowNotifications has no
         * short resource, so it returns its full name.
         */
        fun nameShort(context: Context): String {
            val r = getRes()
            return if (r.nameShortRes != 0) context.getString(r.nameShortRes) else name(context)
        }
        fun comments(context: Context): String {
            val r = getRes()
            return r.commentsStr ?: context.getString(r.commentsRes)
        }

        /**
         * The body is chosen in this order: literal message, message resource, then a generic
         * message. The generic message names the settings section when one exists.
         * AccessFineLocation has no dialog resource, so it gets the section form with the location
         * section name.
         */
        fun dialogMessage(context: Context): String {
            val r = getRes()
            val txt =
                if (r.dialogMsgStr != null) r.dialogMsgStr
                else if (r.dialogMsgRes != 0) context.getString(r.dialogMsgRes)
                else {
                    val section = settingsName(context)
                    if (section == null) {
                        context.getString(R.string.permission_dialog_message_app_os_settings)
                    }
                    else context.getString(R.string.permission_dialog_message_app_os_settings_section, section)
                }

            // Whatever body is chosen, it is always inserted into the common opening string as a
            // format argument.
            return context.getString(R.string.permission_dialog_message_app_os_settings_begin, txt)
        }

        /** If null means that specific settings section unnecessary*/
        private fun settingsName(context: Context): String? {
            // A literal section name wins over the resource. ScheduleExactAlarms and the battery
            // types set neither, so they yield null.
            val r = getRes()
            return r.settingsNameStr ?: if (r.settingsNameRes != 0) context.getString(r.settingsNameRes) else null
        }
    }

    /**
     * In the resource fields, 0 means "not set". In the string fields, a non-null value overrides
     * the matching resource in the enum's text methods.
     */
    data class RResources(
        /** Translate id*/
        val nameRes: Int = 0,
        /** Translate id*/
        val nameShortRes: Int = 0,
        /** Translate id*/
        val commentsRes: Int = 0,
        /** Message for the dialog about the OS settings.
         * If this is 0, a default message is used*/
        val dialogMsgRes: Int = 0,
        /** Translate id,  If 0 means that specific settings section unnecessary*/
        val settingsNameRes: Int = 0,
        /** Translated String*/
        val nameStr: String? = null,
        /** Translated String*/
        val commentsStr: String? = null,
        /** Message for the dialog about the OS settings.
         * If this is null, [dialogMsgRes] or a default message is used*/
        val dialogMsgStr: String? = null,
        /** Translated String,  If null means that specific settings section unnecessary*/
        val settingsNameStr: String? = null,
    )


}
