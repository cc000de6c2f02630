/*
 * Handles maintenance commands from two sources: named commands with string arguments
 * (`runCommand`) and numeric codes typed by the user (`processInternalCode`). A named command with
 * `scheduleTime` 0 runs at once; with a future time, its main steps are skipped and an alarm is
 * set. When that alarm fires, it broadcasts the name and arguments to
 * `MainApplication.BroadcastAppReceiver`. Numeric codes map directly to settings toggles, data
 * cleanup, schedule changes, update checks or a help dialog. Both paths share only the global
 * objects they call, such as `Settings`, `Vendor` and `MainApplication`.
 */
package com.renvabex.tochki.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString

import com.renvabex.tochki.R
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.data.RDataBaseHelper
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveTestData
import com.renvabex.tochki.data.saveTestClassifiers
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue
import com.renvabex.tochki.fcm.PushHandler
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.trackingService.RawTrack
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.anyBit
import com.renvabex.tochki.util.anyCase
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.isInt
import com.renvabex.tochki.util.onlyDigits
import com.renvabex.tochki.util.runDelayedInBackground
import com.renvabex.tochki.util.geo.VandalZone
import com.renvabex.tochki.util.geo.optimiser.optimiser2.Anomaly
import com.renvabex.tochki.util.geo.optimiser.optimiser2.SmoothedTrack
import com.renvabex.tochki.util.log.LogSender
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.BulletSpanWithRadius
import com.renvabex.tochki.util.ui.Dialog
import com.renvabex.tochki.util.webdav.WebdavRepo

import java.util.Calendar
import java.util.TimeZone

import kotlin.ranges.IntRange
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.RTime.fromRFC3339

object Commands {
    private const val LOG_TAG = "Commands"

    /**
     * Writes every command failure under the same tag and message shape, so callers can simply log
     * and return.
     */
    private fun logError(commandName: String, reason: String) =
        Logs.e(LOG_TAG, "Error run command '$commandName' - $reason")

    /**
     * `scheduleTime` 0 means run now; any other value is a wall-clock time in milliseconds.
     * Branches that return early skip both the finish log and the scheduling at the end.
     */
    fun runCommand(name: String, scheduleTime: Long, args: Array<String>) {
        // For `setWebdav` only the argument count is logged, so its three arguments never reach
        // the log.
        val argsStr = if (name.anyCase("setWebdav")) "${args.size} args" else args.joinToString(",")
        Logs.i(LOG_TAG, "Try to run command '$name' ($argsStr)")

        if (name.anyCase("ClearVendorPhotoTaskErrors")) {
            val sBefore: String
            val sAfter: String
            // One argument gives a one-value range (for example "409" gives 409..409); two give a
            // closed range such as "400" and "499" giving 400..499.
            when (args.size) {
                1    -> { sBefore = args[0]; sAfter = sBefore }
                2    -> { sBefore = args[0]; sAfter = args[1] }
                else -> { logError(name, "wrong argsCount"); return }
            }
            if (!sBefore.isInt() || !sAfter.isInt()) {
                logError(name, "wrong params type"); return
            }
            // A scheduled call only validates its arguments here; the repair steps run when the
            // alarm re-enters with `scheduleTime` 0.
            if (scheduleTime == 0L) {
                Vendor.fixErrorImageDefaultIdNotFoundOnServer(true)
                Vendor.clearErrorDebug(IntRange(sBefore.toInt(), sAfter.toInt()))
                VendorPhoto.setChangedFlagForPhotosWithErrorsDebug()
                Task.netSendAllDebug()
            }
        }
        else if (name.anyCase("dbClear")) {
            if (args.size > 2) {
                logError(name, "wrong args number (need 0..2)"); return
            }
            // Without arguments `dateBefore` is null, and `null == 0L` is false, so `args[0]`
            // below is never read on an empty array.
            val dateBefore = if (args.isEmpty()) null else args[0].fromRFC3339
            // A parse result of 0 is accepted only when `args[0]` is blank or "-", meaning no
            // cutoff date; any other text that yields 0 is reported as unparsable.
            if (dateBefore == 0L && args[0].run { isNotBlank() && this != "-" }) {
                logError(name, "can't parse args[0] to date: `${args[0]}`"); return
            }
            // Vacuum is requested only by a second argument that matches "true" after trimming.
            val isVacuum = args.size == 2 && args[1].trim().anyCase("true")
            if (scheduleTime == 0L) {
                // A null cutoff becomes 0L here.
                MainApplication.contextNullable?.clearOldData("ext_command", dateBefore ?: 0L)
                if (isVacuum) RDataBaseHelper.Vacuum.make("ext_command")
            }
        }
        else if (name.anyCase("checkLatlonFromAllClients")) {
            // This branch and `setWebdav` have no `scheduleTime` guard, so they also run
            // immediately when a future time is given, and are then scheduled as well.
            Vendor.Companion.Checker.checkLatlonFromAllClients("ext_command")
        }
        else if (name.anyCase("setWebdav")) {
            if (args.size != 3) {
                logError(name, "wrong args number (need 3)"); return
            }
            WebdavRepo.Settings.setNew(WebdavRepo.Settings(args[0], args[1], args[2]))
        }

        if (scheduleTime == 0L)
            Logs.i(LOG_TAG, "Finished command '$name'")
        else {
            // A past non-zero time is rejected rather than run late.
            if (RTime.exact > scheduleTime)
                logError(name, "can't schedule command - too late: scheduleTime = ${scheduleTime.dtz}" +
                    " < now = ${RTime.exact.dtz}")
            else
                scheduleCommand(name, scheduleTime, args)
        }
    }

