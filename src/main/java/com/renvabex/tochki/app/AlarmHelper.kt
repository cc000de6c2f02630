/*
 * Schedules and cancels AlarmManager alarms that wake the app at set times. They either broadcast
 * to MainApplication.BroadcastAppReceiver with the alarm type attached or, on API 31+, start
 * TrackingService directly as a foreground service. Each type is an integer used at once as the
 * PendingIntent request code, the AlarmType extra and an index into a buffer of last scheduled
 * times. That buffer lets repeated set calls for nearly the same moment return without
 * rescheduling. clear() cancels every type and zeroes the buffer, so later set calls schedule
 * again.
 */
package com.renvabex.tochki.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.log.Logs

import kotlin.math.abs
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.RTime.dt

class AlarmHelper {
    /**
     * Last scheduled time per type 0..3, with 0 meaning none recorded. setAlarm stores wall-clock
     * milliseconds, while the auto-start and background-start paths store elapsedRealtime values,
     * so each slot is only compared with values from its own clock.
     */
    private val mAlarmsBufferTime = Array<Long>(4) { 0L }

    /**
     * Returns null for a null type or a missing context. Because the request code equals the type,
     * each type gets its own PendingIntent, and rebuilding it with the same type matches the one
     * already registered. FLAG_UPDATE_CURRENT swaps in the new extras.
     */
    private fun pendingIntent(type: Int?) : PendingIntent? {
        if (type == null) return null
        val appContext = MainApplication.contextNullable?.applicationContext
        if (appContext == null) {
            Logs.e(LOG_TAG, "AlarmHelper.pendingIntent: appContext is null!")
            return null
        }
        val alarmIntent = Intent(appContext, MainApplication.BroadcastAppReceiver::class.java)
        alarmIntent.putExtra("MsgType", 10)
        alarmIntent.putExtra("AlarmType", type)
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        val piParams = if (Build.VERSION.SDK_INT >= 23)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(appContext, type, alarmIntent, piParams)
    }

    /**
     * On API 31+ the alarm of this type starts TrackingService directly. Built again with the same
     * type, it matches for cancel() in clear().
     */
    private fun serviceStartIntent(type: Int): PendingIntent =
        PendingIntent.getForegroundService(
            MainApplication.context,
            type /*requestCode*/,
            Intent(MainApplication.context, TrackingService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Intended for types 0 and 1, and also sets a second exact alarm under the companion type. The
     * difference is divided by 1000 before comparing, so a request within 60 s of the stored time
     * is dropped. For example, stored 1,000,000 and new 1,060,900 give 60 and are skipped, while
     * 1,061,000 gives 61 and is scheduled.
     */
    fun setAlarm(tag: String, type: Int, unixTimeMS: Long) {
        if (MainApplication.canScheduleExactAlarms() == false) {
            Logs.e(LOG_TAG, "setAlarm: Disabled setting alarm for app in OS settings!")
            return
        }

        val appIntent = pendingIntent(type) ?: return
        val appContext = MainApplication.contextNullable?.applicationContext ?: return

        if (abs(mAlarmsBufferTime[type] - unixTimeMS)/1000 <= 60) {
            Log.d(LOG_TAG, "setAlarm: "+tag+" (${unixTimeMS.dtz}) - skipped - already set")
            return
        }
        mAlarmsBufferTime[type] = unixTimeMS

        // Type 0 pairs with TYPE_START_WORK_EXACT and type 1 with TYPE_STOP_WORK_EXACT. Any other
        // type leaves null, and pendingIntent(null) returns null, so no second alarm is set.
        var typeEx: Int? = null
        when (type) {
            0 -> typeEx = 4
            1 -> typeEx = 5
        }

        val alarmMgr = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val wakeupType = AlarmManager.ELAPSED_REALTIME_WAKEUP

        if (Build.VERSION.SDK_INT >= 23) {
            // Converts the wall-clock target into an elapsedRealtime deadline. A target five
            // minutes past RTime.exact gives deltaMillis 300000 and setTime = elapsedRealtime() +
            // 300000, so a later wall-clock change does not move the alarm.
            val deltaMillis = unixTimeMS - RTime.exact
            Logs.i(LOG_TAG, "setAlarm: "+tag+", mode="+type+", deltaMillis="+deltaMillis+", time="+unixTimeMS.dtz)
            val setTime = SystemClock.elapsedRealtime() + deltaMillis
            // setAndAllowWhileIdle can fire during Doze but is inexact; the companion setExact
            // alarm aims at the same instant.
            alarmMgr.setAndAllowWhileIdle(wakeupType, setTime, appIntent)
            val handlerIntent = pendingIntent(typeEx)
            if (handlerIntent != null) {
                alarmMgr.setExact(wakeupType, setTime, handlerIntent)
            }
        }
        else {
            Logs.i(LOG_TAG, "setAlarm: "+tag+", mode="+type+", time="+unixTimeMS.dtz)
            // Below API 23 the main alarm repeats daily at the given wall-clock time, and the
            // companion type fires once, exactly, at the first occurrence.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, unixTimeMS, AlarmManager.INTERVAL_DAY, appIntent)
            // Exact alarm in addition to the repeating one
            val handlerIntent = pendingIntent(typeEx)
            if (handlerIntent != null) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, unixTimeMS, handlerIntent)
            }
        }
    }

