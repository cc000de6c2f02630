/*
 * Turns incoming push messages into actions on the device and keeps them in the PushQueue database
 * table until they are done. handleNow parses a message, stores it in the queue and runs handle on
 * it at once, while handleNext later picks up a queued row again, but only once canHandleNext
 * allows it. handle drops messages meant for another HTTP client, user or app version, then does
 * the work for the message type and takes the row out of the queue, either at once or after a
 * network callback succeeds. The errorsCount field is shared by these calls: each failed callback
 * raises it and so lengthens the wait before the next retry. The rest of the file shows the
 * app-update notification and registers for Firebase Cloud Messaging (FCM) topics and the FCM
 * token.
 */
package com.renvabex.tochki.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.renvabex.tochki.R
import com.renvabex.tochki.app.AppUpdater
import com.renvabex.tochki.app.Commands
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.entities.routes.todoList.TodoList
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.getBoolean
import com.renvabex.tochki.util.emptyOrSet
import com.renvabex.tochki.util.getInt
import com.renvabex.tochki.util.getLong
import com.renvabex.tochki.util.getString
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.removePrefixes
import com.renvabex.tochki.util.geo.optimiser.optimiser2.Anomaly
import com.renvabex.tochki.util.log.LogSender
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.webdav.WebdavRepo
import java.util.ArrayList
import java.util.Locale
import com.renvabex.tochki.util.RTime.fromRFC3339

/**
 * Holds the retry state (errorsCount and the time of the last handleNext call) as singleton
 * fields, so every caller shares one retry schedule.
 */
object PushHandler {
    const val LOG_TAG = "PushHandler"
    /**
     * The only id used for the app-update notification, so posting it again replaces the one shown
     * and the active-notification check can find it.
     */
    private const val NOTIFICATION_ID = 54321

    /**
     * The JSON shape of a push: id is sent back to the server in confirmations, type is a
     * PushTypes code, and message is the payload that handle reads as a JsonObject.
     */
    data class NotifyValue(val id: Long, val type: Int, val message: JsonElement?)

    /**
     * When autoDeleteFromQueue is true, handle removes the row and confirms the command before
     * doing any work, so a failure is never retried; types with false stay queued until their
     * callback succeeds.
     */
    enum class PushTypes(val code: Int, val autoDeleteFromQueue: Boolean) {
        UPDATE_PROFILE(1, false),
        UPDATE_TODO_LIST(2, false),
        UPDATE_APP(3, true),
        COORDINATE_REQUEST_INTERVAL(4, true),
        APPLY_INTERNAL_CODE(5, true),
        SEND_LOG(6, true),
        SEND_DB(7, true),
        SEND_STATE(8, false),
        SEND_RAW_TRACK(10, true),
        RESTART_APP(11, true),
        SHOW_MESSAGE(12, true),
        RUN_COMMAND(13, true),
        UPDATE_GPS_ANOMALIES(14, true)
        ;

        companion object {
            /**
             * Searches the values in order and returns null for a code with no entry, such as 9;
             * handle then ignores the message.
             */
            fun getByCode(code: Int): PushTypes? {
                for (type in PushTypes.values()) {
                    if (type.code == code) return type
                }
                return null
            }

            fun isValidType(code: Int): Boolean {
                return getByCode(code) != null
            }
        }
    }

    /**
     * Counts failed callbacks since the last successful dequeue of a retryable type; each one adds
     * a minute to the wait in canHandleNext.
     */
    private var errorsCount = 0
    internal fun increaseErrorsCount(pushType: PushTypes) {
        errorsCount++
        Logs.e(LOG_TAG, "increaseErrorsCount: ${errorsCount}, type: $pushType")
    }

    private fun resetErrorsCount(pushType: PushTypes) {
        if (errorsCount != 0) {
            errorsCount = 0
            Logs.i(LOG_TAG, "resetErrorsCount, type: $pushType")
        }
    }

    private var mTimeOfLastCallHandleNext = 0L
    /**
     * The wait is (3 + errorsCount) minutes since the last handleNext call; with 2 errors it is 5
     * × 60,000 = 300,000 ms. Since the stored time starts at 0, the first check compares against
     * the time since boot.
     */
    val canHandleNext: Boolean
        get() = (SystemClock.elapsedRealtime() - mTimeOfLastCallHandleNext) >= (60_000L * (3 + errorsCount))

