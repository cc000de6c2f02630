/*
 * Boots the application and then keeps it running. At start it installs a crash handler that can
 * switch the app to safe mode, records restart times, sets up settings, the database and the
 * login, and starts a 10-second periodic task that follows the process lifecycle. Each tick
 * detects skipped time and wall-clock jumps and handles a change of date; once a minute it also
 * writes device state, checks the payment status, rearms the auto-start alarm and keeps
 * TrackingService alive; once a day it prunes old rows. GPS state changes are written to history
 * and shown to the user as a notification, toast or vibration. The companion reaches the instance
 * through a weak reference set in onCreate, so helpers that use `context` throw until onCreate has
 * run.
 */
package com.renvabex.tochki.app

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.preference.PreferenceManager
import com.google.android.gms.common.util.ProcessUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.setCustomKeys
import com.renvabex.tochki.R
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.broadcastReceivers.OnTimeChangeReceiver
import com.renvabex.tochki.data.RDataBaseHelper
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.SysValues
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.entities.routes.todoList.TodoList
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.fcm.PushHandler
import com.renvabex.tochki.fcm.pushMessages.PushMessage
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.GPSState
import com.renvabex.tochki.trackingService.RawTrack
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.PeriodicTask
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.ServerTime
import com.renvabex.tochki.util.edit
import com.renvabex.tochki.util.geo.VandalZone
import com.renvabex.tochki.util.geo.optimiser.optimiser2.Anomaly
import com.renvabex.tochki.util.geo.optimiser.optimiser2.SmoothedTrack
import com.renvabex.tochki.util.separateThousands
import com.renvabex.tochki.util.isDeviceHuawei
import com.renvabex.tochki.util.isDeviceSamsung
import com.renvabex.tochki.util.isDeviceXiaomi
import com.renvabex.tochki.util.isNetworkAvailable
import com.renvabex.tochki.util.isServiceRunning
import com.renvabex.tochki.util.log.FLog
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.longToast
import com.renvabex.tochki.util.normalizeForDeviceStateValue
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.runDelayedInBackground
import com.renvabex.tochki.util.runOnUiThread
import com.renvabex.tochki.util.toLongSafe
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.toastErr
import com.renvabex.tochki.util.tryToStart
import com.renvabex.tochki.util.vibrate
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.lang.ref.WeakReference
import java.util.Calendar
import kotlin.math.abs
import kotlin.system.exitProcess
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.RTime.toStringTimeHHMM

/**
 * Holds the process-wide state for timing, GPS status and foreground tracking that the periodic
 * task, the lifecycle observer and the companion helpers all read and update.
 */
class MainApplication : Application() {
    /**
     * Drives the staged first load from the server. netInitialLoader observes it, each stage value
     * makes initialLoadForStage set the next one, and END_INIT ends the chain by requesting the
     * profile. initConnectionAndDB sets START_INIT when there is no login or the local database is
     * empty.
     */
    val mNetInitialLoadStage = MutableLiveData<Net.InitialLoadStage>()

    /**
     * Starts true on SDK 32 and above. It is set true again when a service start on S+ cannot use
     * startForegroundService, and cleared after one succeeds; ON_START in AppLifecycleObserver
     * retries the start while it is true.
     */
    private var mNeedToStartTrackingServiceForAndroidAPI31 : Boolean = (Build.VERSION.SDK_INT >= 32)

    /**
     * Baseline readings for checkTime, one from elapsedRealtime and one from the wall clock. Zero
     * means no check has happened yet, so the first call returns 0.
     */
    private var mLastSysRealTime = 0L
    private var mLastLocalTime = 0L
    /**
     * Once true, checkExactTimeOfSystemReboot does nothing for the rest of this process.
     */
    private var mSystemRestartTimeIsChecked = false
    /**
     * elapsedRealtime when the daily cleanup last started successfully. Zero makes the cleanup run
     * on the first tick.
     */
    private var mLastRunOnDailyTime = 0L
    /** Увеличивается при каждом вызове onCreate(). */
    private var mAppCreateCounter = 0L
    /**
     * Read by lifetimeCreation(). It differs from mSysRealTimeOfAppStart, which is taken when the
     * instance is constructed.
     */
    private var mSysRealTimeOfAppCreate = 0L
    private val mServerTime = ServerTime()

    /**
     * Set on ON_START and cleared on ON_STOP by AppLifecycleObserver. It decides whether a
     * foreground service may be started on S+, how often the payment status is checked, and
     * whether the restart flag can be cleared.
     */
    private var mAppInForeground = false
    /**
     * Last GPS state written to history. It stays null until the first updateGPSState, and that
     * first change also records an app-off entry.
     */
    private var mGPSState: GPSState.State? = null
    /**
     * elapsedRealtime of the last GPS warning. Both warning branches in updateGPSState share it,
     * so together they warn at most once per 60 s.
     */
    private var mLastVibrateWarningGPS = 0L

    /** Хелпер для показа чего-то только одним тостом */
    val mOneToast = OneToast()

    // Периодическая задача приложения (раз в 10 секунд)
    private var mPeriodicTask: PeriodicTask? = null
    /**
     * elapsedRealtime of the last per-minute block. Zero makes that block run on the first tick
     * and take its first-call branch.
     */
    private var mPeriodicTaskEveryMinuteLastCall = 0L
    /**
     * RTime.exact of the previous tick. Comparing it with the current tick detects a change of
     * date.
     */
    private var mPeriodicTaskTimeOfLastCall = 0L

    /**
     * Taken when the instance is constructed, before onCreate, and used by lifetime().
     */
    private val mSysRealTimeOfAppStart = SystemClock.elapsedRealtime()

    /** Хелпер для запуска экзакт разовых будильников */
    private val mAlarmHelper = AlarmHelper()

    /**
     * The order of steps matters. sApp must be set before anything reads the companion `context`,
     * the crash handler is installed before the rest of setup, and isSafeMode is decided before
     * the start-time list and initConnectionAndDB, which both skip work in safe mode.
     */
    override fun onCreate() {
        super.onCreate()

        mSysRealTimeOfAppCreate = SystemClock.elapsedRealtime()

        // sApp is set right after this, so companion accessors such as `context` work for every
        // step below.
        mAppCreateCounter++
        sApp = WeakReference(this)

        RTime.initClass()
        // Marks the log line when the current process name differs from the package name, because
        // onCreate runs again in every process of the app.
        Logs.ni("MainApplication", "onCreate (run app) ver: 1.3.41.4" +
                (if (packageName != ProcessUtils.getMyProcessName()) ", isMainProcess: false!!!" else "") +
                " =========="
        )

        // Runs before the crash handler and before isNeedSafeMode, so crash times saved by a
        // different app version cannot push this version into safe mode.
        CrashStatistics.clearCrashTimesIfChangedAppVersion(this)

        // The previous handler is kept and called last, so the default crash behaviour still
        // follows the app's own logging.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            Logs.eSave("MainApplication", "Uncaught Exception! =======")
            FLog.eSave("MainApplication", Log.getStackTraceString(ex))
            Log.e("MainApplication", "Uncaught Exception", ex)

            // The saved crash time is what isNeedSafeMode reads on the next start.
            CrashStatistics.saveCrashTime(this)

            defaultHandler?.uncaughtException(thread, ex)
        }

        // Если приложение часто падает, то запускаемся в безопасном режиме.
        if (CrashStatistics.isNeedSafeMode(this)) {
            // This is the only place isSafeMode becomes true, because its setter is private. Safe
            // mode skips the database upgrade, the start-time bookkeeping, the initial load and
            // the service start.
            isSafeMode = true
            Log.e("MainApplication", "Set app to safe mode!")
        }

        // Returns at once in safe mode, which is why it runs after the safe-mode decision.
        onAppStartCheckAndUpdateAppStartTimeList()