    /**
     * Skipped while TrackingService reports location blocked. The stored value is the previous
     * setTime, so the difference equals the time since the last scheduling, and calls within two
     * minutes of it return early. For example, scheduling at elapsed 500000 stores 620000; a call
     * at 600000 gives 720000, a difference of 100000, which is at most 120000 and so skipped.
     */
    fun setAlarmPeriodicAutoStart() {
        if (TrackingService.isBlockedLocation("setAlarmPeriodicAutoStart")) return

        val autoStartInterval = AUTO_START_INTERVAL

        val setTime = SystemClock.elapsedRealtime() + autoStartInterval
        if (abs(mAlarmsBufferTime[TYPE_PERIODIC_AUTO_START] - setTime) <= autoStartInterval) {
            Log.d(LOG_TAG, "setAlarmPeriodicAutoStart - skipped - already set")
            return
        }
        mAlarmsBufferTime[TYPE_PERIODIC_AUTO_START] = setTime

        val appIntent = pendingIntent(TYPE_PERIODIC_AUTO_START) ?: return
        val appContext = MainApplication.contextNullable?.applicationContext ?: return

        val wakeupType = AlarmManager.ELAPSED_REALTIME_WAKEUP

        val alarmManager = ContextCompat.getSystemService(appContext, AlarmManager::class.java)
        if (alarmManager == null) {
            Logs.e(LOG_TAG, "setAlarmPeriodicAutoStart: alarmManager is null!")
            return
        }

        // On API 31+ the alarm starts TrackingService itself, and only with exact-alarm
        // permission; without it nothing is scheduled. Below 31, an RTC_WAKEUP exact alarm
        // delivers this type's broadcast.
        if (Build.VERSION.SDK_INT >= 31) {
            if (alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(
                    wakeupType, setTime, serviceStartIntent(TYPE_PERIODIC_AUTO_START)
                )
            } else {
                Logs.ne(LOG_TAG, "setAlarmPeriodicAutoStart: Unable to start playback service: No permission SCHEDULE_EXACT_ALARM")
            }
        }
        else {
            val deltaMillis = autoStartInterval
            val realTime = System.currentTimeMillis() + deltaMillis
            Logs.i(LOG_TAG, "Periodic alarm setExact: time=" + realTime.dtz)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                realTime, appIntent)
        }
    }

    /**
     * Targets ten seconds ahead. Integer division skips a target within 10999 ms of the stored
     * one. The stored time is written only after the alarm is actually set, so a refused attempt
     * does not block the next call.
     */
    fun setAlarmExactForStartTrackingServiceSDK31AndAbove() {
        if (Build.VERSION.SDK_INT < 31) {
            Logs.e(LOG_TAG, "Try to run setAlarmExactForStartTrackingServiceSDK31AndAbove on SDK < 31 (SDK here: ${Build.VERSION.SDK_INT})")
            return
        }

        val appContext = MainApplication.contextNullable?.applicationContext ?: return
        val deltaMillis = 10000L
        val setTime = SystemClock.elapsedRealtime() + deltaMillis
        val type = TYPE_START_WORK_FROM_APP_BKG
        if (abs(mAlarmsBufferTime[type]-setTime)/1000 <= 10) { //deltaMillis is 10000
            Log.d(LOG_TAG, "setAlarmExactForStartTrackingServiceSDK31AndAbove: skipped - already set")
            return
        }
        val alarmManager = ContextCompat.getSystemService(appContext, AlarmManager::class.java)
        if (alarmManager == null) {
            Logs.e(LOG_TAG, "setAlarmExactForStartTrackingServiceSDK31AndAbove: alarmManager is null!")
            return
        }
        if (alarmManager.canScheduleExactAlarms())
        {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, setTime, serviceStartIntent(type)
            )
            // The logged wall time adds the same 10 s to RTime.exact, matching the elapsedRealtime
            // target.
            Logs.i(LOG_TAG, "setAlarmExactForStartTrackingServiceSDK31AndAbove: set TYPE_START_WORK_FROM_APP_BKG at " + (RTime.exact+deltaMillis).dt)
            mAlarmsBufferTime[type] = setTime
        }
        else {
            Logs.ne(LOG_TAG, "setAlarmExactForStartTrackingServiceSDK31AndAbove: Unable to start playback service: No permission SCHEDULE_EXACT_ALARM")
        }
    }

    /**
     * Cancel matches on request code and intent target, not extras, so the rebuilt broadcast
     * intents remove alarms of all six types. On API 31+ the foreground-service alarms for types 2
     * and 3 are separate PendingIntents and are cancelled as well. If the context is missing, the
     * method returns before the buffer is zeroed.
     */
    fun clear() {
        val appContext = MainApplication.contextNullable?.applicationContext
        if (appContext == null) {
            Logs.e(LOG_TAG, "clearAlarms: appContext is null!")
            return
        }

        val alarmMgr = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        var handlerIntent = pendingIntent(TYPE_START_WORK)
        if (handlerIntent != null) {
            alarmMgr.cancel(handlerIntent)
        }
        handlerIntent = pendingIntent(TYPE_STOP_WORK)
        if (handlerIntent != null) {
            alarmMgr.cancel(handlerIntent)
        }
        handlerIntent = pendingIntent(TYPE_START_WORK_EXACT)
        if (handlerIntent != null) {
            alarmMgr.cancel(handlerIntent)
        }
        handlerIntent = pendingIntent(TYPE_STOP_WORK_EXACT)
        if (handlerIntent != null) {
            alarmMgr.cancel(handlerIntent)
        }
        handlerIntent = pendingIntent(TYPE_START_WORK_FROM_APP_BKG)
        if (handlerIntent != null) {
            alarmMgr.cancel(handlerIntent)
        }
        handlerIntent = pendingIntent(TYPE_PERIODIC_AUTO_START)
        if (handlerIntent != null) {
            alarmMgr.cancel(handlerIntent)
        }
        if (Build.VERSION.SDK_INT >= 31) {
            for (type in arrayOf(TYPE_START_WORK_FROM_APP_BKG, TYPE_PERIODIC_AUTO_START)) {
                alarmMgr.cancel(serviceStartIntent(type))
            }
        }
        mAlarmsBufferTime.fill(0L)
    }

    companion object {
        const val LOG_TAG = "AlarmHelper"
        /**
         * Types 4 and 5 serve only as setAlarm's exact companions and never index the buffer.
         */
        const val TYPE_START_WORK = 0
        const val TYPE_STOP_WORK = 1
        const val TYPE_START_WORK_FROM_APP_BKG = 2
        const val TYPE_PERIODIC_AUTO_START = 3
        const val TYPE_START_WORK_EXACT = 4
        const val TYPE_STOP_WORK_EXACT = 5
        /**
         * Two minutes in milliseconds, used both as the delay and as the skip window.
         */
        private const val AUTO_START_INTERVAL = 2*60000L
    }
}