    /**
     * Intent extra keys; the receiver must read the same keys to rebuild the command.
     */
    object Extra {
        const val COMMAND_NAME = "CommandName"
        const val COMMAND_ARGS = "CommandArgs"
    }

    private fun pendingIntent(name: String, args: Array<String>): PendingIntent? {
        MainApplication.contextNullable?.applicationContext?.let { appContext ->
            val intent = Intent(appContext, MainApplication.BroadcastAppReceiver::class.java)
            intent.putExtra("MsgType", 11)
            intent.putExtra(Extra.COMMAND_NAME, name)
            intent.putExtra(Extra.COMMAND_ARGS, args)
            // The request code comes from the name alone. Combined with `FLAG_UPDATE_CURRENT`,
            // scheduling the same command name again reuses one `PendingIntent` with the newest
            // args. `AlarmManager` then replaces the earlier alarm instead of adding a second one.
            val intentId = name.hashCode()
            // `FLAG_IMMUTABLE` exists only from API 23; newer Android versions require an explicit
            // mutability flag.
            val flags = if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0
            return PendingIntent.getBroadcast(appContext, intentId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or flags)
        }
        Logs.e(LOG_TAG, "scheduleCommand.pendingIntent: appContext is null!")
        return null
    }

    private fun scheduleCommand(name: String, unixTimeMs: Long, args: Array<String>) {
        val pi: PendingIntent = pendingIntent(name, args) ?: return

        MainApplication.contextNullable?.applicationContext?.let { appContext ->
            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The wall-clock target is turned into a delay, then added to `elapsedRealtime`, so
            // later changes to the device clock do not move the alarm. For example, a target 60000
            // ms ahead fires at `elapsedRealtime() + 60000`.
            val deltaMillis = unixTimeMs - RTime.exact
            // Rechecked here because time passes between the check in `runCommand` and this point.
            if (deltaMillis <= 0) {
                Logs.e(LOG_TAG, "scheduleCommand: cancel - too late - scheduleTime = ${unixTimeMs.dtz}")
                return
            }
            Logs.i(LOG_TAG, "setAlarm: name = $name, deltaMillis = $deltaMillis, time=${unixTimeMs.dtz}")
            val triggerTimeRelativeMs = SystemClock.elapsedRealtime() + deltaMillis
            if (Build.VERSION.SDK_INT >= 23) {
                // `setAndAllowWhileIdle` still fires in Doze, but the system may defer it, so the
                // trigger is not exact on API 23+.
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTimeRelativeMs, pi)
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTimeRelativeMs, pi)
            }
        }
    }

    /**
     * Called after every schedule change, so the tracking service re-reads the schedule and the
     * visible views match it.
     */
    private fun applyNewWorkschedule() {
        MainApplication.sendCommandToTrackingService(TrackingService.Command.HANDLE_SCHEDULE)
        MainActivity.updateProviderAndScheduleViews()
    }

    fun processInternalCode(codeStr: String, context: Context, dialogHelper: DialogHelper?) {
        // Input with no usable digits becomes 0, which matches no branch, so nothing happens
        // beyond the log line.
        val code = codeStr.onlyDigits(6).let { if (it.isEmpty()) 0 else it.toInt() }
        Logs.i(LOG_TAG, "Entered internal code: $code")

        when (code) {
             2001 -> MainApplication.restart()
             2002 -> Settings.UserExperience.clear()
             2003 -> MainApplication.contextNullable?.stopTrackingService()
             2004 -> MainApplication.oneToast("Debug: push received!", true)

             2005 -> RDataBaseHelper.Vacuum.make("command")
             2006 -> MainApplication.contextNullable?.clearOldData("command")
             2007 -> {
                MainApplication.contextNullable?.clearOldData("command")
                RDataBaseHelper.Vacuum.make("command")
             }

             2008 -> Vendor.Companion.Checker.checkLatlonFromAllClients("ext_command")

             2011 -> MainApplication.logoutAndExit(null)

             2017 -> {
                 Settings.Main.showDebugToasts.inverse()
                 MainApplication.oneToast("Mode: ${Settings.Main.showDebugToasts.isOn()}")
             }
             2020 -> Settings.Server.switchConnectionToProductionOrDebugAndCloseApp()

             2021 -> {
                 // After test data is saved, the schedule is reapplied because the saved data can
                 // change what the tracking service should follow.
                 val rDataBase = RDatabase.getInstance(MainApplication.context)
                 rDataBase.saveTestData()
                 applyNewWorkschedule()
             }
             2022 -> RDatabase.getInstance(MainApplication.context).saveTestClassifiers()

             2023 -> Vendor.clearErrorDebug(IntRange(409, 409))

             2024 -> Vendor.setModifiedForNotEmptyCoordinates()
             2025 -> Settings.Ver.checkPatches = true
             2026 -> Settings.Ver.checkPatches = false
             2027 -> Task.netSendAllDebug()
             2028 -> VendorPhoto.setChangedFlagForPhotosWithErrorsDebug()
             2029 -> {
                 Vendor.fixErrorImageDefaultIdNotFoundOnServer(true)
                 Vendor.clearErrorDebug(IntRange(409, 409))
                 VendorPhoto.setChangedFlagForPhotosWithErrorsDebug()
                 Task.netSendAllDebug()
             }
             2030 -> {
                 Vendor.fixErrorImageDefaultIdNotFoundOnServer(true)
                 Vendor.clearErrorDebug(IntRange(200, 599))
                 VendorPhoto.setChangedFlagForPhotosWithErrorsDebug()
                 Task.netSendAllDebug()
             }
             2031 -> {
                 RawTrack.dbClear()
                 MainApplication.oneToast("Table TrackDebug cleared.")
             }
             2032 -> {
                 Anomaly.netGetListIfRequired(true)
             }

             2033 -> Settings.Main.debugIsDetailedLog.setValue(true)
             2034 -> Settings.Main.debugIsDetailedLog.setValue(false)

             2035 -> VandalZone.Net.getListIfRequired(true)
             2036 -> PhotoSendQueue.resetFromErrors()

             in 2040..2055 -> SmoothedTrack.clearForLastNDays(code - 2040)

             in 2060..2069 -> LogSender.sendLog(null, LogSender.lastComment("<Code: $code>"), code - 2060)

             2070 -> Settings.Tasks.Photos.newPhotosOnlyFromCamera.setValue(false)
             2071 -> Settings.Tasks.Photos.newPhotosOnlyFromCamera.setValue(true)

             8810 -> Settings.GPS.useFullTrackFix = false
             8811 -> Settings.GPS.useFullTrackFix = true

             8812 -> SmoothedTrack.SendHelper.debugClearReportFromToday()

             9900 -> Settings.Main.canEditSettings = !Settings.Main.canEditSettings
             9901 -> {
                Settings.updateForVersion(true)
                runDelayedInBackground(3000) { MainApplication.restart() }
             }
             9910 -> { Settings.Tasks.use(false); Settings.Tasks.ignoreTariff.setValue(true); Tariff.update() }
             9911 -> { Settings.Tasks.use(true);  Settings.Tasks.ignoreTariff.setValue(true); Tariff.update() }
             9912 -> { Settings.Tasks.ignoreTariff.setValue(false)
                 Settings.Tasks.Photos.useInVendors.setValue(false)
                 Settings.Tasks.Photos.useInEvents.setValue(false)
                 Tariff.update() }

             in 9920..9951 -> { // 9920 + сумма битов: 1 - фото в точках, 2 - фото в событиях, 4 - смена координат, 8 - создание точек, 16 - начальные координаты
                 // 9920 is a multiple of 32, so the low five bits of `code` equal the offset from
                 // 9920. For example, 9925 = 9920 + 5 sets bits 1 and 4 and clears 2, 8 and 16.
                 Settings.Tasks.use(true)
                 Settings.Tasks.Photos.useInVendors.setValue(code anyBit 1)
                 Settings.Tasks.Photos.useInEvents.setValue(code anyBit 2)
                 Settings.Tasks.Vendors.canChangeCoordinates.setValue(code anyBit 4)
                 Settings.Tasks.Vendors.canCreateVendors.setValue(code anyBit 8)
                 Settings.Tasks.Vendors.canInitCoordinates.setValue(code anyBit 16)
                 Settings.Tasks.ignoreTariff.setValue(true)
                 Tariff.update()
             }

             9960 -> Settings.GPS.ignoreExactCoordinates.setValue(false)
             9961 -> Settings.GPS.ignoreExactCoordinates.setValue(true)

             9970, 9975, 9977, 9978, 9979 -> {     //  Отключить и поставить разное расписание из testUpdateTrackingSchedule
                 // The other codes pass their last two digits: 9975 gives "75", 9979 gives "79".
                 val numStr = if (code == 9970) "" else (code - 9900).toString() // 9970 --> "" => clear schedule
                 Provider.testUpdateTrackingSchedule(numStr)
                 applyNewWorkschedule()
             }

             9980, 9981 -> {    //  Расписание из 5 или из 7 дней и с указанием часов
                 // The three dialogs are nested callbacks, so the schedule is written only after
                 // all three are confirmed. The GMT default is the raw offset in whole hours:
                 // 10800000 ms / 1000 / 3600 = 3.
                 Dialog.onOkTime("Start", "08:00", context) { timeStart ->
                 Dialog.onOkTime("End", "23:00", context) {   timeEnd ->
                 Dialog.onOkText("GMT", "", TimeZone.getDefault().run { rawOffset / 1000 / 3600 }.toString(), 2, context = context) { gmtStr ->
                     val numStr = if (code == 9981) "5" else "7"
                     Provider.testUpdateTrackingSchedule(
                         "Period$numStr,$timeStart,$timeEnd,$gmtStr"
                     )
                     applyNewWorkschedule()
                 } } }
             }

             9982 -> { // Пустое расписание
                 Provider.testUpdateTrackingSchedule("empty")
                 applyNewWorkschedule()
             }

             4500 -> PushHandler.clearQueue()

             // The last argument differs between 5499 and 5500; its meaning is inside
             // `AppUpdater`.
             5499 -> if (dialogHelper != null) AppUpdater.checkForUpdate(context, dialogHelper, 13)
             5500 -> if (dialogHelper != null) AppUpdater.checkForUpdate(context, dialogHelper, 5)

             in 5501..5599 -> if (Calendar.getInstance().run { code == 5500 + (get(Calendar.DAY_OF_MONTH) % 10 + 10 * ((get(Calendar.MONTH) + 1) % 10)) }) {
                 if (dialogHelper != null) AppUpdater.downloadTestApk(context, dialogHelper)
             }

             1001 -> {  // То что в help
                 // `trimMargin` keeps the final `|` line as an empty line, so the text ends with a
                 // newline and every listed line is followed by one.
                 val s = """
                    |1001 - show this help.
                    |2021 - save test data.
                    |2030 - clear debug track.
                    |9900 - enable edit GPS settings.
                    |9910 - 'tasks-mode' OFF.
                    |9911 - 'tasks-mode' ON.
                    |9950 - use GPS-coordinates only.
                    |9951 - use GPS- and Wi-Fi- coordinates.
                    |9970 - clear tracking schedule.
                    |9975 - set tracking schedule to 5/7: 09:00-18:00.
                    |9977 - set tracking schedule to 7/7: 09:00-18:00.
                    |9978 - set tracking schedule to 7/7: 08:00-22:00.
                    |9979 - set tracking schedule to 7/7: 05:00-23:30.
                    |9980 - set tracking schedule to 7/7 and specified time.
                    |""".trimMargin()

                 // Stores pairs of offsets: where each line starts, and the position just after
                 // its newline.
                 val idxArr = arrayListOf<Int>()
                 var posStart = 0
                 do {
                     val posEnd = s.indexOf("\n", posStart)
                     if (posEnd >= 0) {
                         idxArr.add(posStart)
                         posStart = posEnd + 1
                         idxArr.add(posStart)
                     }
                 } while (posEnd >= 0)
                 val spannable = SpannableString(s)
                 val markerColor = context.colorFromAttr(R.attr.textColorSecondary)
                 // Each pair becomes one bullet span. `SPAN_PARAGRAPH` spans must start and end on
                 // paragraph boundaries, which is why each end includes the newline; otherwise
                 // `setSpan` throws.
                 for (i in 0..idxArr.lastIndex step 2) {
                     spannable.setSpan(BulletSpanWithRadius(gapWidth = 3f, radius = 10f, markerColor = markerColor),
                             idxArr[i], idxArr[i + 1], Spannable.SPAN_PARAGRAPH)
                 }
                 // Without a `dialogHelper` the help text is built but not shown.
                 dialogHelper?.dialog = Dialog.ok(context, spannable)
             }
        }
    }

}