    /**
     * Reprocesses one queued message; the timestamp is stored before any work so that
     * canHandleNext counts from this attempt even if it fails.
     */
    fun handleNext() {
        Logs.i(LOG_TAG, "handleNext()")
        mTimeOfLastCallHandleNext = SystemClock.elapsedRealtime()
        // Reads the row id and raw JSON of the row useSelect returns; the row id is what later
        // deletes target.
        val noticeFromQueue = RDatabase.getInstance(MainApplication.context).useSelect("SELECT rowid, message FROM PushQueue") { cursor ->
            Pair(cursor.getLong(0), cursor.getString(1))
        }

        if (noticeFromQueue != null) {
            val data = try {
                // A null result from Gson, as for empty text, becomes an exception through !! and
                // is handled like bad JSON.
                Gson().fromJson(noticeFromQueue.second, NotifyValue::class.java)!!
            } catch (e: Exception) {
                Logs.e(LOG_TAG, "handleNext(): Error of json-parsing string: '${noticeFromQueue.second}'. Exception: $e")
                // Passing no type makes deleteFromQueue look the type up in the table, so every
                // queued row of the same type is removed along with the unreadable one.
                deleteFromQueue(noticeFromQueue.first, null)
                return
            }

            handle(noticeFromQueue.first, data)
        }
    }
    /**
     * Lets callers tell update pushes apart without queueing them; text that cannot be parsed
     * counts as not an update.
     */
    fun isUpdateAppMessage(message: String): Boolean {
        val data = parseFromJson(message) ?: return false
        return data.type == PushTypes.UPDATE_APP.code
    }

    private fun parseFromJson(jsonString: String): NotifyValue? {
        return try {
            // Returns null both on a parse exception and when Gson yields null.
            Gson().fromJson(jsonString, NotifyValue::class.java)
        } catch (e: Exception) {
            Logs.e(LOG_TAG, "Error of json-parsing string: '${jsonString}'. Exception: $e")
            null
        }
    }

    /**
     * Entry point for a fresh message: invalid JSON or an unknown type is only logged and never
     * stored.
     */
    fun handleNow(message: String) {
        Logs.i(LOG_TAG, "handleNow: ${message.length} chars")
        val data = parseFromJson(message) ?: return

        if (!PushTypes.isValidType(data.type)) {
            Logs.e(LOG_TAG, "handleNow: Unknown type ${data.type}")
            return
        }

        // Stores the original text, not the parsed object, so handleNext can parse it again later;
        // a failed transaction gives null, which is mapped to -1.
        val noticeInsertId = RDatabase.getInstance(MainApplication.context).transaction {
            compileStatement("INSERT INTO PushQueue (type, message, time) VALUES (?, ?, ?)").run {
                bindLong(1, data.type.toLong())
                bindString(2, message)
                bindLong(3, RTime.exact)

                this.executeInsert()
            }
        } ?: -1L
        // Only a stored message is handled, so each message handled here has a queue row that
        // later deletes can target.
        if (noticeInsertId != -1L)
            handle(noticeInsertId, data)
    }

    /**
     * Reads an optional "webdav" object from the payload; bad JSON is logged and, like a settings
     * object for which isEmpty is true, gives null.
     */
    private fun getWebdavSettings(message: JsonObject?): WebdavRepo.Settings?  {
        var settings: WebdavRepo.Settings? = null
        val jsonStr = message?.get("webdav") ?: return null

        try {
            Gson().fromJson(jsonStr.toString(), WebdavRepo.Settings::class.java).let {
                if (!it.isEmpty()) settings = it
            }
        } catch (e: Exception) {
            Logs.e(LOG_TAG, "getWebdavSettings(): Error of json-parsing webdav settings. Exception: $e")
        }

        return settings
    }

