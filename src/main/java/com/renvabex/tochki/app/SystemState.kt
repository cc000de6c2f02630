/*
 * Gathers device and app conditions that can get in the way of tracking into one Long bit mask,
 * and caches it for two minutes of elapsed realtime. last returns the cached mask unless forced or
 * stale; in those cases updateState rebuilds every flag from zero and stores both the mask and the
 * time. lastStateInfo turns the mask into a comma-separated list of labels, or "Ok" when no bit is
 * set. isGPSLimitationsOn forces a refresh before testing its bit.
 */
package com.renvabex.tochki.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import com.renvabex.tochki.app.ui.permissions.PermissionsHelper
import com.renvabex.tochki.broadcastReceivers.OnTimeChangeReceiver
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.GPSState
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.Signal
import com.renvabex.tochki.util.anyBit
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

object SystemState {

    /**
     * Last computed mask. A value of 0 means no condition was found.
     */
    private var mLastState : Long = 0
    /**
     * Elapsed-realtime millis of the last rebuild, compared against the two-minute cache window in
     * last.
     */
    private var mTimeOfLastStateUpdate : Long = 0

    val signalAppNeedPermissions = Signal(false)


    /**
     * Each flag is a distinct power of two, so flags combine with or without overlap; GPS off plus
     * battery saver gives 128 + 1 = 129.
     */
    private const val BATTERY_SAVE_MODE = 1L
    private const val WRONG_SYSTEM_TIME = 2L
    private const val NEED_PERMISSIONS = 4L
    private const val TIME_ZONE_DIFFERS_FROM_SCHEDULE = 8L
    private const val TIME_ZONE_AUTO_SYNC = 16L
    private const val USER_CHANGED_THE_TIME_TODAY = 32L
    private const val BACKGROUND_SERVICE_WORK_DISABLED = 64L
    private const val GPS_IS_OFF = 128L
    private const val LIMITATIONS_IN_GPS_SETTINGS = 256L
    private const val FAKE_GPS_IS_ON = 512L
    private const val CRITICALLY_LARGE_LOCAL_DB_SIZE = 1024L
    private const val APP_RESTARTS_TOO_OFTEN = 2048L
    private const val APP_PAUSED_TOO_OFTEN = 4096L

    fun last(force: Boolean = false) : Long {
        // The window is 2*60*1000 = 120000 ms. elapsedRealtime counts from boot, so changing the
        // wall clock does not extend or cut short the cache.
        if (!force && SystemClock.elapsedRealtime() - mTimeOfLastStateUpdate < 2*60*1000) {
            return mLastState
        }

        return updateState(MainApplication.context)
    }

    fun lastStateInfo() : Pair<Long,String> {
        val lastState = last()

        if (lastState == 0L) {
            return Pair(lastState, "Ok")
        }

        val infos = mutableListOf<String>()

        fun addIf(bit: Long, str: String) {
            if ((lastState and bit) != 0L) {
                infos.add(str)
            }
        }

        // The order of these calls sets the order of the labels; mask 6 yields "wrong_time,
        // NEED_PERMISSIONS".
        addIf(BATTERY_SAVE_MODE,                "BATTERY_SAVE_MODE")
        addIf(WRONG_SYSTEM_TIME,                "wrong_time")
        addIf(NEED_PERMISSIONS,                 "NEED_PERMISSIONS")
        addIf(TIME_ZONE_DIFFERS_FROM_SCHEDULE,  "TZ_DIFFERS_FROM_SCHEDULE")
        addIf(TIME_ZONE_AUTO_SYNC,              "tz_auto_sync")
        addIf(USER_CHANGED_THE_TIME_TODAY,      "CHANGED_TIME_TODAY")
        addIf(BACKGROUND_SERVICE_WORK_DISABLED, "BKG_WORK_DISABLED")
        addIf(GPS_IS_OFF,                       "GPS_IS_OFF")
        addIf(LIMITATIONS_IN_GPS_SETTINGS,      "GPS_LIMITATIONS")
        addIf(FAKE_GPS_IS_ON,                   "FAKE_GPS")
        addIf(CRITICALLY_LARGE_LOCAL_DB_SIZE,   "large_db_size")
        addIf(APP_RESTARTS_TOO_OFTEN,           "APP_RESTARTS_TOO_OFTEN")
        addIf(APP_PAUSED_TOO_OFTEN,             "APP_PAUSED_TOO_OFTEN")

        var msg = infos.joinToString {it}
        return Pair(lastState, msg)
    }

