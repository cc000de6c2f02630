/*
 * Collects diagnostic data on the device and uploads it as files to a folder on a server.
 * showDialog builds a form for a comment and an e-mail. From that form, handleSendClick starts
 * sendLog or sendDB, which pack files into a uniquely named zip off the main thread and hand it to
 * callSendFile and sendFile. sendFile sends it to WebDAV or Firebase Storage according to
 * targetStorageType. A "run" tag on the dialog's progress block blocks a second send until
 * releaseOnResult clears it. The comment file is shared state: commentFile writes it before
 * packing, and lastComment reads it back to prefill the next dialog.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.renvabex.tochki.R
import com.renvabex.tochki.app.AppState
import com.renvabex.tochki.app.AppUpdater
import com.renvabex.tochki.app.AppVersions
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.SystemState
import com.renvabex.tochki.app.ui.permissions.PermissionsHelper
import com.renvabex.tochki.broadcastReceivers.OnTimeChangeReceiver
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.SysValues
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.tasks.events.photos.EventPhoto
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.entities.zCommon.PhotoSendQueue
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.trackingService.GPSState
import com.renvabex.tochki.trackingService.RawTrack
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.trackingService.locationProviders.LocationProvider
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTimeGPS
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.bug
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.coordinatesTo
import com.renvabex.tochki.util.getDialogPreferredPaddingFromAttribute
import com.renvabex.tochki.util.greenCircle
import com.renvabex.tochki.util.moveTo
import com.renvabex.tochki.util.normalizeForFirebaseId
import com.renvabex.tochki.util.nullIfZero
import com.renvabex.tochki.util.onOff
import com.renvabex.tochki.util.orangeCircle
import com.renvabex.tochki.util.percentage
import com.renvabex.tochki.util.redCircle
import com.renvabex.tochki.util.runOnUiThread
import com.renvabex.tochki.util.separateThousands
import com.renvabex.tochki.util.shake
import com.renvabex.tochki.util.toUUIDFromBase64
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.trailingSlash
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.warnIf
import com.renvabex.tochki.util.yellowCircle
import com.renvabex.tochki.util.geo.VandalZone
import com.renvabex.tochki.util.geo.optimiser.optimiser2.Anomaly
import com.renvabex.tochki.util.geo.optimiser.optimiser2.SmoothedTrack
import com.renvabex.tochki.util.ui.Dialog
import com.renvabex.tochki.util.webdav.CountingFileRequestBody
import com.renvabex.tochki.util.webdav.WebdavRepo
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.renvabex.tochki.util.RTime.dt
import com.renvabex.tochki.util.RTime.flexDt
import com.renvabex.tochki.util.RTime.flexDtOrDash

object LogSender {

    /**
     * Name of the file that holds the last sent comment. commentFile writes it and lastComment
     * reads it, so both depend on this single name.
     */
    private const val COMMENT_FILE_NAME = "comment.txt"
    private const val EMAIL_TEMPLATE = "\n<Email: "

    /**
     * Server subfolders, one per kind of upload. getSendProps maps each DataType to one of them,
     * and SendProps.fullPath puts it under ROOT_SERVER_PATH.
     */
    private const val FOLDER_LOGS = "logs"
    private const val FOLDER_DB = "db"
    private const val FOLDER_INFO = "info"
    private const val FOLDER_ERRORS = "errors"
    private const val ROOT_SERVER_PATH = "tochki"

    private const val LOG_TAG = "LogSender"

    /**
     * Chooses the uploader in sendFile. It is private and nothing in this object reassigns it, so
     * uploads go through sendFileToWebdavStorage2.
     */
    private var targetStorageType = StorageType.Webdav

    /**
     * Selects the dialog title in showDialog and the send path in handleSendClick.
     */
    enum class SendDataType { Log, DB }

    enum class StorageType { Firebase, Webdav }

    /**
     * Server location and progress strings for one DataType, built by getSendProps for each
     * upload. fullPath joins the root, the folder and the file name, passing the first two through
     * trailingSlash.
     */
    data class SendProps(
        // Корневая папка на сервере.
        private val rootPath: String = ROOT_SERVER_PATH,

        // Поддиректория для файлов данного типа.
        private val folder: String,

        // Строка прогресса передачи.
        val progressSendResId: Int,

        // Строка о завершении передачи.
        val sendingCompletedResId: Int) {


        /** Возвращает полный путь (на сервере) к файлу для отправки. */
        fun fullPath(fileName: String?) =
            rootPath.trailingSlash + folder.trailingSlash + fileName
    }


    /**
     * Builds the send form for one SendDataType, shows it and stores it in dialogHelper. The Close
     * button dismisses through dialogHelper. The positive button gets a LogSenderOnClickListener
     * made from the form's fields, title view and dialog.
     */
    fun showDialog(dialogHelper: DialogHelper, context: Context, dataType: SendDataType) {
        val builder = AlertDialog.Builder(context)

        val view = LayoutInflater.from(context).inflate(R.layout.send_log_or_db_dialog, null)
        // The layout may lack android.R.id.message, so the lookup is nullable and the view is
        // hidden only when it exists.
        val tvMessage: View? = view.findViewById(android.R.id.message)
        tvMessage?.visibility = View.GONE

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        when (dataType) {
            SendDataType.Log -> tvTitle.setText(R.string.settings_menu_send_log)
            SendDataType.DB -> tvTitle.setText(R.string.settings_menu_send_db)
        }

        // комментарий
        val etComment = view.findViewById<EditText>(R.id.etComment)
        val ivClearComment = view.findViewById<ImageView>(R.id.ivClearComment)
        Dialog.clearButtonPrepare(ivClearComment, etComment)

        // e-mail
        val etEmail = view.findViewById<EditText>(R.id.etEmail)
        val ivClearEmail = view.findViewById<ImageView>(R.id.ivClearEmail)
        Dialog.clearButtonPrepare(ivClearEmail, etEmail)

        // прогрессбар
        view.findViewById<View>(R.id.clProgressBar).visibility = View.GONE


        // комментарий - восстанавливаем последний
        etComment.setText(lastComment())
        // Keeps the clear icon in step with the comment field after each edit. The e-mail field
        // below has an identical watcher.
        val commentTextEditWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                Dialog.clearButtonShowOrHide(ivClearComment, etComment.text.isNotEmpty(), true)
            }
        }
        // The watcher is added after setText, so prefilling the saved comment does not fire it.
        // The initial icon state is set explicitly further down.
        etComment.addTextChangedListener(commentTextEditWatcher)

        // e-mail: последний введённый, иначе - провайдера, иначе - пользователя
        var email: String = SysValues.dbRead(5, "")
        // An empty saved value falls back to the provider's trimmed e-mail, then to the current
        // user's. If all three are empty, the field starts blank.
        if (email.isEmpty()) {
            email = Provider.dbGet()?.email?.trim() ?: ""
            if (email.isEmpty()) email = UserAccount.dbGetCurrent()?.email?.trim() ?: ""
        }
        etEmail.setText(email)
        val emailTextEditWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                Dialog.clearButtonShowOrHide(ivClearEmail, etEmail.text.isNotEmpty(), true)
            }
        }
        etEmail.addTextChangedListener(emailTextEditWatcher)


        // Sets the icons for the prefilled text, because neither watcher has fired yet. The last
        // argument is false here and true inside the watchers.
        Dialog.clearButtonShowOrHide(ivClearComment, etComment.text.isNotEmpty(), false)
        Dialog.clearButtonShowOrHide(ivClearEmail, etEmail.text.isNotEmpty(), false)

        // Side padding comes from the theme's preferred dialog padding; top and bottom stay zero.
        val dialogPadding = context.getDialogPreferredPaddingFromAttribute()
        view.setPadding(dialogPadding, 0, dialogPadding, 0)

        builder.setView(view)

        // обработчик кнопки OK устанавливается после show(), чтобы диалог не закрывался по нажатию
        builder.setPositiveButton(context.getString(R.string.ok_ok)) { _, _ -> }
        builder.setNeutralButton(context.getString(R.string.ok_close)) { _, _ -> dialogHelper.dismiss() }

        val dialog = builder.create()
        // Must run before show(), which installs the dialog content. Requesting a window feature
        // after content is added throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))

        // Touches outside do not close the form. Back and Close still do, and a successful send
        // dismisses it through the handler passed in handleSendClick.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // getButton returns null until the dialog is shown, so this call has to follow
        // dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            LogSenderOnClickListener(etComment, context, etEmail, view, dataType, tvTitle, dialog))

        // The Close button calls dialogHelper.dismiss(), so the created dialog must be stored here
        // for that to work.
        dialogHelper.dialog = dialog

        // кнопки очистки выравниваются по правому краю полей ввода
        ivClearEmail.post {
            // post defers this until layout, when ivClearEmail.width is measured. The offset is
            // half the icon width plus 6 dp in pixels, so a 48 px icon gives 24 px plus that
            // converted amount.
            val clearEmailOffset = ivClearEmail.width / 2 + with(Draw) { 6f.dpToPx }
            ivClearEmail.moveTo(etEmail, 1f, 0.5f, -clearEmailOffset, 0)

            // The comment icon takes the e-mail icon's position relative to etEmail and applies it
            // to etComment, so both icons line up the same way.
            ivClearComment.moveTo(etComment, ivClearEmail.coordinatesTo(etEmail))
        }
    }


    /**
     * The OK button of the send dialog: checks the comment and the e-mails, then starts sending.
     * The first failed check shows a toast and keeps the dialog open.
     */
    internal fun handleSendClick(textField: EditText, context: Context?, secondTextField: EditText?, anchorView: View,
                                 type: SendDataType, statusView: TextView, dialog: AlertDialog?,
                                 @Suppress("UNUSED_PARAMETER") v: View) {
        val comment = textField.text.toString()
        if (comment.isBlank()) {
            context?.toast(context.getString(R.string.enter_comment))
            return
        }

        // A null e-mail field is treated as empty text and fails the blank check just below.
        val email = (secondTextField?.text ?: "").toString().trim()
        if (email.isBlank()) {
            context?.toast(context.getString(R.string.enter_email))
            return
        }

        val emails = email.split(",", ";")
        emails.forEach {
            val mail = it.trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                anchorView.findViewById<View>(R.id.clEmail)?.shake()
                context?.toast(context.getString(R.string.enter_valid_email))
                // forEach is inline, so this return leaves handleSendClick itself and no send
                // starts.
                return
            }
        }

        anchorView.findViewById<View>(R.id.clMessage)?.visibility = View.GONE

        // добавляем e-mail к комментарию
        val commentEx = "$comment$EMAIL_TEMPLATE${email}>"

        // запоминаем последний e-mail
        SysValues.dbWrite(5, email)

        // The whole trimmed e-mail string, with all its addresses, is already saved before either
        // branch starts, so it is prefilled next time even if the upload fails. Both branches
        // dismiss the dialog only when the handler gets true; otherwise the dialog stays open with
        // its text.
        when (type) {
            SendDataType.Log -> {
                statusView.text = statusView.context.getString(R.string.title_log_sending)
                sendLog(dialog, comment = commentEx, handler = { isOk -> if (isOk) dialog?.dismiss() })
            }
            SendDataType.DB -> {
                statusView.text = statusView.context.getString(R.string.title_db_sending)
                sendDB(dialog, comment = commentEx, handler = { isOk -> if (isOk) dialog?.dismiss() })
            }
        }
    }


    /**
     * Builds a temporary path from the prefix, the short account uid, the device brand and model,
     * and a time stamp from RTime.exact. The whole name then goes through normalizeForFirebaseId.
     * The year is not part of the stamp, so names from the same prefix and device repeat within
     * one second.
     */
    internal fun uniqueFileFullPath(prefix: String, extension: String = "zip"): String {
        val nowTime = Calendar.getInstance()
        nowTime.timeInMillis = RTime.exact
        // Calendar.MONTH counts from 0, hence the +1. Every field is zero-padded to two digits, so
        // hour 9, minute 5 and second 7 give "t090507".
        val time = String.format(
            "d%02d%02d_t%02d%02d%02d",
            nowTime[Calendar.MONTH] + 1,
            nowTime[Calendar.DATE],
            nowTime[Calendar.HOUR_OF_DAY],
            nowTime[Calendar.MINUTE],
            nowTime[Calendar.SECOND])

        val fName = "${prefix}_${Settings.Account.shortUid}_${Build.BRAND}_${Build.MODEL}_$time"
            .normalizeForFirebaseId()
        // Only the absolute path is returned. Callers use it as the zip target, or in sendState as
        // the rename target for the info file.
        return FileUtils.getTemporaryFile("${fName}.${extension}", true).absolutePath
    }


    fun lastComment(addLine: String? = null): String {
        val file = FileUtils.getFile(5, COMMENT_FILE_NAME, false)
        val lastComment = if (file.exists()) file.readText() else ""
        // indexOf finds the first marker only, so any text after it, including later markers, is
        // dropped.
        val posMark = lastComment.indexOf(EMAIL_TEMPLATE)
        val pureComment = if (posMark != -1) lastComment.substring(0, posMark) else lastComment

        return if (addLine == null)
            pureComment
        else
            if (!pureComment.isBlank()) "$pureComment\n$addLine" else addLine
    }


    /**
     * Отправка файла с базой данных.
     * @param dialog - Диалоговое окно для отображения прогресса, результата. Если не задано, результат только в лог.
     * @param comment - Комментарий к отправленному файлу базы данных.
     * @param handler - Функция, вызываемая при результате передачи файла БД на сервер.
     */
    fun sendDB(dialog: AlertDialog? = null, comment: String? = null,
               webdavSettings: WebdavRepo.Settings? = null,
               handler: ((Boolean) -> Unit)? = null) {

        // With a dialog, a progress block tagged "run" means an upload from this dialog is still
        // active. The tag is set here and cleared only by releaseOnResult, so a second tap just
        // shows a toast.
        if (dialog != null) {
            val clProgressBar = dialog.findViewById<View>(R.id.clProgressBar)
            if (clProgressBar?.tag == "run") {
                dialog.context.toast(clProgressBar.context.getString(R.string.msg_data_already_being_sent))
                return
            }
            clProgressBar?.tag = "run"
            clProgressBar?.visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.tvProgressComment)?.text =
                    dialog.context.getString(R.string.data_preparation)
            dialog.findViewById<TextView>(R.id.tvProgressValue)?.text = ""
        }

        // Checked before any packing. A missing database reports false through releaseOnResult,
        // which also clears the "run" tag set just above.
        if (RDatabase.file == null) {
            Logs.e(LOG_TAG, "Can't get database file!")
            releaseOnResult(dialog, handler)(false)
            return
        }

        // The path passed as fileName is used only in callSendFile's error messages. When packing
        // returns null, the folder name stands in for it.
        asyncPackDB(comment) { file ->
            callSendFile(file, file?.path ?: FOLDER_DB, DataType.DB, dialog, webdavSettings,
                releaseOnResult(dialog, handler))
        }
    }


    // снимает отметку "run" с блока прогресса диалога и передаёт результат дальше
    private fun releaseOnResult(dialog: AlertDialog?, handler: ((Boolean) -> Unit)?): (Boolean) -> Unit =
        { isOk ->
            dialog?.findViewById<View>(R.id.clProgressBar)?.tag = null
            handler?.invoke(isOk)
        }


    // копирует БД, архивирует и вызывает колбэк с результатом
    private fun asyncPackDB(comment: String?, handler: (File?) -> Unit) {
        // A null database file gives handler a null. callSendFile turns that into a logcat upload
        // and a false result.
        val fileDB = RDatabase.file
        if (fileDB == null) {
            Logs.e(LOG_TAG, "Can't get database file!")
            handler(null)
            return
        }

        // работаем с копией файла БД
        val temporaryFile = FileUtils.getTemporaryFile(fileDB.name, true)
        // A failed copy also reports null, synchronously, before the coroutine is launched.
        if (!FileUtils.copyFile(fileDB, temporaryFile)) {
            handler(null)
            return
        }

        // The coroutine starts on Main, so handler and the dialog views it reaches run on the main
        // thread. The info report and the zipping run on IO. GlobalScope ties the job to no dialog
        // or activity.
        GlobalScope.launch(Dispatchers.Main) {
            val zipFile = withContext(Dispatchers.IO) {
                // The zip holds the database copy and a freshly written info.txt. comment.txt is
                // added only when the comment is not blank.
                val entryPoints = mutableListOf(temporaryFile.absolutePath, saveInfoFile().absolutePath)
                commentFile(comment)?.let { entryPoints.add(it.absolutePath) }
                FileUtils.zip(entryPoints.toTypedArray(), uniqueFileFullPath(FOLDER_DB))
            }
            // The copy is deleted after zipping, whether or not zip produced a file.
            temporaryFile.delete()
            handler(zipFile)
        }
    }


    /**
     * Отправка логов.
     * @param dialog - Диалоговое окно для отображения прогресса, результата. Если не задано, результат только в лог.
     * @param comment - Комментарий к отправленному файлу логов.
     * @param daysBack - Количество дней в прошлом, логи с которых требуется отправить, по умолчанию 4.
     * @param handler - Функция, вызываемая при результате передачи файла с логами на сервер.
     */
    fun sendLog(dialog: AlertDialog? = null, comment: String? = null, daysBack: Int? = null,
                webdavSettings: WebdavRepo.Settings? = null,
                handler: ((Boolean) -> Unit)? = null) {

        // Same single-send guard as sendDB, using the same progress block tag. A log send and a DB
        // send therefore cannot overlap in one dialog.
        if (dialog != null) {
            val clProgressBar = dialog.findViewById<View>(R.id.clProgressBar)
            if (clProgressBar?.tag == "run") {
                dialog.context.toast(clProgressBar.context.getString(R.string.msg_data_already_being_sent))
                return
            }
            clProgressBar?.tag = "run"
            clProgressBar?.visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.tvProgressComment)?.text =
                    dialog.context.getString(R.string.data_preparation)
            dialog.findViewById<TextView>(R.id.tvProgressValue)?.text = ""
        }

        // Without daysBack, 4 is used, which keeps five log files through removeUnnecessaryLogs.
        asyncPackLog(comment, daysBack ?: 4, dialog != null) { file ->
            callSendFile(file, file?.path ?: FOLDER_LOGS, DataType.Log, dialog, webdavSettings,
                releaseOnResult(dialog, handler))
        }
    }


    // оставляет в списке только (daysBack + 1) последних файлов логов
    internal fun removeUnnecessaryLogs(list: MutableList<String>, daysBack: Int) {
        // Only paths containing "/log_" count as log files, so other entries in the list are never
        // removed.
        val justLogs = mutableListOf<String>()
        list.forEach {
            if (it.contains("/log_")) justLogs.add(it)
        }

        // Keeps daysBack + 1 paths, dropping the lowest ones in descending string order. With
        // daysBack 2 and paths ending log_01 to log_04, fileQty is 3 and only log_01 is removed.
        // Duplicate paths would each count.
        val fileQty = daysBack + 1
        if (justLogs.size <= fileQty) return
        justLogs.sortDescending()

        while (justLogs.size > fileQty) {
            list.remove(justLogs.last())
            justLogs.removeAt(justLogs.lastIndex)
        }
    }


    // Готовит файлы логов, архивирует и вызывает колбэк с результатом.
    private fun asyncPackLog(comment: String?, daysBack: Int, interactive: Boolean,
                             handler: (File?) -> Unit) {
        // daysBack 0 passes todayOnly true to the GPS journal, time change and GPS report writers.
        // Any other value passes false, whatever number of log files is kept.
        val todayOnly = daysBack == 0

        GlobalScope.launch(Dispatchers.Main) {
            val zipFile = withContext(Dispatchers.IO) {
                // The list is trimmed before the fixed report files are added, so those files
                // never count against the log limit.
                val entryPoints = Logs.logFiles().map { it.absolutePath }.toMutableList()
                removeUnnecessaryLogs(entryPoints, daysBack)

                entryPoints.add(saveInfoFile().absolutePath)
                entryPoints.add(saveGPSStatesJournalFile(todayOnly).absolutePath)
                entryPoints.add(saveTimeChangeLogToFile(todayOnly).absolutePath)
                entryPoints.add(saveGPSStatReport(todayOnly).absolutePath)
                commentFile(comment)?.let { entryPoints.add(it.absolutePath) }

                FileUtils.zip(entryPoints.toTypedArray(), uniqueFileFullPath(FOLDER_LOGS))
            }
            // Unlike asyncPackDB, no temporary copies are made, so nothing is deleted here before
            // handing the zip on.
            handler(zipFile)
        }
    }


    /**
     * Отправление "сырого" трека на сервер.
     */
    fun sendRawTrack(fromDay: Int, toDay: Int,
                     comment: String?,
                     webdavSettings: WebdavRepo.Settings?) {
        // Runs fully on the calling thread: the raw track files for the day range, info.txt and,
        // if given, comment.txt are zipped. If saveToFiles returns null, the method returns with
        // nothing sent and no result reported.
        val trackFiles = RawTrack.saveToFiles(fromDay, toDay) ?: return
        val entryPoints = mutableListOf<String>()

        // Файл с информацией по приложению
        val infoFile = saveInfoFile()

        // файл с комментарием
        val commentFile = commentFile(comment)

        // полное имя файла для отправки
        val shortCode = Provider.getShortCode()
        // A null provider short code leaves the prefix as just "tr_".
        val fileFullPath = uniqueFileFullPath("tr_" + (shortCode ?: ""))

        entryPoints.add(infoFile.absolutePath)
        commentFile?.let { entryPoints.add(it.absolutePath) }
        // добавляем файлы к отправке
        trackFiles.forEach { entryPoints.add(it.absolutePath) }

        // FileUtils.zip receives the exact path that is later passed to callSendFile as fileName.
        val zipFile = FileUtils.zip(entryPoints.toTypedArray(), fileFullPath)

        // очистка
        trackFiles.forEach { it.delete() }
        // The track files and comment.txt are deleted after zipping, while info.txt stays in
        // place.
        commentFile?.delete()

        // No dialog and no handler are passed, so the outcome appears only in the logs.
        callSendFile(zipFile, fileFullPath, DataType.Track, null, webdavSettings)
    }


    /**
     * Сбор информации и отправка этой информации на сервер.
     * @param prefix - Префикс в имени файла, по умолчанию - код провайдера.
     */
    fun sendState(prefix: String?, webdavSettings: WebdavRepo.Settings? = null) {
        // An explicit prefix wins. Otherwise the provider short code is used, then an empty
        // string.
        val filePrefix = prefix ?: Provider.getShortCode() ?: ""

        // The txt extension makes the target a plain-text path, since this file is sent without
        // zipping.
        val fileFullPath = uniqueFileFullPath(filePrefix, "txt")

        val sendFile = File(fileFullPath)

        // Файл с информацией по приложению
        val infoFile = saveInfoFile()

        // The info file is moved, not copied, so info.txt is gone from its fixed place afterwards.
        // renameTo returns false when the move cannot be done, and then nothing is sent and no
        // handler exists to report it.
        if (infoFile.renameTo(sendFile)) {
            callSendFile(sendFile, fileFullPath, DataType.Info, null, webdavSettings)
        }
        else
            Log.e(LOG_TAG, "Can't rename file '${infoFile.absolutePath}' " +
                            "to '${sendFile.absolutePath}'!")
    }


    /** Тип данных для отправки на сервер. */
    enum class DataType { Log, DB, Info, Track, Error }


    // отправляет один файл на сервер, при ошибке создания файла отправляет logcat
    internal fun callSendFile(file: File?,
                              fileName: String,
                              dataType: DataType,
                              dialog: AlertDialog?,
                              webdavSettings: WebdavRepo.Settings?,
                              handler: ((Boolean) -> Unit)? = null) {
        // A null file means packing failed. In that case a logcat dump goes to the "errors" folder
        // instead, and the caller's handler gets false once that upload reports back, whatever its
        // result, or at once when no dump is made.
        if (file != null)
            sendFile(file, dataType, dialog, webdavSettings, handler)
        else {
            // Shown as a toast when the dialog has a context and toast returns non-null. Otherwise
            // the message goes to logcat.
            val err = "Error of create: $fileName!"
            if (dialog?.context?.toast(err) == null)
                Log.e(LOG_TAG, err)

            Logs.e(LOG_TAG, "Error of creating zip-file: ${fileName}")
            copyLogcat()?.let {
                sendFile(it, DataType.Error, dialog, webdavSettings) { handler?.invoke(false) }
            } ?: handler?.invoke(false)
        }
    }


    /**
     * Log and Track share the logs folder and the log strings. Info and Error have folders of
     * their own but reuse the log strings.
     */
    private fun getSendProps(dataType: DataType) = when (dataType) {
        DataType.Log, DataType.Track -> SendProps(folder = FOLDER_LOGS,
                                  progressSendResId = R.string.progress_log_send,
                                  sendingCompletedResId = R.string.log_sending_completed)
        DataType.DB -> SendProps(folder = FOLDER_DB,
                                 progressSendResId = R.string.progress_db_send,
                                 sendingCompletedResId = R.string.db_sending_completed)
        DataType.Info -> SendProps(folder = FOLDER_INFO,
                                   progressSendResId = R.string.progress_log_send,
                                   sendingCompletedResId = R.string.log_sending_completed)
        DataType.Error -> SendProps(folder = FOLDER_ERRORS,
                                   progressSendResId = R.string.progress_log_send,
                                   sendingCompletedResId = R.string.log_sending_completed)
    }


    /**
     * A Firebase storage type goes to the Firebase uploader; otherwise the WebDAV uploader runs.
     * Either one reports back through handler, and when a dialog is given it updates the dialog's
     * progress views.
     */
    internal fun sendFile(file: File, dataType: DataType,
                           dialog: AlertDialog?,
                           webdavSettings: WebdavRepo.Settings?,
                           handler: ((Boolean) -> Unit)?) {

        if (targetStorageType == StorageType.Firebase)
            sendFileToFirebaseStorage2(file, dataType, dialog, handler)
        else if (targetStorageType == StorageType.Webdav || webdavSettings != null)
            sendFileToWebdavStorage2(file, dataType, dialog, webdavSettings, handler)
    }


    private fun sendFileToFirebaseStorage(file: File,
                                          dataType: DataType,
                                          clProgressBar: View?,
                                          handler: ((Boolean) -> Unit)? = null) {
        Logs.i(LOG_TAG, "sendFileToFirebaseStorage: ${file.name}")

        val sendProps = getSendProps(dataType)

        val storageRef = Firebase.storage.reference
        val uri = Uri.fromFile(file)
        val fileRef = storageRef.child(sendProps.fullPath(uri.lastPathSegment))
        val uploadTask = fileRef.putFile(uri)

        val progressBar = clProgressBar?.findViewById<ProgressBar>(R.id.pbSend)
        val tvProgress = clProgressBar?.findViewById<TextView>(R.id.tvProgressComment)
        val tvProgressValue = clProgressBar?.findViewById<TextView>(R.id.tvProgressValue)
        progressBar?.progress = 0
        tvProgressValue?.text = "0%"
        val context = clProgressBar?.context
        if (context != null && tvProgress != null)
            tvProgress.text = context.getString(sendProps.progressSendResId, "-", "-")
        clProgressBar?.visibility = View.VISIBLE

        fun outMsg(msg: String) = sendFileToFirebaseStorageOutMsg(context, msg)

        uploadTask.addOnProgressListener { snapshot ->
                    val percent = percentage(snapshot.bytesTransferred, snapshot.totalByteCount) ?: 0
                    progressBar?.progress = percent
                    tvProgressValue?.text = "$percent%"
                    if (context != null && tvProgress != null)
                        tvProgress.text = context.getString(sendProps.progressSendResId,
                                snapshot.bytesTransferred.separateThousands,
                                snapshot.totalByteCount.separateThousands)
                }
                .addOnPausedListener { outMsg("Upload is paused") }
                .addOnFailureListener {
                    Log.e(LOG_TAG, "Failure send file '${file.path}'\n Exception: $it ")

                    outMsg("Failure send file: ${file.path}")
                    clProgressBar?.visibility = View.GONE

                    handler?.invoke(false)
                }
                .addOnSuccessListener {
                    Logs.i(LOG_TAG, "Success send file '${file.path}'")
                    context?.let { outMsg(it.getString(sendProps.sendingCompletedResId)) }
                    clProgressBar?.visibility = View.GONE

                    handler?.invoke(true)
                }
    }


    /**
     * Uploads to Firebase Storage at SendProps.fullPath of the file's last path segment. Progress
     * goes to the dialog's pbSend and text views when they exist. Task listeners registered
     * without an executor run on the main thread, so the views are updated directly.
     */
    private fun sendFileToFirebaseStorage2(file: File, dataType: DataType,
                                           dialog: AlertDialog?,
                                           handler: ((Boolean) -> Unit)? = null) {
        Logs.i(LOG_TAG, "sendFileToFirebaseStorage: ${file.name}")

        val sendProps = getSendProps(dataType)

        val storageRef = Firebase.storage.reference
        val uri = Uri.fromFile(file)
        val fileRef = storageRef.child(sendProps.fullPath(uri.lastPathSegment))
        val uploadTask = fileRef.putFile(uri)

        val progressBar = dialog?.findViewById<ProgressBar>(R.id.pbSend)
        val tvProgress = dialog?.findViewById<TextView>(R.id.tvProgressComment)
        val tvProgressValue = dialog?.findViewById<TextView>(R.id.tvProgressValue)
        progressBar?.progress = 0
        tvProgressValue?.text = "0%"
        val context = dialog?.context
        if (context != null && tvProgress != null)
            tvProgress.text = context.getString(sendProps.progressSendResId, "-", "-")

        fun outMsg(msg: String) = sendFileToFirebaseStorage2OutMsg(context, msg)

        uploadTask.addOnProgressListener { snapshot ->
                    val percent = percentage(snapshot.bytesTransferred, snapshot.totalByteCount) ?: 0
                    progressBar?.progress = percent
                    tvProgressValue?.text = "$percent%"
                    // The text gets the bytes transferred and the total byte count, both with
                    // thousands separators.
                    if (context != null && tvProgress != null)
                        tvProgress.text = context.getString(sendProps.progressSendResId,
                                snapshot.bytesTransferred.separateThousands,
                                snapshot.totalByteCount.separateThousands)
                }
                .addOnPausedListener { outMsg("Upload is paused") }
                .addOnFailureListener {
                    // The exception is logged and a short message goes out through outMsg. handler
                    // then gets false, which releases the "run" tag when it comes from
                    // releaseOnResult.
                    Log.e(LOG_TAG, "Failure send file '${file.path}'\n Exception: $it ")

                    outMsg("Failure send file: ${file.path}")

                    handler?.invoke(false)
                }
                .addOnSuccessListener {
                    Logs.i(LOG_TAG, "Success send file '${file.path}'")
                    context?.let { outMsg(it.getString(sendProps.sendingCompletedResId)) }

                    handler?.invoke(true)
                }
    }


    /**
     * Needs WebDAV settings saved in SharedPreferences. The download runs on a new thread, and the
     * content only goes to logcat.
     */
    // если контекста нет или сообщение не показано - выводим в logcat
    internal fun sendFileToFirebaseStorageOutMsg(context: Context?, msg: String) {
        if (context == null || context.toast(msg) == null)
            Log.i(LOG_TAG, msg)
    }

    /**
     * Forwards unchanged to sendFileToFirebaseStorageOutMsg.
     */
    internal fun sendFileToFirebaseStorage2OutMsg(context: Context?, msg: String) = sendFileToFirebaseStorageOutMsg(context, msg)

    // пишет ошибку в лог и показывает её, если есть контекст
    internal fun sendFileToWebdavStorage2OutError(context: Context?, msg: String) {
        Logs.e(LOG_TAG, msg)
        // The toast is posted through runOnUiThread because callers may run on the upload thread.
        // The text is passed through bug first, while the log gets the plain message.
        context?.runOnUiThread { toast(msg.bug) }
    }

    /** Sends with settings already found, the step that follows the settings lookup. */
    internal fun sendFileToWebdavStorage2Send(file: File, dataType: DataType, dialog: AlertDialog?,
                                              handler: ((Boolean) -> Unit)?, webdavSettings: WebdavRepo.Settings) =
        sendFileToWebdavStorage2(file, dataType, dialog, webdavSettings, handler)

    /**
     * Looks up WebDAV settings in SharedPreferences. If none exist, it logs an error and stops.
     */
    fun getFileFromWebdavStorage(remoteFileName: String) {
        val webdavSettings = WebdavRepo.Settings.getFromSharedPreferences() ?: run {
            Logs.e(LOG_TAG, "getFileFromWebdavStorage: can't read from SharedPreferences")
            return
        }
        // The caller gets nothing back: the fetched content only goes to logcat, and a null result
        // from getFile is dropped.
        thread {
            val uri = Uri.parse(webdavSettings.host)
            val repo = WebdavRepo.getInstance(uri, webdavSettings.user, webdavSettings.pwd, null)
            repo.getFile(remoteFileName)?.also {
                Log.i(LOG_TAG, it)
            }
        }
    }


    /**
     * Settings are resolved in order: the passed ones when not empty, then SharedPreferences, then
     * an asynchronous lookup in Firebase Storage. If that last lookup returns null, handler gets
     * false.
     */
    private fun sendFileToWebdavStorage2(file: File, dataType: DataType,
                                         dialog: AlertDialog?,
                                         settings: WebdavRepo.Settings?,
                                         handler: ((Boolean) -> Unit)? = null) {

        // Performs the actual upload with resolved settings. The work runs on a new thread, and UI
        // updates are posted back through the dialog's context when there is one.
        fun send(useSettings: WebdavRepo.Settings) {
            Logs.i(LOG_TAG, "sendFileToWebdavStorage2: (${useSettings.host}) ${file.name}")

            val sendProps = getSendProps(dataType)

            val progressBar = dialog?.findViewById<ProgressBar>(R.id.pbSend)
            val tvProgress = dialog?.findViewById<TextView>(R.id.tvProgressComment)
            val tvProgressValue = dialog?.findViewById<TextView>(R.id.tvProgressValue)
            val context = dialog?.context

            fun outError(msg: String) = sendFileToWebdavStorage2OutError(context, msg)

            // Resets the progress views to 0% and a "-" / "-" byte count before the upload thread
            // is started.
            context?.runOnUiThread {
                progressBar?.progress = 0
                tvProgressValue?.text = "0%"
                tvProgress?.text = getString(sendProps.progressSendResId, "-", "-")
            }

            // The remote path is built only from the root, the folder for dataType and the local
            // file name, not its local directory.
            val targetPathFile = sendProps.fullPath(file.name)
            thread {
                val uri = Uri.parse(useSettings.host)
                val repo = WebdavRepo.getInstance(uri, useSettings.user, useSettings.pwd, null)

                // Without a dialog, the file is sent with no progress listener.
                if (dialog == null) repo.sendFile(file, targetPathFile)
                else {
                    // The size is read once before sending, so every percentage is measured
                    // against the length at that moment.
                    val totalLen = file.length()
                    // Starts at -1 so the first progress callback always updates the views, even
                    // when it reports 0%.
                    var lastPercentage = -1
                    repo.sendFile(file, targetPathFile, object : CountingFileRequestBody.ProgressListener {
                        override fun onSuccess() {
                            // Success is the server's answer to the upload, not the end of writing it
                            context?.runOnUiThread {
                                // Logging, the toast and handler(true) all run on the UI thread.
                                // handler clears the "run" tag and may dismiss the dialog.
                                Logs.i(LOG_TAG, "Success send file '${file.path}'")
                                toast(getString(sendProps.sendingCompletedResId))
                                handler?.invoke(true)
                            }
                        }

                        // outError logs the message and posts a toast. handler then gets false,
                        // which releases the "run" tag when it comes from releaseOnResult.
                        override fun onError(error: String) {
                            outError(error)
                            handler?.invoke(false)
                        }

                        // num is the byte count sent so far. A null percentage reports a size
                        // error and skips this update.
                        override fun onProgress(num: Long) {
                            val donePercentage = percentage(num, totalLen)
                                ?: return outError("Wrong size of file: ${file.name}")

                            // UI обновляется только при изменении процента
                            if (lastPercentage == donePercentage) return
                            lastPercentage = donePercentage

                            context?.runOnUiThread {
                                progressBar?.progress = donePercentage
                                tvProgressValue?.text = "$donePercentage%"
                                tvProgress?.text = getString(sendProps.progressSendResId,
                                        num.separateThousands, totalLen.separateThousands)
                            }
                        }
                    })
                }
            }
        }

        // Settings passed in are used only when non-null and not empty; otherwise they are ignored
        // in favour of stored ones.
        if (settings != null && settings.isNotEmpty()) {
            send(settings)
            return
        }

        // The return inside also leaves sendFileToWebdavStorage2, so the Firebase lookup runs only
        // when SharedPreferences has no settings.
        WebdavRepo.Settings.getFromSharedPreferences()?.also { fromSharedPreferences ->
            send(fromSharedPreferences)
            return
        }

        // The lookup is callback-based, so the upload may start later on whatever thread delivers
        // the result.
        WebdavRepo.Settings.getFromFirebaseStorage { fromFirebase ->
            if (fromFirebase != null) send(fromFirebase)
            else handler?.invoke(false)
        }
    }


    /**
     * A non-blank comment is written to comment.txt and the file is returned for packing. sendLog
     * and sendDB do not delete it afterwards, which is why lastComment can prefill the next
     * dialog.
     */
    internal fun commentFile(comment: String?): File? {
        return if (comment != null && !comment.isBlank()) {
            val commentFile = FileUtils.getFile(5, COMMENT_FILE_NAME, true)
            commentFile.writeText(comment)
            commentFile
        }
        else {
            // A null or blank comment removes any older comment.txt and returns null, so
            // lastComment then yields an empty string.
            val commentFile = FileUtils.getFile(5, COMMENT_FILE_NAME, false)
            if (commentFile.exists())
                commentFile.delete()

            null
        }
    }


    /**
     * Builds the plain-text state report written to info.txt, in blocks separated by "-------":
     * account, version and time, device, database, track, GPS, send errors, buffers and memory.
     * Lines with a problem are marked through warn, warnIf, bug or a coloured circle helper.
     * Optional parts are empty strings, so they can be joined unconditionally. The reads are
     * synchronous; the pack coroutines call it on Dispatchers.IO.
     */
    fun infoFileContent(): String {
        val context = MainApplication.context

        val schedule = WorkSchedule.current(false)
        val textYes = context.getString(R.string.yes)
        val textNo = context.getString(R.string.no)
        val textUnknown = context.getString(R.string.unknown)

        fun yesNo(value: Boolean) = if (value) textYes else textNo

        val account = UserAccount.dbGetCurrent()
        val providerIdName = Provider.dbGetIdAndName()

        // A uid of 0 is flagged. The name is flagged when it is blank or just "?".
        val strAccUid = "Uid: ${Settings.Account.uid}\n".warnIf(Settings.Account.uid == 0L)
        val strAccName = "Name: ${Settings.Account.name}\n"
            .warnIf(Settings.Account.name.isBlank() || Settings.Account.name.trim() == "?")
        // The DB account lines appear only on a mismatch. A null account prints the DB uid and
        // name as "null" and marks them with bug.
        val strAccUidInDB = if (account != null && Settings.Account.uid == account.uid) ""
            else "Uid in DB: ${account?.uid}\n".bug
        val strAccNameInDB = if (Settings.Account.name == account?.name) ""
            else "Name in DB: ${account?.name}\n".bug
        val strAccEmail = if (account?.email.isNullOrBlank()) ""
            else "E-mail: ${account?.email}\n"
        val strAccPhone = if (account?.phone.isNullOrBlank()) ""
            else "Phone: ${account?.phone}\n"
        val strAccProviderInfo = providerIdName?.let {
            "Provider id (code): ${it.first} (${Provider.getShortCode()})\nProvider name: ${it.second}\n"
        } ?: ""

        val strAccMain = strAccUid + strAccName + strAccUidInDB + strAccNameInDB +
                strAccEmail + strAccPhone + strAccProviderInfo


        val serverNow = RTime.fromServer

        // TimeZone.rawOffset is in milliseconds and leaves out daylight saving, hence the division
        // by 1000 to compare with the schedule offset. A schedule offset of 10800 matches a
        // rawOffset of 10800000. Without a schedule, no line is added.
        val strWrongTimeZone = schedule?.let {
            if (it.offset != TimeZone.getDefault().rawOffset / 1000)
                (context.getString(R.string.wrong_local_time_zone) + "\n").redCircle
            else ""
        } ?: ""

        // расхождение локального времени с серверным, цвет зависит от величины
        val timeDiff = serverNow - Calendar.getInstance().timeInMillis
        // Shown only when the server time is known (non-zero) and the gap exceeds 2 min. Up to 5
        // min is green, up to 15 yellow, up to 30 orange, and beyond that red. A local clock 10
        // min behind gives timeDiff +600000 and a yellow line.
        val strWrongTime = if (serverNow != 0L && abs(timeDiff) > 120000L) {
            val msg = context.getString(R.string.wrong_time, RTime.getDHMSSigned(timeDiff)) + "\n"
            when {
                abs(timeDiff) <= 300000L -> msg.greenCircle
                abs(timeDiff) <= 900000L -> msg.yellowCircle
                abs(timeDiff) <= 1800000L -> msg.orangeCircle
                else -> msg.redCircle
            }
        } else ""

        // Marked red when the last update check requires a newer version, whose name is included.
        val strUpdateRequired = if (AppUpdater.LastCheck.isUpdateRequired())
            (context.getString(R.string.old_version, AppUpdater.LastCheck.newVersionName()) + "\n").redCircle
        else ""

        // For auto_time and auto_time_zone, a missing value counts as yes. Only an explicit 0
        // prints no and is flagged.
        val autoTime = Settings.readGlobal("auto_time")
        val strAutoTime = context.getString(R.string.auto_time,
                if (autoTime == null || autoTime != 0) textYes else textNo)
            .warnIf(autoTime != null && autoTime == 0) + "\n"
        val autoTimeZone = Settings.readGlobal("auto_time_zone")
        val strAutoTimeZone = context.getString(R.string.auto_time_zone,
                if (autoTimeZone == null || autoTimeZone != 0) textYes else textNo)
            .warnIf(autoTimeZone != null && autoTimeZone == 0) + "\n"

        // Only a stored value of 1 reports developer mode; any other value or a missing one adds
        // nothing.
        val developmentSettings = Settings.readGlobal("development_settings_enabled")
        val strDevelopmentMode = if (developmentSettings == 1)
            context.getString(R.string.development_mode, textYes).warn + "\n"
        else ""

        // Shown only when lifetimeCreation exceeds lifetime by more than 1000 ms.
        val strAppCreate = if (MainApplication.lifetimeCreation() - MainApplication.lifetime() > 1000L) {
            val appDtCreate = RTime.getDHMS(MainApplication.lifetimeCreation())
            "• " + "App create: $appDtCreate / ${(RTime.exact - MainApplication.lifetimeCreation()).flexDt}\n".warn
        } else ""

        // Any count other than 1 is flagged, including 0.
        val appCreateCounter = MainApplication.appCreateCounter()
        val strAppCreateCounter = if (appCreateCounter != 1L) "Number of app create: $appCreateCounter\n".warn else ""

        val osUptime = SystemClock.elapsedRealtime()
        // Long division by 3600000 first gives whole hours, then dividing by 24.0 gives days. So
        // 30 h 59 min of uptime counts as 30 hours, or 1.25 days. Less than one day flags the OS
        // line.
        val osUptimeDays = osUptime / 3600000 / 24.0

        val strVer = "Ver: ${Settings.Ver.getFullName(true, true)}, installed at: ${AppVersions.timeOfInstallCurrent()}\n"
            .warnIf(strUpdateRequired.isNotEmpty())
        // The patch line appears only when no full update is required and isUpdateRequired(16)
        // still returns true.
        val strPatch = if (strUpdateRequired.isEmpty() && AppUpdater.LastCheck.isUpdateRequired(16))
            (context.getString(R.string.patch_version, AppUpdater.LastCheck.newVersionName()) + "\n").yellowCircle
        else ""
        val strOldVer = AppVersions.prevVersionInfo()?.let { "Old: ${it.first}, installed at: ${it.second}\n" } ?: ""
        val strDetailedLog = if (Settings.Main.debugIsDetailedLog.isOn()) "Detailed log is ON\n".warn else ""

        // A GPS or server time of 0 flags its line.
        val strTimeGPS = "GPS time: ${with(RTime) { RTimeGPS.time.dtOrDef() }}\n".warnIf(RTimeGPS.time == 0L)
        val strTimeServer = "Server time: ${with(RTime) { serverNow.dtOrDef() }}\n".warnIf(serverNow == 0L)
        val strTimeLocal = "Local time:  ${(Calendar.getInstance().timeInMillis).dt}\n"
            .warnIf(strWrongTimeZone.isNotEmpty() || strWrongTime.isNotEmpty())
        val strOsLifetime = "OS: ${RTime.getDHMS(osUptime)} / ${(SysValues.dbReadDateTime(10)).flexDt}\n"
            .warnIf(osUptimeDays < 1.0)
        // App lifetime under 1800000 ms (30 min) flags the line.
        val strAppLifetime = "App: ${RTime.getDHMS(MainApplication.lifetime())} / ${(RTime.exact - MainApplication.lifetime()).flexDt}\n"
            .warnIf(MainApplication.lifetime() < 1800000L)

        val resultMain = strVer + strUpdateRequired + strPatch + strOldVer +
                "Check patches: ${Settings.Ver.checkPatches}\n" +
                strDetailedLog +
                "Http client: ${Settings.Server.httpClientName}\n" +
                "AppID: ${Net.appId} {${Net.appId.toUUIDFromBase64()}}\n" +
                "-------\n" +
                "Time zone: ${TimeZone.getDefault().id} ${RTime.timeZoneValueStr}\n" +
                strTimeGPS + strTimeServer + strTimeLocal +
                strWrongTime + strWrongTimeZone + strAutoTime + strAutoTimeZone +
                "Lifetime / start:\n" +
                "• " + strOsLifetime +
                "• " + strAppLifetime +
                strAppCreate +
                strAppCreateCounter +
                strDevelopmentMode

        val locale = Locale.getDefault()

        // Any system state code other than 0 is flagged.
        val (stateCode, stateName) = SystemState.lastStateInfo()
        val strSystemState = "System state: $stateCode ($stateName)\n".warnIf(stateCode != 0L)
        // isAllOk is compared with true, so both false and null flag the line.
        val strConnectionState = "Connection state: ${Net.connectionState} (${Net.getConnectionStateString()})\n"
            .warnIf(Net.isAllOk() != true)
        val strJwt = if (Settings.Account.jwt.isBlank()) "JWT: not set\n".warn else ""
        val strJwtRequest = if (Settings.Account.jwtRequest.isBlank()) "JWT request: not set\n".warn else ""

        val sqliteVersion = RDatabase.getInstance(MainApplication.context).sqliteVersion
        // The size is shown in kb via integer division by 1024, and flagged when
        // RDatabase.isCriticalSize is set.
        val strDBSize = "DB size: ${(RDatabase.size / 1024).separateThousands} kb\n".warnIf(RDatabase.isCriticalSize)
        val strDBClear = SysValues.dbReadDateTimeAndCommentStr(9)
        val dbVacuum = SysValues.dbReadDateTimeAndCommentStr(7)
        // A result of exactly "---" leaves the vacuum line out.
        val strDBVacuum = if (dbVacuum == "---") "" else "DB vacuum at: $dbVacuum\n"

        val pushQueueSize = RDatabase.getInstance(MainApplication.context).useSelectCount("PushQueue")
        val batteryLevel = MainApplication.batteryLevel()
        val strCharging = if (MainApplication.batteryIsCharging()) " ⚡" else ""
        // The push queue is flagged above one entry, and the battery at 25% or lower.
        val strPushQueue = "Push queue size: $pushQueueSize\n".warnIf(pushQueueSize > 1L)
        val strBattery = "Battery: $batteryLevel %$strCharging\n".warnIf(batteryLevel <= 25)
        // The device power-save line appears only when that state is null. The app power-save line
        // appears only when it is true.
        val strPowerSaveMode = if (MainApplication.isDevicePowerSaveMode() == null)
            context.getString(R.string.power_save_mode, textUnknown).warn + "\n"
        else ""
        val strAppPowerSaveMode = if (MainApplication.isAppPowerSaveMode() == true)
            context.getString(R.string.app_power_save_mode, textYes).warn + "\n"
        else ""
        // Added only when canScheduleExactAlarms returns non-null; false is flagged.
        val strExactAlarms = MainApplication.canScheduleExactAlarms()?.let {
            context.getString(R.string.can_schedule_exact_alarms, yesNo(it)).warnIf(!it) + "\n"
        } ?: ""
        val strPaymentRequired = if (Net.isPaymentRequired())
            context.getString(R.string.payment_required).warn + "\n"
        else ""
        val disabledPermissionsInfo = PermissionsHelper.getDisabledPermissionsInfo(context)
        val strRestrictions = if (disabledPermissionsInfo.isNotEmpty())
            "-------\n" + context.getString(R.string.application_restrictions) + "\n" + disabledPermissionsInfo
        else ""

        val resultDevice = strPushQueue + strBattery + strPowerSaveMode + strAppPowerSaveMode +
                strExactAlarms + strPaymentRequired + strRestrictions

        val tariff = Tariff.current
        val ignoreTariff = Settings.Tasks.ignoreTariff

        // Row counts of the Track, TrackDebug and TrackSmoothed tables, fetching the database
        // instance for each count.
        val localTrackSize = RDatabase.getInstance(MainApplication.context).useSelectCount("Track")
        val rawTrackSize = RDatabase.getInstance(MainApplication.context).useSelectCount("TrackDebug")
        val smoothedTrackSize = RDatabase.getInstance(MainApplication.context).useSelectCount("TrackSmoothed")
        val smoothedPointsToday = SmoothedTrack.pointsCountForADay(RTime.exact)
        val rawTrackStartToday = RawTrack.getTimeStart(TimeX.exact.startOfDay)?.flexDt ?: "---"

        // More than 1000 local points is marked red unless the full track fix is on. The same
        // condition flags the whole local track line, which is empty when the table has no rows.
        val strLocalTrackTooLarge = if (localTrackSize > 1000L && !Settings.GPS.useFullTrackFix)
            (context.getString(R.string.local_track_too_large) + "\n").redCircle
        else ""
        val strMinStartToSend = if (SmoothedTrack.SendHelper.minStartPeriodToSend != 0L)
            "Min date of start track for sending: ${SmoothedTrack.SendHelper.minStartPeriodToSend.dt}\n".warn
        else ""
        val strPriorityPrevDays = if (SmoothedTrack.SendHelper.priorityOfSendingTrackOfPreviousDays)
            "priorityOfSendingTrackOfPreviousDays: yes\n".warn
        else ""
        val strLocalTrack = if (localTrackSize == 0L) ""
            else ("Points in local track: ${localTrackSize.separateThousands}\n" + strLocalTrackTooLarge)
                .warnIf(strLocalTrackTooLarge.isNotEmpty() && !Settings.GPS.useFullTrackFix)

        // A null version prints as "null" inside the parentheses of the Anomalies line.
        val anomaliesVersion = Anomaly.dbGetVersion()?.let {
            "ver: ${it.lastModifiedOnServer}, updated: ${it.updated}"
        }
        val vZonesNumber = VandalZone.dbGetNumber()
        val vZonesVersion = VandalZone.dbGetVersion()?.let { "(ver: $it)" } ?: ""

        val resultTrackInfo = strLocalTrack + strPriorityPrevDays +
                "Points in smooth track: ${smoothedTrackSize.separateThousands}\n" +
                "Points in smooth track today: ${smoothedPointsToday.separateThousands}\n" +
                "Period of smooth track: ${SmoothedTrack.getPeriodStr()}\n" +
                strMinStartToSend +
                "Last full smooth: ${SmoothedTrack.lastFullSmoothTime}\n" +
                "Points in raw track: ${rawTrackSize.separateThousands}\n" +
                "Period of raw track: ${RawTrack.periodStr}\n" +
                "Start raw track today: $rawTrackStartToday\n" +
                "Anomalies: ${Anomaly.dbGetNumber()} ($anomaliesVersion)\n" +
                "VZones: $vZonesNumber $vZonesVersion\n"

        val gpsState = TrackingService.gpsState()
        val trackingState = WorkSchedule.trackingState(context)
        val requestIntervalInSeconds = Settings.GPS.coordinateRequestIntervalInSeconds
        val receivingIntervalMillis = TrackingService.currentReceivingIntervalMillisDebug()
        val lastLocation = LocationProvider.lastLocation()
        val lastBadLocation = LocationProvider.lastBadLocation()

        // With a schedule, the line shows the first value of trackingState. Without one, it shows
        // the manual tracking switch and is flagged when that switch is off.
        val strGPSTracking = "GPS tracking: ${if (schedule == null) "manual tracking is " + Settings.GPS.Schedule.isManualTrackingOn.onOff else trackingState.first}\n"
            .warnIf(schedule == null && !Settings.GPS.Schedule.isManualTrackingOn)
        // Adds a flagged line when the configured interval and the service's value differ. For
        // example, 30 s configured against 60000 ms in the service differs, since 30 × 1000 is
        // 30000.
        val strIntervalInService = if (requestIntervalInSeconds * 1000L != receivingIntervalMillis)
            "... in service: $receivingIntervalMillis millis\n".warn
        else ""
        val strLastLocation = "Last location: ${lastLocation.time?.let { it.flexDtOrDash }}, accuracy: ${lastLocation.location?.accuracy}\n"
            .warnIf(lastLocation.time == null)
        val strLastBadLocation = if (lastBadLocation.isEmpty()) "---"
            else "${lastBadLocation.time?.let { it.flexDtOrDash }}, accuracy: ${lastBadLocation.location?.accuracy}, provider: ${lastBadLocation.location?.provider}"

        val resultGPSInfo = "GPS provider: ${TrackingService.sLocationProviderName}\n".warnIf(TrackingService.sLocationProviderName.isEmpty()) +
                "GPS: ${gpsState.description}\n".warnIf(gpsState.isNotWork) +
                strGPSTracking +
                "GPS schedule: ${schedule?.toStringView()}\n" +
                "GPS schedule sync time: ${with(RTime) { Settings.GPS.Schedule.syncTime.dtOrDef() }}\n" +
                "GPS schedule source: ${Settings.GPS.Schedule.sourceName}\n".warnIf(!Settings.GPS.Schedule.sourceEnum.isNormal()) +
                "GPS coordinate request interval: $requestIntervalInSeconds sec.\n" +
                strIntervalInService +
                "Ignore exact coordinates: ${Settings.GPS.ignoreExactCoordinates.getValue()}\n".warnIf(Settings.GPS.ignoreExactCoordinates.isTrue()) +
                "Fix entire track before sending: ${Settings.GPS.useFullTrackFix}\n" +
                strLastLocation +
                "Last bad location: $strLastBadLocation\n"

        val gpsJournal = GPSState.dbGetJournal()
        val gpsStatLog = GPSState.getStatLog(7)

        val timeChangeLog = OnTimeChangeReceiver.dbGetLog(7)
        // The time change line is flagged when the log text is longer than 10 characters.
        val strTimeChange = "Time change: $timeChangeLog\n".warnIf(timeChangeLog.length > 10)

        // Each source adds a flagged line only when nullIfZero leaves a value or its report is
        // non-empty. The closing separator is added only if at least one line was added.
        var strSendErrors = ""
        Vendor.numberWithErrorsOfSend().nullIfZero?.let { strSendErrors += "Clients with errors: $it\n".warn }
        VendorPhoto.numberWithErrorsOfSend().nullIfZero?.let { strSendErrors += "Clients photos with errors: $it\n".warn }
        Task.numberWithErrorsOfSend().nullIfZero?.let { strSendErrors += "Tasks with errors: $it\n".warn }
        PhotoSendQueue.getErrorsForReport().let { if (it.isNotEmpty()) strSendErrors += "Photo send queue: $it\n".warn }
        EventPhoto.getErrSyncNumber().nullIfZero?.let { strSendErrors += "Locked event photos number: $it\n".warn }
        EventPhoto.getNumberWithEmptyTaskId().nullIfZero?.let { strSendErrors += "Events photos number with empty taskId: $it\n".warn }
        val resultSendErrors = if (strSendErrors.isNotEmpty()) strSendErrors + "-------\n" else ""

        val appWorkLog = AppState.dbGetJournal()
        // Empty buffers print a placeholder rather than a blank.
        val errors = FLog.ErrorsBuffer.getAsString().let { if (it.isEmpty()) "none 😎" else "\n$it" }
        val events = FLog.EventsBuffer.getAsString().let { if (it.isEmpty()) "none" else "\n$it" }
        val restStat = Net.mNetStat.report()

        val nativeHeapSize = Debug.getNativeHeapSize()
        val nativeHeapFreeSize = Debug.getNativeHeapFreeSize()
        // Native heap use is size minus free. It is flagged at 90% or more, or when percentage
        // returns null.
        val usedMemInBytes = nativeHeapSize - nativeHeapFreeSize
        val usedMemInPercentage = percentage(usedMemInBytes, nativeHeapSize)
        val resultNativeHeap = "nativeHeapSize:     ${nativeHeapSize.separateThousands}\n" +
                "nativeHeapFreeSize: ${nativeHeapFreeSize.separateThousands}\n" +
                "usedMemInBytes:     ${usedMemInBytes.separateThousands}\n" +
                "usedMemInPercentage: $usedMemInPercentage %\n"
                    .warnIf(usedMemInPercentage == null || usedMemInPercentage >= 90)

        val runtime = Runtime.getRuntime()
        val appMemFreeSize = runtime.freeMemory()
        val appMemTotalSize = runtime.totalMemory()
        val appMemUsedSize = appMemTotalSize - appMemFreeSize
        // Heap use comes from Runtime as total minus free. totalMemory is the heap currently
        // reserved, not maxMemory. Use is flagged at 99% or more, or when percentage returns null.
        val appMemUsedInPercentage = percentage(appMemUsedSize, appMemTotalSize)
        val resultAppMem = "appMemTotalSize: ${appMemTotalSize.separateThousands}\n" +
                "appMemFreeSize:  ${appMemFreeSize.separateThousands}\n" +
                "appMemUsedSize:  ${appMemUsedSize.separateThousands}\n" +
                "appMemUsedInPercentage: $appMemUsedInPercentage %\n"
                    .warnIf(appMemUsedInPercentage == null || appMemUsedInPercentage >= 99)

        val dbStat = RDatabase.getInstance(MainApplication.context).getStat(7)
        val strAppUpdateServer = "App update server: ${Settings.AppUpdateServer.url}\n"
            .warnIf(Settings.AppUpdateServer.url.isBlank())
        val webdavAddress = WebdavRepo.Settings.address()
        val token = Net.FCM.token

        // The blocks are joined in a fixed order with "-------" separators, and Net.FCM.token
        // closes the report.
        return strAccMain +
                resultMain +
                "Locale: $locale\n" +
                strSystemState + strConnectionState + strJwt + strJwtRequest +
                "DB SQLite ver: $sqliteVersion\n" +
                strDBSize +
                "DB clear at: $strDBClear\n" +
                strDBVacuum +
                resultDevice +
                "-------\nTariff: $tariff, ignore = $ignoreTariff\n-------\n" +
                resultTrackInfo +
                "-------\n" +
                resultGPSInfo +
                "-------\nGPS status log: $gpsJournal\n" +
                "-------\nGPS statistics (%): $gpsStatLog\n" +
                "-------\n" +
                strTimeChange +
                "-------\n" +
                resultSendErrors +
                "APP work log: $appWorkLog\n" +
                "-------\nLast errors: $errors\n" +
                "-------\nLast events: $events\n" +
                "-------\nRest stat:\n$restStat\n" +
                "-------\nAndroid ver: ${Build.VERSION.RELEASE}, SDK: ${Build.VERSION.SDK_INT}\n" +
                "Manufacturer: ${Build.MANUFACTURER}, brand: ${Build.BRAND}\n" +
                "Model: ${Build.MODEL}\n" +
                "Device, id: ${Build.DEVICE}, ${Build.ID}\n" +
                "-------\n" +
                resultNativeHeap +
                resultAppMem +
                "-------\nDB rating:\n$dbStat" +
                "-------\n" +
                strAppUpdateServer +
                "Webdav server: $webdavAddress\n" +
                "-------\n" +
                "$token\n"
    }


    /**
     * Сохраняет информацию об устройстве, системе и состоянии приложения в файл.
     */
    internal fun saveInfoFile(): File {
        // Content is built before the file is written. The fixed name means each call overwrites
        // the previous info.txt, and sendState moves it away with renameTo.
        val content = infoFileContent()
        val fileName = "info.txt" // получаем всегда одноименный файл
        val targetFile = FileUtils.getFile(5, fileName, true)
        targetFile.writeText(content)

        return targetFile
    }


    internal fun copyLogcat(): File? {
        val targetFile: File
        try {
            val fileName = "logcat.txt" // получаем всегда одноименный файл
            targetFile = FileUtils.getFile(5, fileName, true)
            // "logcat -d" dumps the current buffer and exits, so reading until readLine returns
            // null ends the loop.
            val process = Runtime.getRuntime().exec("logcat -d")
            val bufferedReader = BufferedReader(
                    InputStreamReader(process.inputStream))

            // The inner finally closes the reader and destroys the process even when writing
            // fails. An IOException still reaches the outer catch.
            try {
                targetFile.bufferedWriter().use { outputWrite ->
                    var line = bufferedReader.readLine()
                    while (line != null) {
                        outputWrite.write(line)
                        outputWrite.newLine()
                        line = bufferedReader.readLine()
                    }
                }
            } finally {
                bufferedReader.close()
                process.destroy()
            }

            Log.d(LOG_TAG, "Created file: ${targetFile.path}")
        } catch (e: IOException) {
            Log.e(LOG_TAG, e.toString())
            // A null result makes callSendFile skip the error upload and report false directly.
            return null
        }
        return targetFile
    }


    /**
     * Сохраняет журнал состояний GPS в файл.
     */
    internal fun saveGPSStatesJournalFile(todayOnly: Boolean): File {
        // Fixed file name, so every call writes to the same path, and asyncPackLog adds that path
        // to the zip.
        val fileName = "gpsState.txt" // получаем всегда одноименный файл
        val targetFile = FileUtils.getFile(5, fileName, true)

        GPSState.saveJournalToFile(targetFile, todayOnly)

        return targetFile
    }


    /**
     * Сохраняет журнал смены системного времени в файл.
     */
    internal fun saveTimeChangeLogToFile(todayOnly: Boolean): File {
        // Same fixed-name pattern: todayOnly is passed on unchanged to
        // OnTimeChangeReceiver.saveToFile.
        val fileName = "timeChange.txt" // получаем всегда одноименный файл
        val targetFile = FileUtils.getFile(5, fileName, true)

        OnTimeChangeReceiver.saveToFile(targetFile, todayOnly)

        return targetFile
    }


    /**
     * Сохраняет статистику работы GPS в файл.
     * @return Файл со статистикой GPS.
     */
    internal fun saveGPSStatReport(todayOnly: Boolean): File {
        // Fixed file name as well. The report is written by GPSState.saveStatReportToFile, with
        // todayOnly passed through.
        val fileName = "gpsReport.txt" // получаем всегда одноименный файл
        val targetFile = FileUtils.getFile(5, fileName, true)

        GPSState.saveStatReportToFile(targetFile, todayOnly)

        return targetFile
    }

}