    /**
     * Runs one message; rowNum is its PushQueue row, used by every delete on the success, ignore
     * and auto-delete paths.
     */
    private fun handle(rowNum: Long, data: NotifyValue) {
        val dataType = PushTypes.getByCode(data.type) ?: return
        Logs.i(LOG_TAG, "Handling message: id = ${data.id}, type = ${data.type}")

        // An id of 0 is treated like an auto-delete type, so such a message is dequeued and
        // confirmed before any filter or work runs.
        if (dataType.autoDeleteFromQueue || data.id == 0L) {
            deleteFromQueue(rowNum, dataType)
            Net.postConfirmOfCommand(data.id) { }
        }

        val inObj: JsonObject? = try {
            data.message?.asJsonObject
        } catch (e: Exception) {
            Logs.e(LOG_TAG, "Can't covert 'data.message' to JsonObject , data = $data")
            null
        }

        // Filters run only after the auto-delete step, so for those types the row is already gone
        // and the confirmation already sent even when the push is then ignored.
        inObj?.getString("http_client")?.let {
            if (it != Settings.Server.httpClientName) {
                Logs.i(LOG_TAG, "Ignoring push for httpClientId = $it")
                deleteRowFromQueue(rowNum)
                return
            }
        }

        // A uid of 0 targets any user; any other value must equal the current account's uid.
        inObj?.getLong("uid")?.let {
            if (it != 0L && it != UserAccount.dbGetCurrentUid()) {
                Logs.i(LOG_TAG, "Ignoring push for uid = $it")
                deleteRowFromQueue(rowNum)
                return
            }
        }

        // 1034104 is the version code of this build
        inObj?.getString("version")?.let {
            // A leading ">" keeps the push only for builds newer than the given version, "<" only
            // for older builds, and no prefix only for that exact build. With "<1034200", 1034104
            // >= 1034200 is false, so the push is handled. If convertToVersionCode returns 0, no
            // version filter is applied.
            val verCode = Settings.Ver.convertToVersionCode(it.removePrefixes("<", ">"))
            if (verCode != 0) {
                val prefix = if (it.removePrefixes("<", ">") != it) it[0] else ' '

                if (prefix == '>') {
                    if (1034104 <= verCode) { deleteRowFromQueue(rowNum); return }
                } else if (prefix == '<') {
                    if (1034104 >= verCode) { deleteRowFromQueue(rowNum); return }
                } else {
                    if (1034104 != verCode) { deleteRowFromQueue(rowNum); return }
                }
            }
        }

        // For UPDATE_PROFILE, UPDATE_TODO_LIST and a PA-bound SEND_STATE, the row is removed only
        // in a success callback; a failure leaves it queued for handleNext and raises errorsCount.
        when (dataType) {
            PushTypes.UPDATE_PROFILE -> {
                UserAccount.netGetProfile { error ->
                    if (error == null) {
                        deleteFromQueue(rowNum, dataType)
                        Net.postConfirmOfCommand(data.id) { }
                        MainApplication.onAlarmOrOnUpdateProfile()
                    } else {
                        increaseErrorsCount(dataType)
                    }
                }
            }

            PushTypes.UPDATE_TODO_LIST -> {
                TodoList.netGet { success ->
                    if (success) {
                        deleteFromQueue(rowNum, dataType)
                        Net.postConfirmOfCommand(data.id) { }
                        MainApplication.onUpdateVisitPlan()
                    } else {
                        increaseErrorsCount(dataType)
                    }
                }
            }

            PushTypes.UPDATE_APP -> {
                val from = inObj?.getString("from")
                // A check value of -1 only shows the notification, 1 asks AppUpdater for the
                // update version, and any other value, including a missing one (0), does neither.
                // The "from" source is still applied.
                val forceInt = inObj?.getInt("check") ?: 0

                if (!from.isNullOrBlank())
                    AppUpdater.Rest.init(from)

                if (forceInt == -1) {
                    showNotificationAppUpdate()
                } else if (forceInt == 1) {
                    AppUpdater.getVersionOfUpdate(2, null)
                }
            }

            PushTypes.COORDINATE_REQUEST_INTERVAL -> {
                // A missing or non-positive value changes nothing, so neither the setting nor the
                // tracking service is touched.
                val timeSeconds = inObj?.getInt("value") ?: 0
                if (timeSeconds > 0) {
                    Settings.GPS.coordinateRequestIntervalInSeconds = timeSeconds
                    MainApplication.sendCommandToTrackingService(TrackingService.Command.UPDATE_REQUEST_INTERVAL)
                }
            }

            PushTypes.APPLY_INTERNAL_CODE -> {
                val code = inObj?.getInt("value") ?: 0
                if (code > 0) {
                    Commands.processInternalCode(code.toString(), MainApplication.context, null)
                }
            }

            PushTypes.SEND_LOG -> {
                // sample content: { "comment": "Change on command", "today": true, "days_back": 2 }
                val comment = inObj?.getString("comment")?.plus("\n<Send on command>")

                val sendToday = inObj?.getBoolean("today") ?: false
                val daysBack = inObj?.getInt("days_back") ?: -1
                // days_back is capped at 9, so 15 becomes 9. Without days_back, "today": true
                // sends 0 and false sends null. The comment gets the suffix only when one was
                // given.
                val daysLimit = if (daysBack > 9) 9 else daysBack
                val daysBack2 = if (daysBack != -1) daysLimit else (if (sendToday) 0 else null)

                LogSender.sendLog(comment = comment, daysBack = daysBack2, webdavSettings = getWebdavSettings(inObj))
            }

            PushTypes.SEND_DB -> {
                val comment = inObj?.getString("comment")?.plus("\n<Send on command>")
                LogSender.sendDB(comment = comment, webdavSettings = getWebdavSettings(inObj))
            }

            PushTypes.SEND_STATE -> {
                // samples content:
                //   { "pid": 20, "recipient": "SA", "prefix": "Send now" }
                //   { "pid": 20, "recipient": "PA", "prefix": "Polling" }

                val providerId = inObj?.getLong("pid") ?: -1L
                val prefix = inObj?.getString("prefix")
                val recipient = inObj?.getString("recipient")

                // A positive pid must match the stored provider; with no stored provider every
                // positive pid is ignored.
                if (providerId > 0) {
                    val provider = Provider.dbGet()
                    if (provider == null || providerId != provider.id) {
                        Logs.i(LOG_TAG, "Ignoring push for providerId = $providerId")
                        deleteRowFromQueue(rowNum)
                        return
                    }
                }

                // The recipient match ignores case. Only this branch waits for the network before
                // dequeuing, so a failed post is retried later.
                if (recipient?.uppercase(Locale.ROOT) == "PA") {
                    Net.postOnStateCommand(LogSender.infoFileContent(), data.id) { error ->
                        if (error == null)
                            deleteFromQueue(rowNum, dataType)
                        else
                            increaseErrorsCount(dataType)
                    }
                } else {
                    // Dequeues and confirms before sending, so a failure inside sendState is not
                    // retried from the queue.
                    deleteFromQueue(rowNum, dataType)
                    Net.postConfirmOfCommand(data.id) { }
                    LogSender.sendState(prefix, getWebdavSettings(data.message?.asJsonObject))
                }
            }

            PushTypes.SEND_RAW_TRACK -> {
                // sample content: { "comment": "Check on command", "from_day": 1, "to_day": 3 }
                val comment = inObj?.getString("comment")

                // A missing from_day or to_day is passed to sendRawTrack as 0.
                val fromDay = inObj?.getInt("from_day") ?: 0
                val toDay = inObj?.getInt("to_day") ?: 0

                LogSender.sendRawTrack(fromDay, toDay, comment, getWebdavSettings(inObj))
            }

            PushTypes.RESTART_APP -> MainApplication.restart()

            PushTypes.SHOW_MESSAGE -> {
                val textOfMessage = inObj?.getString("text")
                if (textOfMessage != null) {
                    MainApplication.showTextMessageNotification(textOfMessage, data.id, "123")
                }
            }

            // A push without cmd_name ends here; because this type auto-deletes, its row is
            // already gone and is not retried.
            PushTypes.RUN_COMMAND -> {
                // here we assume, that server follow up the task array`s bounds
                // samples content:
                // { "cmd_name": "get_geo_points", "p0": "1" }

                val commandName = inObj?.getString("cmd_name") ?: return
                var scheduledTime = 0L
                val scheduledTimeStr = inObj.getString("scheduled_time")
                // A blank or missing scheduled_time leaves 0. A time that is present but gives 0
                // after parsing is logged and the command is not run.
                if (!scheduledTimeStr.isNullOrBlank()) {
                    scheduledTime = scheduledTimeStr.fromRFC3339
                    if (scheduledTime == 0L) {
                        Logs.e(LOG_TAG, "handle: can't pars time in `scheduled_time` = `$scheduledTimeStr`")
                        return
                    }
                }
                val params = ArrayList<String>()

                // Reads p0 to p9 and stops at the first missing key, so with p0, p1 and p3 only
                // two parameters are passed, never more than ten.
                for (i in 0..9) {
                    params.add(inObj.getString("p$i") ?: break)
                }

                Commands.runCommand(commandName, scheduledTime, params.toTypedArray())
            }

            PushTypes.UPDATE_GPS_ANOMALIES -> {
                Anomaly.netGetListIfRequired(true)
            }
        }
    }