    fun isGPSLimitationsOn() : Boolean {
        // Passing force=true makes the answer reflect the current permissions rather than the
        // cache, and it also refreshes the cache.
        return last(true).anyBit(LIMITATIONS_IN_GPS_SETTINGS)
    }

    private fun updateState(context: Context) : Long {
        // The timestamp is set before the checks run, so the next unforced call within two minutes
        // reuses this pass's mask.
        mTimeOfLastStateUpdate = SystemClock.elapsedRealtime()

        // Starting from 0 clears any flag that no longer holds; each check below only ORs in its
        // own bit.
        var result = 0L

        // GPS being off counts only while tracking is supposed to be running.
        if (TrackingService.gpsState() == GPSState.State.Off && TrackingService.isTrackingShouldNowBeRunning()) {
            result = result or GPS_IS_OFF
        }

        // Comparing with == true treats a null answer as not in power-save mode.
        if (MainApplication.isDevicePowerSaveMode() == true || MainApplication.isAppPowerSaveMode() == true) {
            result = result or BATTERY_SAVE_MODE
        }

        if (PermissionsHelper.isNeedPermissions(context)) {
            result = result or NEED_PERMISSIONS
        }

        val timeFromServer = RTime.fromServer
        val systemVsServerTimeOffset = timeFromServer - Calendar.getInstance().timeInMillis
        val allowedOffset = 5*60*1000

        // A fromServer value of 0 skips the check. The limit is 300000 ms, so a clock 6 minutes
        // behind the server (offset 360000) sets the bit, while 4 minutes does not.
        if (timeFromServer != 0L && abs(systemVsServerTimeOffset) >= allowedOffset) {
            result = result or WRONG_SYSTEM_TIME
        }

        val schedule = WorkSchedule.current(false)

        if (schedule != null) {
            // rawOffset is in milliseconds and ignores daylight saving; dividing by 1000 gives
            // seconds, so UTC+3 gives 10800 to compare with schedule.offset.
            val localOffset = TimeZone.getDefault().rawOffset/1000

            if (schedule.offset != localOffset) {
                result = result or TIME_ZONE_DIFFERS_FROM_SCHEDULE
            }
        }

        // automatic time zone sync counts as on unless the setting is explicitly 0
        val autoTimeZoneIs = Settings.readGlobal("auto_time_zone")

        if (autoTimeZoneIs == null || autoTimeZoneIs != 0) {
            result = result or TIME_ZONE_AUTO_SYNC
        }

        if (OnTimeChangeReceiver.ifWasChangesToday() == true) {
            result = result or USER_CHANGED_THE_TIME_TODAY
        }

        // Only an explicit false sets the bit; null leaves it clear.
        if (MainApplication.canScheduleExactAlarms() == false) {
            result = result or BACKGROUND_SERVICE_WORK_DISABLED
        }

        // Missing either the fine or the coarse location permission is enough to set this bit.
        if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            result = result or LIMITATIONS_IN_GPS_SETTINGS
        }

        if (RDatabase.isCriticalSize) {
            result = result or CRITICALLY_LARGE_LOCAL_DB_SIZE
        }

        if (MainApplication.isAppRestartsTooOften) {
            result = result or APP_RESTARTS_TOO_OFTEN
        }

        if (MainApplication.isAppPausedTooOften) {
            result = result or APP_PAUSED_TOO_OFTEN
        }

        mLastState = result
        return result
    }
}