        // Подписываемся на вход и выход из приложения
        val lifecycleObserver = AppLifecycleObserver()
        // The process lifecycle, not any single activity, drives mAppInForeground and the deferred
        // service start.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        Settings.onCreateMainApplication()

        // Очищаем временную папку
        FileUtils.clearTempDir()

        // Sets the stage to NONE and attaches the observer before initConnectionAndDB can set
        // START_INIT.
        netInitialLoader()

        // Active connection & Database init
        initConnectionAndDB()

        Logs.i("MainApplication", "onCreate continue: (full ver: ${Settings.Ver.getFullName(true)}" +
                ", uid: ${Settings.Account.uid}, appId: ${Net.appId}) ==========")

        // Configure crash logger
        Crashlytics.setKeys()

        // Logs each power-save mode change for the life of the process. On SDK 33 and above the
        // receiver is registered as not exported.
        val filt0 = IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED")
        val mMessagePowerSaveModeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Logs.i(LOG_TAG, "Power save mode changed: ${isDevicePowerSaveMode()}")
            }
        }
        // androidx.core 1.5 has no ContextCompat.registerReceiver(..., flags): the flag is passed where the OS has it.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(mMessagePowerSaveModeReceiver, filt0, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(mMessagePowerSaveModeReceiver, filt0)

        // The task is bound to the process lifecycle owner and runs the block below every
        // PERIODIC_APP_TASK_INTERVAL (10 s).
        mPeriodicTask = PeriodicTask(ProcessLifecycleOwner.get())
        mPeriodicTask!!.start(PERIODIC_APP_TASK_INTERVAL) {
            if (mPeriodicTaskTimeOfLastCall == 0L) Logs.i(LOG_TAG, "Periodic: start")

            // Real time elapsed since the previous checkTime call. It is 0 on the first tick, and
            // a wall-clock jump is reported as a side effect.
            val diff = checkTime()
            val workTimeNow = WorkSchedule.isWorkTimeNow("App.Periodic")
            // Logs only when the gap differs from 10 s by more than 20 s, in practice when it
            // exceeds 30 s. For example, diff = 45 000 ms logs "cycles: 4" because the division is
            // on whole numbers.
            if (workTimeNow && abs(diff - PERIODIC_APP_TASK_INTERVAL) > PERIODIC_APP_TASK_INTERVAL * 2)
                Logs.w(LOG_TAG, "Periodic: skipped time: ${RTime.getDHMS(diff)}, cycles: ${diff / PERIODIC_APP_TASK_INTERVAL}")

            // A gap longer than 2 minutes is recorded as app-off in the GPS history even outside
            // work time.
            if (diff > 2 * 60 * 1000) GPSState.dbSaveAppIsOffToHistory()

            // Inside work time, gaps over 3 minutes are also logged to the notable log, and gaps
            // over 2 minutes are stored as an app pause of diff ms.
            if (workTimeNow && diff > 3 * 60 * 1000) Logs.nw(LOG_TAG, "Periodic: skipped time: ${RTime.getDHMS(diff)}!!!")
            if (workTimeNow && diff > 2 * 60 * 1000) AppState.dbWriteAppPause(diff)

            // Costs nothing once the reboot time has been settled for this process.
            checkExactTimeOfSystemReboot()

            // The first tick only stores the time. After that, two ticks on different days, such
            // as 23:59:55 and 00:00:05, have different startOfDay values and refresh the visit
            // plan for the current day.
            if (mPeriodicTaskTimeOfLastCall == 0L) {
                mPeriodicTaskTimeOfLastCall = RTime.exact
            } else {
                val startOfDayLastCall = RTime.startOfDay(mPeriodicTaskTimeOfLastCall)
                val startOfDayCurrent = RTime.startOfDay(RTime.exact)
                if (startOfDayLastCall != startOfDayCurrent) {
                    Logs.i(LOG_TAG, "Periodic: Changed date " +
                            "from ${mPeriodicTaskTimeOfLastCall.dtz} " +
                            "to ${RTime.exact.dtz}. Calling onUpdateVisitPlan()")
                    onUpdateVisitPlan(true)
                }
                mPeriodicTaskTimeOfLastCall = RTime.exact
            }

            // 1 минута
            val isInternetOn = isNetworkAvailable()
            val todaySysTime = SystemClock.elapsedRealtime()
            // The threshold is 59 s rather than 60 so that six slightly early ticks still qualify.
            // At 9.9 s per tick, six ticks give 59.4 s, which passes here but would fail a 60 s
            // check until the seventh tick.
            if (todaySysTime - mPeriodicTaskEveryMinuteLastCall >= 59 * 1000) {
                Logs.i(LOG_TAG, "Periodic: next minute")

                // On the first minute only the GPS state is refreshed. Later minutes write device
                // state and may clear the restart flag.
                if (mPeriodicTaskEveryMinuteLastCall == 0L) {
                    updateGPSState(false)
                } else {
                    SysValues.dbWriteDeviceState()
                    checkLastAppStartTime()
                }

                mPeriodicTaskEveryMinuteLastCall = todaySysTime

                val batteryLevel = batteryLevel()
                val isCharging = batteryIsCharging()
                val isPowerSaveMode = isDevicePowerSaveMode()

                val charg = if (isCharging) "[+]" else ""
                // isDevicePowerSaveMode returns null when the setting cannot be read, which the
                // log shows as "power save unknown!".
                val powerSave = when(isPowerSaveMode) {
                    true -> ", power save"
                    false -> ""
                    null -> ", power save unknown!"
                }

                // For example, 87 percent while charging in power-save mode gives "87[+], power
                // save".
                val battery = "$batteryLevel$charg" + powerSave

                val text = "Periodic: isInternetOn = $isInternetOn " +
                        "(ConnectionState = ${Net.connectionState}), battery: $battery"

                // The log level rises to a warning while there is no network.
                if (isInternetOn) Logs.i(LOG_TAG, text) else Logs.w(LOG_TAG, text)

                checkPaymentRequiredState()

                // Проверяем, не ставится ли приложение на паузу слишком часто
                if (AppState.canCheck()) isAppPausedTooOften = AppState.checkAppPausedTooOften()

                // Rearmed every minute while the task runs.
                mAlarmHelper.setAlarmPeriodicAutoStart()

                // A stopped service is restarted without the forced flag, so on S+ in the
                // background the start is deferred to an alarm and the next ON_START.
                if (this.isServiceRunning(TrackingService::class.java)) {
                    Logs.i(LOG_TAG, "TSv9Life: service works")

                } else {
                    Logs.ne(LOG_TAG, "TSv9Life: service not works! Restart service...")
                    handleTrackingService("PeriodicTask", false)
                }

                // The update check and the zone list need the network, so they only run once a
                // minute while online.
                if (isInternetOn) {
                    // Проверить обновление приложения (если требуется).
                    AppUpdater.LastCheck.checkIfRequired()

                    VandalZone.Net.getListIfRequired(false)
                }
            } // конец каждые 60 сек

            // Net is told the current connectivity on every tick, not only once a minute.
            Net.setInternetConnectionEstablished(isInternetOn)

            if (isInternetOn) {
                // isNeedToPost can be null, and only an explicit true reposts the token.
                if (Net.FCM.isNeedToPost == true) Net.repostFCMToken()

                // Отправлять задачи и вендоров на сервер (если требуется)
                Net.sendVendorsAndTasksToServer()

                OnTimeChangeReceiver.netSendToServer()

                // Проверяем сообщения и обрабатываем их что нужно.
                if (PushHandler.canHandleNext) PushHandler.handleNext()

                Anomaly.netGetListIfRequired(false)
            } // конец в сети

            // Очистка базы - при запуске и далее раз в сутки.
            if (mLastRunOnDailyTime == 0L || SystemClock.elapsedRealtime() - mLastRunOnDailyTime >= 24 * 60 * 60 * 1000) {
                val lastTime = mLastRunOnDailyTime
                val tag = if (mLastRunOnDailyTime == 0L) "app_start" else "auto"
                mLastRunOnDailyTime = SystemClock.elapsedRealtime()
                // Запускаем долгий процесс и если успешно запустилось, то продолжаем.
                val mainChainContinue = clearOldData(tag)
                if (mainChainContinue) {
                    Vendor.Companion.Checker.checkLatlonFromAllClients(tag)
                } else {
                    // Вернем старое значение если не удалось запустить процесс.
                    mLastRunOnDailyTime = lastTime
                }
            }

            // A non-forced call: it writes history only on a change, but can still raise the
            // once-a-minute warnings.
            updateGPSState(false)
        }

        Net.v.connectionState.subscribeAndInvoke(this) {
        }
    }

    /**
     * Deletes rows older than the cutoff from the track, GPS-state, app-state and network-stat
     * tables, then returns true. A non-zero beforeTime is used as the cutoff as given. Otherwise
     * the cutoff is the start of the current day minus 15 days, for example day D at 14:00 gives D
     * 00:00 minus 1 296 000 000 ms. The `return false` inside `let` leaves the whole function when
     * no exact time from the server or GPS is known yet.
     */
    fun clearOldData(tag: String, beforeTime: Long = 0L): Boolean {
        val before =
            if (beforeTime != 0L) beforeTime
            else {
                RTime.exactTimeFromServerOrGPS.let { time ->
                    if (time == 0L) {
                        Logs.w("clearOldData", "clearOldData($tag): cancel - can't get exact time!")
                        return false
                    } else {
                        RTime.startOfDay(time) - (15 * 24 * 60 * 60 * 1000) // 15 дней назад
                    }
                }
            }

        // The size read before deleting is used to report the freed space. Sizes are shown in
        // whole kilobytes through integer division by 1024.
        val dbSize = RDatabase.size
        Logs.i(LOG_TAG, "run clearOldData(): tag = $tag, before = ${before.dtz}, " +
                "DBSize = ${(dbSize / 1024).separateThousands} kb")

        val startTime = SystemClock.uptimeMillis()
        // Stores the start time and tag of this run under key 9.
        SysValues.dbWriteDateTime(9, RTime.exact, tag)

        // The tables are cleared one after another on the calling thread, and the time taken is
        // measured with uptimeMillis.
        RawTrack.dbClear(before)
        SmoothedTrack.dbClear(before)
        GPSState.dbClear(before)
        AppState.dbClear(before)
        Net.mNetStat.dbClear(before)
        val endTime = SystemClock.uptimeMillis()
        val dbFreeSize = dbSize - RDatabase.size

        Logs.i(LOG_TAG, "end clearOldData(): tag = $tag, duration = " +
                "${(endTime - startTime).separateThousands} ms, " +
                "DBNewSize = ${(RDatabase.size / 1024).separateThousands} kb" +
                " (free ${(dbFreeSize / 1024).separateThousands} kb)")

        return true
    }

    /*** Возвращает время (по системным часам), прошедшее с последней проверки. */
    fun checkTime(): Long {
        val newCLocTime = Calendar.getInstance().timeInMillis
        val newSysRealTime = SystemClock.elapsedRealtime()

        val oldSysRealTime = mLastSysRealTime
        val oldCLocTime = mLastLocalTime

        // Сохраняем новое время
        mLastSysRealTime = newSysRealTime
        mLastLocalTime = newCLocTime

        var diff = 0L
        // Without a baseline the first call only stores it and returns 0.
        if (oldSysRealTime != 0L) {
            diff = newSysRealTime - oldSysRealTime
            val leap = newCLocTime - oldCLocTime
            val isLeap = abs(diff - leap) > 60 * 1000 // проверяем промежуток больше 60 сек
            if (isLeap) OnTimeChangeReceiver.onReceive(null, leap)
        }

        return diff
    }

    /*** Время запусков приложения, хранится в БД строкой через запятую. */
    private fun getAppStartTimeList(): MutableList<Long> {
        val dbValue = SysValues.dbRead(13, "")

        if (dbValue.isEmpty()) {
            return mutableListOf()
        } else {
            return dbValue.split(",", limit = 5).map { it.toLongSafe() }.toMutableList()
        }
    }

    /**
     * Prepends the current start time, sets isAppRestartsTooOften when at least three consecutive
     * gaps fall between 1 ms and 3 minutes, and stores the 5 newest times. For example, starts at
     * 1 000 000, 950 000, 900 000 and 850 000 ms give three gaps of 50 000 ms, so the flag is set.
     * After a reboot elapsedRealtime starts again from a small value, so the first gap is negative
     * and the loop stops at once.
     */
    private fun onAppStartCheckAndUpdateAppStartTimeList() {
        if (isSafeMode) return

        val timeList = getAppStartTimeList()

        // With no history, only the current time is stored and the flag is cleared.
        if (timeList.isEmpty()) {
            SysValues.dbWriteLong(13, SystemClock.elapsedRealtime())
            isAppRestartsTooOften = false
            return
        } else {
            timeList.add(0, SystemClock.elapsedRealtime())
        }

        var countApp3minAgo = 0
        // Only a first gap out of range stops the count. Later gaps out of range are simply not
        // counted.
        for (index in 1..timeList.lastIndex) {
            val diff = timeList[index - 1] - timeList[index]
            if (diff in 1..180000) {
                countApp3minAgo++
            } else if (index == 1) {
                break // Если предыдущее условие не сработало, то выходим, так как список упорядочен по убыванию.
            }
        }

        isAppRestartsTooOften = countApp3minAgo >= 3

        // Определяем, сколько значений нужно записывать (первые 5 или меньше).
        val lastIndex = (timeList.lastIndex).coerceAtMost(4)
        var text = ""
        for (index in 0..lastIndex) {
            val value = timeList[index]
            if (text.isEmpty()) text = value.toString() else text += ",$value"
            if (index == lastIndex) break
        }
        SysValues.dbWrite(13, text)
    }

    /**
     * Runs once a minute after the first. It only ever clears the flag, and only when the latest
     * start is more than 3 minutes old and the app is in the background.
     */
    private fun checkLastAppStartTime() {
        val timeList = getAppStartTimeList()
        if (timeList.isEmpty()) return
        val inActiveTime = SystemClock.elapsedRealtime() - timeList.first()
        if (inActiveTime > 3 * 60 * 1000 && !mAppInForeground) {
            isAppRestartsTooOften = false
        }
    }

    /**
     * Keeps only the newest start time, so the next start has just one earlier time to compare
     * with, and clears the flag.
     */
    fun clearAppStartTimeList() {
        val timeList = getAppStartTimeList()
        val text = if (timeList.isEmpty()) "" else timeList.first().toString()
        SysValues.dbWrite(13, text)
        isAppRestartsTooOften = false
    }

    /**
     * Works out the boot moment as exact time minus elapsedRealtime and compares it with the value
     * stored under key 10. Values within 5 minutes of each other count as the same boot. For
     * example, a stored 08:00:00 and a computed 08:02:00 differ by 2 minutes, so nothing is
     * written. A larger gap is logged as a fresh reboot and stored.
     */
    private fun checkExactTimeOfSystemReboot() {
        if (mSystemRestartTimeIsChecked) return

        // Returns without setting the flag, so the check is tried again on the next tick once
        // exact time is known.
        if (RTime.exactTimeFromServerOrGPS == 0L) return

        val dbExactTimeOfSystemReboot = SysValues.dbReadDateTime(10)
        val sysRealtime = RTime.exactTimeFromServerOrGPS - SystemClock.elapsedRealtime()

        if (dbExactTimeOfSystemReboot == 0L) {
            SysValues.dbWriteDateTime(10, sysRealtime)
            mSystemRestartTimeIsChecked = true
            return
        }

        // Если разница меньше 5 минут, то это та же перезагрузка ОС
        val diff = sysRealtime - dbExactTimeOfSystemReboot
        if (abs(diff) < 5 * 60 * 1000) {
            mSystemRestartTimeIsChecked = true
            return
        }

        SysValues.dbWriteDateTime(10, sysRealtime)

        Logs.nw(LOG_TAG, "Fresh OS reboot at: ${sysRealtime.dtz}. " +
                "Prev reboot: ${dbExactTimeOfSystemReboot.dtz}")

        mSystemRestartTimeIsChecked = true
    }

    /**
     * Writes Ok to history unless the current state is already Ok or Fake.
     */
    private fun gpsStateTrySaveOk() {
        if (mGPSState == GPSState.State.Ok || mGPSState == GPSState.State.Fake) {
            return
        }

        updateGPSState(true, true)
    }

    /**
     * Reads the GPS state from TrackingService, or uses Ok when setOk is true, and writes it to
     * history when it changed or when force is set. It then raises warnings. When the new state is
     * Ok, or tracking should not be running, the GPS notification is cancelled and the method
     * returns before the warnings.
     */
    fun updateGPSState(force: Boolean, setOk: Boolean = false) {
        val shouldBeRunning = TrackingService.isTrackingShouldNowBeRunning()
        val newState = if (setOk) GPSState.State.Ok else TrackingService.gpsState()

        if (mGPSState != newState || force) {
            val oldState = mGPSState
            mGPSState = newState

            // The very first recorded state is preceded by an app-off history entry.
            if (oldState == null) GPSState.dbSaveAppIsOffToHistory()

            newState.dbSaveToHistory(oldState)

            Logs.i(LOG_TAG, "***** GPS state: $mGPSState${if (setOk) "(setOk)" else ""}, old: $oldState")

            // Off is reported as a notification only when the TrackingService state also counts as
            // not working.
            if (isGPSnotWork() && newState == GPSState.State.Off) {
                val timePrefix = RTime.exact.toStringTimeHHMM()

                showGPSNotification("${newState.messageAndIcon} $timePrefix", newState.name)
            }

            if (mGPSState == GPSState.State.Ok || !shouldBeRunning) {
                cancelGPSNotification()
                return
            }
        }

        // Off gives a toast and a 150 ms vibration at most once a minute, and only when the
        // GPS-off alarm setting is on.
        if (mGPSState == GPSState.State.Off && isGPSnotWork() && Settings.GPS.alarmIfGPSisOff) {
            // Предупреждаем не чаще раза в минуту
            if (SystemClock.elapsedRealtime() - mLastVibrateWarningGPS >= 60 * 1000) {
                mLastVibrateWarningGPS = SystemClock.elapsedRealtime()
                Companion.oneToast(GPSState.State.Off.message)
                vibrate(150)
            }
        } else if (shouldBeRunning && Settings.GPS.alarmIfGPSisOff &&
            (mGPSState == GPSState.State.WaitSignal || mGPSState == GPSState.State.LowQuality)) {
            val lastPoint = EventHandler.getLastActualCoordinatesTime()
            val lastPointTime = lastPoint.first
            val lastPointIsOnline = lastPoint.second

            if (!lastPointIsOnline && SystemClock.elapsedRealtime() - mLastVibrateWarningGPS >= 60 * 1000) {
                mLastVibrateWarningGPS = SystemClock.elapsedRealtime()

                val timePrefix = lastPointTime?.let { it.toStringTimeHHMM() } ?: ""
                showGPSNotification("${newState.messageAndIcon} $timePrefix", newState.name)
                vibrate(150)
            }
        }
    }

    /** Если требуется оплата, то проверяем профиль: в активном режиме - каждую минуту,
     * в фоне - тем реже, чем больше времени прошло с начала требования оплаты. */
    private fun checkPaymentRequiredState() {
        // check(true) writes paymentRequiredLastCheckTime when the profile request calls back; the
        // call without an argument does not.
        fun check(skipUpdateLastCheckTime: Boolean = false) {
            Logs.i(LOG_TAG, "checkPaymentRequiredState()")
            UserAccount.netGetProfile {
                if (skipUpdateLastCheckTime) Settings.Account.paymentRequiredLastCheckTime = RTime.exact
            }
        }

        // Только при оплате и при наличии даты начала требования оплаты.
        if (!Net.isPaymentRequired() || Settings.Account.paymentRequiredSince == 0L) return

        // В фоне после этого срока не проверяем
        val backgroundPeriod = 7 * 24 * 60 * 60 * 1000L
        // Первые сутки
        val normalPeriod = 24 * 60 * 60 * 1000L
        // Интервал проверок в первые сутки
        val firstDayCheckPeriod = 10 * 60 * 1000L
        // Интервал проверок до 48 часов
        val expandedVerPeriod = 15 * 60 * 1000L
        // Интервал проверок после 48 часов
        val expandedVerPeriod2 = 1 * 60 * 60 * 1000L
        // 48 часов
        val UINotSinceTime2 = 48 * 60 * 60 * 1000L

        val nowTime = RTime.exact
        val lastCheckTime = Settings.Account.paymentRequiredLastCheckTime
        val since = nowTime - Settings.Account.paymentRequiredSince

        if (!mAppInForeground &&
            since >= backgroundPeriod) return

        if (mAppInForeground) {
            check(true)
            return
        }

        // В фоне, проверок еще не было.
        if (Settings.Account.paymentRequiredLastCheckTime == 0L) {
            check()
            return
        }

        // Time since the last check, compared against the interval for the current period.
        val checkedRequired = nowTime - lastCheckTime

        if (since <= normalPeriod) {
            if (checkedRequired >= firstDayCheckPeriod) check()
            return
        }

        // Ignore if TrackingService should not be running
        if (!TrackingService.isTrackingShouldNowBeRunning()) return

        if (since <= UINotSinceTime2) {
            if (checkedRequired >= expandedVerPeriod) check()
            return
        }

        if (checkedRequired >= expandedVerPeriod2) check()
    }

    override fun onTerminate() {
        super.onTerminate()
        Logs.i(LOG_TAG, "MainApplication onTerminate")
    }

    /** Следим за этапами начальной загрузки данных с сервера. */
    private fun netInitialLoader() {
        mNetInitialLoadStage.value = Net.InitialLoadStage.NONE

        mNetInitialLoadStage.observe(ProcessLifecycleOwner.get()) {
            if (it == null) Log.d(LOG_TAG, "mNetInitialLoadStage new value: null")
            else Log.d(LOG_TAG, "mNetInitialLoadStage new value: ${it}")

            when (it) {
                Net.InitialLoadStage.NONE -> Log.d(LOG_TAG, "mNetInitialLoadStage - initial state NONE")

                Net.InitialLoadStage.END_INIT -> {
                    Log.d(LOG_TAG, "mNetInitialLoadStage - end of initial loading - success")
                    startForFilledLocalDB("on Net.InitialLoadStage.END_INIT")
                }

                else -> {
                    initialLoadForStage(it)
                }
            }
        }
    }

    /*** Init connections and database. When login - loading from Net, start TS. */
    fun initConnectionAndDB() {
        // The database upgrade or clear runs before the user is read from it.
        if (!isSafeMode) RDataBaseHelper.clearOrUpgradeIfRequired(RDatabase.getInstance(context), context)

        val user = UserAccount.dbGetCurrent()

        val haveLogin = user != null && user.uid != 0L && user.jwt.length > 0

        if (haveLogin) {
            Net.initRestRenvabex()
            Net.setRestControlToWorkMode()

            PushHandler.netUpdateFCMTokenOnServer()
        } else UserAccount.clearEverywhere()

        AppUpdater.Rest.init()

        if (!isSafeMode) {
            if (haveLogin && !RDatabase.getInstance(context).isEmptyDB) {
                startForFilledLocalDB("from initConnectionAndDB")
            } else mNetInitialLoadStage.setValue(Net.InitialLoadStage.START_INIT)

            handleTrackingService("initConnectionAndDB")
        }
    }


    /** Локальная БД заполнена - запрашиваем профиль с сервера. */
    private fun startForFilledLocalDB(logParam: String) {
        Log.d(LOG_TAG, "Run startForFilledLocalDB($logParam)")

        UserAccount.netGetProfile { }
    }

    /**
     * Uses the same notification id as showGPSNotification.
     */
    private fun cancelGPSNotification() {
        val notificationManager  = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(54322)
    }

    /** Показываем уведомление о состоянии GPS */
    private fun showGPSNotification(message: String, key: String) {
        val contextCompat = context.applicationContext
        val notificationManager  = contextCompat
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val newIconId = R.drawable.ic_warning
        val uid = 54322

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val currentExistNotification = notificationManager.activeNotifications.find { it.id == uid }
            if (currentExistNotification != null) {
                val oldKey = currentExistNotification.notification.extras.getString("key")
                if (oldKey == key) return

                notificationManager.cancel(uid)
            }
        }

        // Channels exist only on O and above. Creating one whose id already exists does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "WARNING_CHANNEL"
            val channelDescription = "Warning channel"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelDescription, importance).apply {
                description = channelDescription

                this.enableLights(true)
                this.lightColor = Color.RED
                this.enableVibration(true)
                this.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                this.importance = importance
            }

            notificationManager.createNotificationChannel(channel)
        }

        val notificationIntent = Intent(contextCompat, MainActivity::class.java)
        notificationIntent.action = Intent.ACTION_MAIN
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP

        notificationIntent.putExtra("appWarningNotificationClick", true)
        // The immutable flag is added on M and above, where it exists; S and above require a
        // mutability flag.
        val pendingIntent = PendingIntent.getActivity(contextCompat, 0, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = "WARNING_CHANNEL"

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(contextCompat, channelId)
        } else {
            Notification.Builder(contextCompat)
        }

        val bundle = Bundle()
        bundle.putString("key", key)

        builder
            .setContentTitle(contextCompat.getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setSmallIcon(newIconId)
            .setOngoing(true)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(true)

        // The "key" extra stored here is what the duplicate check above reads back.
        val notification = builder
            .setExtras(Bundle().apply {
                putString("key", key)
            })
            .build()
        notificationManager.notify(uid, notification)
    }

    private fun cancelMessageNotification() {
        val notificationManager  = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(54333)
    }

    /**
     * Stores the message with PushMessage, refreshes the activity, then posts a notification under
     * its own id, separate from the GPS one. The message text also travels in the intent extras so
     * MainActivity can show it after a tap.
     */
    private fun showTextMessageNotification(message: String, notifyId: Long, key: String) {
        PushMessage.tryAddNew(notifyId, message)

        MainActivity.onUpdatePushMessage()

        // Any earlier message notification is removed before the new one is built.
        cancelMessageNotification()

        val contextCompat = context.applicationContext
        val notificationManager  = contextCompat
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val newIconId = R.drawable.ic_warning
        val uid = 54333

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val currentExistNotification = notificationManager.activeNotifications.find { it.id == uid }
            if (currentExistNotification != null) {
                val oldKey = currentExistNotification.notification.extras.getString("key")
                if (oldKey == key) return

                notificationManager.cancel(uid)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "TEXT_MESSAGES_CHANNEL"
            val channelDescription = "Message channel"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelDescription, importance).apply {
                description = "Text message channel"

                this.enableLights(true)
                this.lightColor = Color.RED

                this.enableVibration(true)
                this.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                this.importance = importance
            }

            notificationManager.createNotificationChannel(channel)
        }

        val notificationIntent = Intent(contextCompat, MainActivity::class.java)
        notificationIntent.action = Intent.ACTION_MAIN
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP

        notificationIntent.putExtra("appWarningNotificationClick", true)
        notificationIntent.putExtra("appWarningMessageText", message)
        // FLAG_IMMUTABLE is passed on every SDK here, unlike in the GPS notification.
        val pendingIntent = PendingIntent.getActivity(
            contextCompat, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "TEXT_MESSAGES_CHANNEL"
            Notification.Builder(contextCompat, channelId)
        } else {
            Notification.Builder(contextCompat)
        }

        val notification = builder
            .setContentTitle(contextCompat.getString(R.string.app_name))
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setSmallIcon(newIconId)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setShowWhen(true)
            .setExtras(Bundle().apply {
                putString("key", key)
            })
            .build()

        notificationManager.notify(uid, notification)
    }

    /**
     * Returns false when a toast from mOneToast is still showing, so nothing new is shown.
     */
    fun oneToast(text: CharSequence): Boolean {
        return this.mOneToast.show(text)
    }

    /**
     * Logs the caller and tries to start the service; the start does nothing if the service is
     * already running.
     */
    fun handleTrackingService(runFrom: String, forced: Boolean = false) {
        Logs.i(LOG_TAG, "TSv9Life: handleTrackingService: runFrom = $runFrom")

        startTrackingService(forced)
    }

    /**
     * Sends an intent to TrackingService. Without a command the intent is skipped when the service
     * already runs; with a command it is always sent, so the running service receives the command.
     * Nothing happens while location is blocked.
     */
    private fun startTrackingService(forced: Boolean, command: TrackingService.Command? = null) {
        Logs.i(LOG_TAG, "TSv9Life: Called startTrackingService() forced = $forced, command = $command")

        if (TrackingService.isBlockedLocation()) return

        if (command == null && isServiceRunning(TrackingService::class.java)) {
            Logs.i(LOG_TAG, "TSv9Life: startTrackingService() exit - service already works")
            return
        }

        val startIntent = Intent(this, TrackingService::class.java)
        if (command != null) startIntent.putExtra("COMMAND_FOR_SERVICE", command.value)

        // On S and above a foreground start is tried only in the foreground or when forced. A
        // failure or a background call marks the start as pending and sets an exact alarm through
        // AlarmHelper. ON_START retries the start while the pending flag is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mAppInForeground || forced) {
                Logs.i(LOG_TAG, "TSv9Life: Try running startForegroundService()...")

                try {
                    startForegroundService(startIntent)

                    mNeedToStartTrackingServiceForAndroidAPI31 = false
                    return
                } catch (e: Exception) {
                    Logs.e("TSv9Life", "Exception: $e")
                }
            }

            Logs.i(LOG_TAG, "TSv9Life: Set mNeedToStartTrackingServiceForAndroidAPI31 = " +
                    "true, mAppInForeground = $mAppInForeground")

            mNeedToStartTrackingServiceForAndroidAPI31 = true
            mAlarmHelper.setAlarmExactForStartTrackingServiceSDK31AndAbove()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logs.i(LOG_TAG, "TSv9Life: startForegroundService()...")
            startForegroundService(startIntent)
        } else {
            Logs.i(LOG_TAG, "TrackingServiceInit: startService()...")
            startService(startIntent)
        }
    }

    fun stopTrackingService() {
        stopService(Intent(this, TrackingService::class.java))
    }

    fun isInForeGround(): Boolean {
        return mAppInForeground
    }

    /** Загрузка данных для этапа начальной загрузки и переход к следующему этапу. */
    private fun initialLoadForStage(stage: Net.InitialLoadStage?) {
        fun setLoadingStage(newStage: Net.InitialLoadStage) {
            mNetInitialLoadStage.value = newStage
        }

        fun nextLoadingStage(currentStage: Net.InitialLoadStage) {
            // The next stage is posted to the UI thread, because LiveData.value must be set on the
            // main thread and the fetch can call back from another thread.
            runOnUiThread {
                setLoadingStage(Net.InitialLoadStage.values()[currentStage.ordinal + 1])
            }
        }

        // При успехе - следующий этап, иначе повторяем текущий.
        fun processStage(isOk: Boolean) {
            if (isOk) nextLoadingStage(stage!!) else setLoadingStage(stage!!)
        }

        if (stage == null) return

        if (Net.isInitialized()) {
            when (stage) {
                Net.InitialLoadStage.GET_TODO_LIST -> TodoList.netGet { isOk -> processStage(isOk) }
                else -> nextLoadingStage(stage)
            }
        }
    }

    fun netSyncWithServerTime() {
        mServerTime.netGetTime()
    }

    /** Получает время сервера, считает от СИСТЕМНОГО времени. */
    fun getServerTime(handler: ((Long) -> Unit)? = null): Long {
        return mServerTime.time { time -> handler?.invoke(time) }
    }

    /**
     * App Lifecycle Observer
     */
    inner class AppLifecycleObserver : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> {
                    mAppInForeground = true
                    Log.d(LOG_TAG, "Lifecycle.Event.ON_START")

                    FLog.i(LOG_TAG, "onEnterForeground (resume app), mNeedToStartTrackingServiceForAndroidAPI32 = $mNeedToStartTrackingServiceForAndroidAPI31")
                    // Retries a service start that failed or was deferred while the app was in the
                    // background, since foreground starts are allowed now.
                    if (mNeedToStartTrackingServiceForAndroidAPI31) {
                        handleTrackingService("onEnterForeground", false)
                    }
                }

                Lifecycle.Event.ON_RESUME -> {
                    Log.d(LOG_TAG, "Lifecycle.Event.ON_RESUME")
                }
                Lifecycle.Event.ON_PAUSE -> {
                    Log.d(LOG_TAG, "Lifecycle.Event.ON_PAUSE")
                }

                Lifecycle.Event.ON_STOP -> {
                    mAppInForeground = false
                    Log.d(LOG_TAG, "Lifecycle.Event.ON_STOP")

                    FLog.i(LOG_TAG, "onEnterBackground (stop app)")
                }

                Lifecycle.Event.ON_DESTROY -> {
                    Log.d(LOG_TAG, "Lifecycle.Event.ON_DESTROY")
                    FLog.w(LOG_TAG, "onDestroy (kill app!)")
                }

                Lifecycle.Event.ON_ANY -> {
                    Log.d(LOG_TAG, "Lifecycle.Event.ON_ANY")
                }
                else -> {}
            }
        }
    }

    /**
     * Shows at most one toast at a time. The first show is allowed because mIsShown starts as
     * null.
     */
    inner class OneToast {
        var mIsShown: Boolean? = null
        private var mToast: Toast? = null
        /**
         * On API 30 and above, this callback tracks whether the toast is visible; on older SDKs it
         * is null.
         */
        private val mHideShowCallback = if (Build.VERSION.SDK_INT >= 30) object : Toast.Callback() {
            override fun onToastHidden() {
                super.onToastHidden()
                mIsShown = false
            }

            override fun onToastShown() {
                super.onToastShown()
                mIsShown = true
            }
        } else null

        fun show(text: CharSequence, isLong: Boolean = false, gravity: Int = 0, xOffset: Int = 0, yOffset: Int = 0): Boolean {
            if (this.mIsShown == true) return false

            // До API 30 проверяем, показан ли еще предыдущий тост
            if (Build.VERSION.SDK_INT < 30 && this.mToast?.view?.isShown == true) return false

            this.mToast = if (isLong) longToast(text, gravity, xOffset, yOffset) else toast(text, gravity, xOffset, yOffset)

            // The callback is attached to each new toast so that mIsShown follows the toast on
            // screen.
            if (Build.VERSION.SDK_INT >= 30) this.mToast?.addCallback(this.mHideShowCallback ?: return true)

            return true
        }
    }

    //######################################################################## BroadcastReceiver
    /**
     * Приемник будильников и запланированных команд приложения.
     */
    class BroadcastAppReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val type = intent.getIntExtra(Extra.MSG_TYPE, 0)

            when (type) {
                Extra.MSG_TYPE_ON_ALARM -> {
                    val alarmType = intent.getIntExtra(Extra.MSG_ALARM_TYPE, -1)
                    Logs.i(LOG_TAG, "BroadcastAppReceiver.onReceive: alarmType=$alarmType")

                    // The alarm is handled only when the intent has extras; the alarm type and
                    // count are read from them.
                    if (intent.extras != null) {
                        // AlarmManager adds EXTRA_ALARM_COUNT to alarm intents; it reads as 0 when
                        // absent.
                        val num = intent.getIntExtra("android.intent.extra.ALARM_COUNT", 0)
                        Logs.i(LOG_TAG, "BroadcastAppReceiver.onReceive: MSG_TYPE_ALARM, count=$num")

                        when (alarmType) {
                            3 -> {
                                Logs.i(LOG_TAG, "BroadcastAppReceiver.onReceive: alarmType is TYPE_PERIODIC_AUTO_START")
                            }

                            2 -> {
                                MainApplication.context.handleTrackingService("BroadcastAppReceiver.onReceive", true)

                                runDelayed(1000) {
                                    oneToast("Service start")
                                }
                            }
                        }

                        onAlarmOrOnUpdateProfile()
                    }
                }

                Extra.MSG_TYPE_RUN_SCHEDULED_COMMAND -> {
                    val commandName = intent.getStringExtra("CommandName")
                    val commandArgs = intent.getStringArrayExtra("CommandArgs")

                    if (commandName == null) {
                        Logs.e(LOG_TAG, "BroadcastAppReceiver.onReceive: no Extra.COMMAND_NAME!")
                    }
                    if (commandArgs == null) {
                        Logs.e(LOG_TAG, "BroadcastAppReceiver.onReceive: no Extra.COMMAND_ARGS!")
                    }

                    // Both the name and the arguments must be present, or the command is dropped
                    // after the errors are logged.
                    if (commandName == null || commandArgs == null) return

                    Commands.runCommand(commandName, 0L, commandArgs)
                }

                else -> {
                    Logs.e(LOG_TAG, "BroadcastAppReceiver.onReceive: unknown msgType=$type!")
                }
            }
        }
    }

    /**
     * Keeps the crash times in default shared preferences as a comma-separated list, newest first
     * and at most 10 long. A restart-ignore deadline sits beside them. isNeedSafeMode decides from
     * this data alone.
     */
    object CrashStatistics {
        private const val CRASH_TIMES_LIST = "CRASH_TIMES_LIST"
        private const val CRASH_TIMES_VERSION = "CRASH_TIMES_VERSION"
        private const val CRASH_TIMES_IGNORE_FOR_RESTART_SINCE = "CRASH_TIMES_IGNORE_FOR_RESTART_SINCE"

        fun clearCrashTimesIfChangedAppVersion(context: Context) {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

            val lastVersion = sharedPrefs.getInt(CRASH_TIMES_VERSION, 0)

            // Clears the list only when a stored version exists and differs from the constant.
            if (lastVersion != 0 && lastVersion != 1034104) {
                sharedPrefs.edit { remove(CRASH_TIMES_LIST) }
            }
        }

        /**
         * Called from the uncaught-exception handler. A full list of 10 loses its oldest entry
         * before the new time is put first, so it never grows past 10.
         */
        fun saveCrashTime(context: Context) {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

            val list = sharedPrefs.getString(CRASH_TIMES_LIST, "")?.let {
                if (it.isBlank()) mutableListOf()
                else it.split(",").toMutableList()
            } ?: mutableListOf()

            // Сохраняем максимум 10 значений
            if (list.size > 9) list.removeLast()

            list.add(0, RTime.exact.toString())

            sharedPrefs.edit { putString(CRASH_TIMES_LIST, list.joinToString(",")) }
        }

        /**
         * For the next 5 minutes getCrashTimeList returns an empty list, so isNeedSafeMode stays
         * false across a deliberate restart.
         */
        fun setIgnoreCrashTimesForRestart(context: Context) {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

            sharedPrefs.edit {
                // Время, до которого список падений не учитывается
                putLong(CRASH_TIMES_IGNORE_FOR_RESTART_SINCE, RTime.exact + 5 * 60 * 1000)
            }
        }

        private fun getCrashTimeList(context: Context): List<Long> {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)

            val ignoreSinceTime = sharedPrefs.getLong(CRASH_TIMES_IGNORE_FOR_RESTART_SINCE, 0L)

            // Returns an empty list when nothing is stored or the ignore window is still open.
            return sharedPrefs.getString(CRASH_TIMES_LIST,"")?.removeSuffix(",")?.let {
                if (it.isBlank() || RTime.exact < ignoreSinceTime) listOf()
                else it.split(",").map { it1 -> it1.toLong() }
            } ?: listOf()
        }

        /**
         * True when there are at least two crashes, the newest is less than 5 minutes old, and the
         * two newest are less than 60 s apart. For example, crashes at 11:59:30 and 12:00:00
         * checked at 12:02 give safe mode; checked at 12:06 they do not.
         */
        fun isNeedSafeMode(context: Context) = getCrashTimeList(context).let {
            it.size > 1 && RTime.exact - it[0] < 300_000L && it[0] - it[1] < 60_000L
        }
    }

    object Crashlytics {
        /** Установка ключей пользователя и провайдера */
        fun setKeys() {
            val u_un = UserAccount.dbGetUidAndName()
            val p_IN = Provider.dbGetIdAndName()

            val crashlytics = FirebaseCrashlytics.getInstance()
            if(u_un!=null) {
                crashlytics.setUserId("${u_un.first}")
            }

            crashlytics.setCustomKeys {
                if(u_un!=null) {
                    key("USR_NAME", u_un.second)
                    key("USR_UID", u_un.first)
                }
                if(p_IN!=null) {
                    key("PRV_ID", p_IN.first)
                    key("PRV_NAN", p_IN.second)
                }
            }
        }
    }

    object Dictionary {
        /** Статус оплаты **/
        const val OK = "Ok"
    }

    /**
     * The extras keys and message-type values that BroadcastAppReceiver reads.
     */
    object Extra {
        const val MSG_ALARM_TYPE = "AlarmType"
        const val MSG_TYPE = "MsgType"
        const val MSG_TYPE_ON_ALARM = 10
        const val MSG_TYPE_RUN_SCHEDULED_COMMAND = 11
    }

    companion object {
        private const val LOG_TAG = "MainApplication"

        /**
         * Created lazily on first use through `context`, so it needs a live instance.
         */
        private val batteryManagerDelegate = lazy { context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager }

        private val batteryManager get() = batteryManagerDelegate.value

        /**
         * BATTERY_PROPERTY_CAPACITY gives the remaining charge in percent.
         */
        fun batteryLevel() = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        /**
         * registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED
         * intent without registering anything. A full battery counts as charging, and false is
         * returned when there is no instance or no sticky intent.
         */
        fun batteryIsCharging(): Boolean {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

            val batteryStatus = contextNullable?.registerReceiver(null, ifilter) ?: return false

            val status: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

            return isCharging
        }

        /**
         * Tries a chain of battery-settings screens and stops at the first that starts. The first
         * manufacturer branch tries its own component, which depends on the SDK, then
         * battery-saver settings, then the general settings screen. The second tries one component
         * and shows an error toast if that fails. Other devices try the usage summary for this
         * package, then battery-saver settings on SDK 22 and above, then an error toast.
         */
        fun openBatterySettings(context: Context) {
            if (isDeviceSamsung()) {
                val intent = Intent()
                if (Build.VERSION.SDK_INT > 24) {
                    intent.component = ComponentName(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity")
                } else if (Build.VERSION.SDK_INT > 21) {
                    intent.component = ComponentName(
                        "com.samsung.android.sm",
                        "com.samsung.android.sm.ui.battery.BatteryActivity")
                }

                if (intent.tryToStart(context)) return

                if (Intent("android.settings.BATTERY_SAVER_SETTINGS").tryToStart(context)) return

                context.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS))
            } else if (isDeviceXiaomi()) {
                val intent = Intent()
                intent.component = ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity"
                )
                if (!intent.tryToStart(context)) toastErr("MoreInfoActivity", "Can't resolve activity 'ACTION_POWER_USAGE_SUMMARY'!")
            } else {
                val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
                intent.data = Uri.parse("package:${context.packageName}")
                if (intent.tryToStart(context)) return

                if (Build.VERSION.SDK_INT >= 22) {
                    if (Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS).tryToStart(context)) return
                }

                toastErr("MainApplication", "Can't resolve activity 'ACTION_POWER_USAGE_SUMMARY'!")
            }
        }

        /**
         * A weak reference, so the companion does not keep the instance alive.
         */
        private var sApp: WeakReference<MainApplication>? = null

        /** Кэшированный экземпляр приложения или null. */
        internal val contextNullable get() = if (sApp != null && sApp?.get() != null) sApp?.get() else null

        /**
         * Кэшированный экземпляр приложения.
         * Throw exception if sApp is null.
         */
        val context: MainApplication get() = contextNullable ?: throw NullPointerException("MainApplication.sApp is null!")

        fun getDB(): RDatabase = RDatabase.getInstance(context)

        val isNotSafeMode get() = !isSafeMode

        /**
         * Only onCreate sets this, from the crash statistics.
         */
        var isSafeMode = false
            private set

        /**
         * Set when the app is started, cleared by checkLastAppStartTime or clearAppStartTimeList.
         */
        var isAppRestartsTooOften = false

        /**
         * Written by the periodic task once a minute when AppState.canCheck() allows it.
         */
        var isAppPausedTooOften = false

        private const val PERIODIC_APP_TASK_INTERVAL = 10 * 1000L

        /** Удаляются данные старше 15 дней. */
        const val NUMBER_OF_DAYS_BACK_FOR_CLEAR_DB = 15

        /**
         * Returns null when a manufacturer-specific system setting cannot be read. Two
         * manufacturer checks read their own setting from Settings.System; the second compares it
         * with the fixed value 4. Every other device asks PowerManager.
         */
        fun isDevicePowerSaveMode(): Boolean? {
            var result: Boolean? = null

            if (isDeviceXiaomi()) {
                try {
                    val mode = android.provider.Settings.System.getInt(context.contentResolver, "POWER_SAVE_MODE_OPEN")
                    result = mode != 0
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "$e")
                }
            } else if (isDeviceHuawei()) {
                try {
                    val result2 = android.provider.Settings.System.getInt(context.contentResolver, "SmartModeStatus")
                    result = result2 == 4
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "$e")
                }
            } else {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                result = powerManager.isPowerSaveMode
            }

            return result
        }

        /**
         * Null below P. True means the app is not exempt from battery optimisations.
         */
        fun isAppPowerSaveMode(): Boolean? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null

            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }

        /**
         * Real time since the instance was constructed; lifetimeCreation counts from onCreate.
         */
        fun lifetime() = SystemClock.elapsedRealtime() - context.mSysRealTimeOfAppStart

        fun lifetimeCreation() = SystemClock.elapsedRealtime() - context.mSysRealTimeOfAppCreate

        fun appCreateCounter() = context.mAppCreateCounter

        /** Возвращает время (по системным часам), прошедшее с последней проверки. */
        fun checkTime() = contextNullable?.checkTime()

        private var deviceModelName: String? = null

        /**
         * Computed once and cached. The manufacturer and brand are removed from the model name,
         * ignoring case, and put back in front. For example, manufacturer "Acme", brand "Acme" and
         * model "Acme X1" give "Acme X1", while brand "Zed" gives "Acme (Zed) X1"; the result is
         * then normalised.
         */
        fun deviceModel(): String {
            val deviceModelName_ = deviceModelName

            if (deviceModelName_ != null) return deviceModelName_

            val manufacturer = Build.MANUFACTURER
            val brand = Build.BRAND

            val name = Build.MODEL.replace(manufacturer, "", true)
                    .replace(brand, "", true).trim()

            val result = (
                if (brand.equals(manufacturer, true)) "$manufacturer $name"
                else "$manufacturer ($brand) $name"
            ).normalizeForDeviceStateValue()

            deviceModelName = result

            return result
        }

        /** Версия операционной системы. */
        fun osInfo(): String {
            return "Android ${android.os.Build.VERSION.RELEASE}"
        }

        fun manufacturerForPowerSave(): String? {
            val stringDataList = listOf("Huawei", "Honor", "Xiaomi", "Redmi", "POCO", "Realme", "OPPO", "Samsung")

            // A case-insensitive search that returns the spelling from the list, so a lower-case
            // manufacturer name maps to the listed form; null when nothing in the list matches.
            val result = Build.MANUFACTURER.findAnyOf(stringDataList, 0, true)

            if (result != null) return result.second
            else return null
        }

        fun urlOfPowerSaveInstruction(): String? {
            val manufacturer = manufacturerForPowerSave() ?: return null

            // Brands that share a help page map to the same file name.
            return "https://docs.vendor.example/app-android/" + when(manufacturer) {
                "Huawei" -> "bkg-mode-huawei.html"
                "Realme" -> "bkg-mode-realme.html"
                "Xiaomi" -> "bkg-mode-xiaomi.html"
                "Samsung" -> "bkg-mode-samsung.html"
                "OPPO" -> "bkg-mode-oppo.html"
                "POCO" -> "bkg-mode-xiaomi.html"
                "Honor" -> "bkg-mode-honor.html"
                "Redmi" -> "bkg-mode-xiaomi.html"
                else -> "bkg-mode.html"
            }
        }

        /**
         * Flushes the log buffer, starts the launch activity in a fresh task, and ends this
         * process at once, so the activity comes up in a new process.
         */
        fun restart() {
            Logs.w(LOG_TAG, "Run restart app!!!")

            FLog.saveFromBuffer() // сохраняем буфер логов

            val contextParam = context

            val i = contextParam.packageManager.getLaunchIntentForPackage(contextParam.packageName)
            i?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            contextParam.startActivity(i)
            exitProcess(0)
        }

        /** Выход из аккаунта, остановка сервиса и будильников, закрытие приложения. */
        fun logoutAndExit(activity: Activity?) {
            Logs.ni(LOG_TAG, "logoutAndExit: name: ${Settings.Account.name} uid: ${Settings.Account.uid}, appId: ${Settings.Account.appId}")

            UserAccount.clearEverywhere()

            contextNullable?.stopTrackingService()
            clearAlarms()

            if (activity != null) {
                activity.finishAffinity()
            } else {
                runDelayedInBackground(3000) {
                    exitProcess(0)
                }
            }
        }

        fun cancelMessageNotification() {
            contextNullable?.cancelMessageNotification()
        }

        fun showTextMessageNotification(message: String, notifyId: Long, key: String) {
            contextNullable?.showTextMessageNotification(message, notifyId, key)
        }

        /** Отправка команды в TS. */
        fun sendCommandToTrackingService(command: TrackingService.Command) {
            Logs.i(LOG_TAG, "sendCommandToTrackingService: $command")

            // The command is non-null, so the intent reaches the service even when it is already
            // running.
            contextNullable?.startTrackingService(false, command)
        }

        /**
         * Returns 0 when there is no instance.
         */
        fun getServerTime(handler: ((Long) -> Unit)? = null): Long =
            contextNullable?.getServerTime { time -> handler?.invoke(time) } ?: 0L

        fun isGPSnotWork(): Boolean = TrackingService.gpsState().isNotWork

        fun gpsStateTrySaveOk(): Unit? = contextNullable?.gpsStateTrySaveOk()

        fun isAppUpdateRequired(): Boolean = AppUpdater.LastCheck.isUpdateRequired()

        fun isForcedUpdate(): Boolean = AppUpdater.LastCheck.isForcedUpdate()

        /**
         * The app counts as OK only when the jwt is set, the account is initialised, the network
         * is authorised with no device conflict, GPS works, and no update is due or forced. A null
         * network answer counts as not OK.
         */
        fun isAppOk(): Boolean {
            val netStateOk = Net.isAuthorised() == true && Net.isNoDeviceConflict() == true

            val result = !(Settings.Account.jwt.isBlank() || !Settings.Account.isInitialised() || !netStateOk ||
                    isGPSnotWork() || isForcedUpdate() || isAppUpdateRequired())

            if (!result) {
                Logs.d(LOG_TAG, "isAppOk() = false, GPS = ${TrackingService.gpsState()} " +
                        "Account.isInitialised() = ${Settings.Account.isInitialised()} netStateOk = $netStateOk")
            }

            return result
        }

        /**
         * Null below S. False when AlarmManager is not available.
         */
        fun canScheduleExactAlarms(): Boolean? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null

            val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)
            return alarmManager != null && alarmManager.canScheduleExactAlarms()
        }

        /**
         * Sends an explicit broadcast to the given receiver with the OK or ERROR state and the
         * last GPS state name, or "null". FLAG_INCLUDE_STOPPED_PACKAGES lets it reach an app that
         * is stopped.
         */
        fun notifyExternalAppAboutState(packageName: String, receiver: String, action: String) {
            val intent = Intent()
            intent.action = action
            intent.putExtra("packageName", "com.renvabex.tochki")
            val state = if (isAppOk()) "OK" else "ERROR"
            intent.putExtra("appState", state)
            intent.putExtra("GPSState", contextNullable?.mGPSState?.name ?: "null")
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            intent.component = ComponentName(packageName, receiver)

            Logs.i(LOG_TAG, "processServiceEvent -> notifyExternalAppAboutState: state = $state")

            contextNullable?.sendBroadcast(intent)
        }

        fun oneToast(text: CharSequence, isLong: Boolean = false, gravity: Int = 0, xOffset: Int = 0, yOffset: Int = 0) {
            // Posted to the UI thread; whether the toast was shown or suppressed is not returned.
            contextNullable?.runOnUiThread {
                context.mOneToast.show(text, isLong, gravity, xOffset, yOffset)
            }
        }

        /**
         * Without an instance the alarm is not set; the failure is only logged.
         */
        fun setAlarmAtUnixTimeMs(tag: String, type: Int, unixTimeMs: Long) {
            if (contextNullable == null) {
                Logs.e(LOG_TAG, "setAlarmAtUnixTimeMs() - App.contextNullable is null!")
            } else {
                contextNullable?.mAlarmHelper?.setAlarm(tag, type, unixTimeMs)
            }
        }

        private fun clearAlarms() {
            Logs.i(LOG_TAG, "clearAlarms() called")
            contextNullable?.mAlarmHelper?.clear()
        }

        /**
         * Forces a GPS history entry, asks TrackingService to handle the schedule, and refreshes
         * the provider and schedule views.
         */
        fun onAlarmOrOnUpdateProfile() {
            contextNullable?.updateGPSState(true)
            sendCommandToTrackingService(TrackingService.Command.HANDLE_SCHEDULE)
            MainActivity.updateProviderAndScheduleViews()
        }

        fun onUpdateVisitPlan(setForToday: Boolean = false) {
            // Passes the current exact time when the plan is for today, and null otherwise.
            MainActivity.onUpdateVisitPlan(if (setForToday) RTime.exact else null)
        }

        fun clearAppStartTimeList() {
            contextNullable?.clearAppStartTimeList()
        }
    }
}