    /**
     * Removes every queued row of the same type, not just this one, so one successful profile
     * update also clears duplicate profile pushes. The row-id delete still removes the row when
     * its type cannot be found.
     */
    fun deleteFromQueue(rowNum: Long, dataType: PushTypes?) {
        val typeCode = dataType?.code ?: RDatabase.getInstance(MainApplication.context).useSelect(
            "SELECT type from PushQueue WHERE rowid = $rowNum") { cursor ->
                cursor.getInt(0)
            }

        RDatabase.getInstance(MainApplication.context).transaction {
            if (typeCode != null)
                execSQL("DELETE FROM PushQueue WHERE type = $typeCode")

            execSQL("DELETE FROM PushQueue WHERE rowid = $rowNum")
        }

        // Only a successful retryable type clears the error count; auto-delete types never reset
        // it.
        if (dataType != null && !dataType.autoDeleteFromQueue) resetErrorsCount(dataType)
    }

    // An ignored push removes only its own row: other rows of its type may be meant for this user.
    private fun deleteRowFromQueue(rowNum: Long) {
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("DELETE FROM PushQueue WHERE rowid = ?", arrayOf(rowNum))
        }
    }

    /**
     * Removes every queued push of every type in one transaction.
     */
    fun clearQueue() {
        Logs.i(LOG_TAG, "Cleared PushQueue in DB.")
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("DELETE FROM PushQueue")
        }
    }

    /**
     * Shows a notification that opens MainActivity with the extra "appUpdateNotificationClick"
     * set.
     */
    fun showNotificationAppUpdate() {
        val context = MainApplication.context.applicationContext
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // The active-notification list is available only from API 23, so older devices always
            // post again, which replaces the notification with the same id.
            if (mNotificationManager.activeNotifications.any { it.id == NOTIFICATION_ID })
                return

        // Notification channels exist from API 26; the channel is created before the builder
        // refers to "FCM_CHANNEL".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("FCM_CHANNEL", "App update notification channel", NotificationManager.IMPORTANCE_LOW)
            channel.description = "App update channel"
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.importance = NotificationManager.IMPORTANCE_HIGH
            mNotificationManager.createNotificationChannel(channel)
        }

        val everPushIntent = Intent(context, MainActivity::class.java)
        everPushIntent.action = Intent.ACTION_MAIN
        everPushIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        everPushIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        everPushIntent.putExtra("appUpdateNotificationClick", true)

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent gets
        // these extras; FLAG_IMMUTABLE is required on newer Android versions.
        val everPushPendingIntent = PendingIntent.getActivity(context, 0, everPushIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, "FCM_CHANNEL") else Notification.Builder(context)

        val notification = notificationBuilder
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.app_update_available).warn)
            .setContentIntent(everPushPendingIntent)
            .setSmallIcon(R.drawable.ic_app_update)
            .setOngoing(true)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()

        mNotificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Subscription is asynchronous; a failure is only logged and is not retried here.
     */
    private fun subscribeToTopic(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener { task ->
            if (!task.isSuccessful)
                Logs.e(LOG_TAG, "Subscribe to topic '$topic' failed!")
        }
    }

    private fun subscribeToCommonTopic() {
        subscribeToTopic("common")
        val provider = Provider.dbGet()
        // Without a stored provider the device subscribes to "provider_0".
        subscribeToTopic("provider_${provider?.id ?: 0L}")
    }

    /**
     * Subscribes to the topics first, then asks Firebase for the registration token
     * asynchronously; a failed fetch is logged and nothing is sent.
     */
    fun netUpdateFCMTokenOnServer() {
        subscribeToCommonTopic()

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Logs.w(LOG_TAG, "Fetching FCM registration token failed. Exception: ${task.exception}")
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            Logs.i(LOG_TAG, "token: ${token.emptyOrSet}")
            // The server call's callback is empty, so an error in posting the token is not acted
            // on here.
            Net.postFCMToken(task.result) { }
        }
    }
}
