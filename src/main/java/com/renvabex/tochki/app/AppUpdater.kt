/*
 * Checks an update server for a newer build of the app, picks which build applies (release, test
 * or fix), and runs the download and install of the APK. getVersionOfUpdate fetches info.json
 * through Rest, parses it into VersionInfo, and chooses an update with needToUpdate. It records
 * the chosen entry in LastCheck, which then controls the forced-update state, periodic rechecks
 * and reminder toasts. checkForUpdate turns the result into a toast, a dialog or an immediate
 * download. Rest.init must run first, because both fetch functions return without calling their
 * handler while the Retrofit service is null.
 */
package com.renvabex.tochki.app

import com.renvabex.tochki.net.ServerAddress
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.renvabex.tochki.R
import com.renvabex.tochki.fcm.PushHandler
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestAppFileServer
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.anyBit
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.asKBytesAccuracy1
import com.renvabex.tochki.util.trailingSlash
import com.renvabex.tochki.util.isNotAvailable
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.runOnUiThread
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.ui.Dialog
import com.renvabex.tochki.util.vibrate
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.renvabex.tochki.util.RTime.hours

/**
 * All state lives in fields of the nested objects for the life of the process and nothing is
 * persisted here. After a restart newVersionCode is 0 again, so the next checkIfRequired fetches
 * at once.
 */
object AppUpdater {
    private const val LOG_TAG = "AppUpdater"

    /**
     * needToUpdate returns one of these types, and checkForUpdate uses it to pick the matching
     * VersionInfo: the top-level entry, test.info or fix.info.
     */
    enum class UpdateType { Release, Test, Fix }

    /**
     * Gson fills this from info.json. The JSON key "path" maps to pathOnFirebase, while downloads
     * use pathOnAppServer. An entry counts as an update only when version and pathOnAppServer are
     * both non-null. test and fix each nest another full VersionInfo.
     */
    data class VersionInfo(
        var version: String?,
        var versionCode: Int,
        var minVersionCode: Int,
        var date: String?,
        @SerializedName("path")
        var pathOnFirebase: String?,
        var pathOnAppServer: String?,
        var test: VersionInfoTest? = null,
        var fix: VersionInfoFix? = null
    )

    /**
     * Considered only when the caller passes FL_NEED_FIX, and then it takes priority over both the
     * release and the test entry.
     */
    data class VersionInfoFix(
        var comment: String? = null,
        var info: VersionInfo
    )

    /**
     * The nested build is offered only when the current Settings.Account.uid appears in users.
     */
    data class VersionInfoTest(
        var users: List<Long>,
        var comment: String? = null,
        var info: VersionInfo
    )

    /**
     * Holds the entry that the last successful fetch selected, plus the uptime stamps that space
     * out rechecks and reminder toasts.
     */
    object LastCheck {
        /** Время последней проверки на наличие новой версии */
        var lastCheckTime: Long = 0

        /**
         * A value of 0 means no fetch has succeeded yet, which makes checkIfRequired fetch
         * regardless of the period.
         */
        private var newVersionCode: Int = 0             // устанавливается только в функции setVersionCode
        private var newVersionName: String? = null      // установлено в функции setVersionCode
        private var minVersionCode: Int = 0             // установлено в функции setVersionCode
        private var newVersionDate: TimeX? = null       // установлено в функции setVersionCode

        fun newVersionCode(): Int = newVersionCode

        /**
         * Returns the literal text "null" when no name was recorded, so log lines still read
         * sensibly.
         */
        fun newVersionName(): String = newVersionName ?: "null"

        /** Время последнего Toast-оповещения о наличии новой версии */
        var lastToastTime: Long = 0

        //---------- Methods -----------------------
        fun setVersionCode(newVersionCode: Int, newVersionName: String?, minVersionCode: Int, newVersionDate: String?) {
            // All four fields are overwritten together, so they always describe the same server
            // entry. getVersionOfUpdate passes either the chosen update or, when there is none,
            // the top-level entry.
            this.newVersionCode = newVersionCode
            this.newVersionName = newVersionName
            this.minVersionCode = minVersionCode
            // When no date could be parsed this stays null, and isNeedToast then never allows a
            // toast. The line after this one also recomputes Net's forced flag, so a later
            // response whose minVersionCode is at or below the current code clears it again.
            this.newVersionDate = TimeX.parseFromDate(newVersionDate)
            // обновление принудительное, если текущая версия ниже минимально допустимой
            Net.setAppUpdateForced(CURRENT_VERSION_CODE < minVersionCode)
        }

        /**
         * With the default flags of 0, a change only in the last two digits counts only when
         * Settings.Ver.checkPatches is on.
         */
        fun isUpdateRequired(flags: Int = 0): Boolean = AppUpdater.isUpdateRequired(newVersionCode, flags)

        /**
         * Both must hold: the stored minimum is above the current code, and Net's forced flag is
         * set.
         */
        fun isForcedUpdate(): Boolean = CURRENT_VERSION_CODE < minVersionCode && Net.isAppUpdateForced()

        /**
         * All four gates must pass. Example: a release dated four days ago, the last toast two
         * hours of uptime ago, and a current hour of 14 gives true. At 21:05 it gives false,
         * because 8..20 ends at 20:59. lastToastTime starts at 0, so the very first toast also
         * needs at least one hour of device uptime.
         */
        private fun isNeedToast(flags: Int): Boolean {
            // A forced update alone qualifies, even when the version comparison under these flags
            // says no update is needed.
            if (isUpdateRequired(flags) || Net.isAppUpdateForced())
            {
                val newVerDate = newVersionDate
                return newVerDate != null &&
                        // 3 суток (259 200 000 мсек) - столько ждем (мсек), пока не покажем обновление. С момента выпуска обновления
                        (RTime.exact - newVerDate.time > 259_200_000) &&
                        // показываем оповещение не чаще 1 раза в час (3_600_000 мсек)
                        (SystemClock.uptimeMillis() - lastToastTime >= 3_600_000) &&
                        // и только с 08:00 до 21:00 часов
                        RTime.exact.hours in 8..20
            }
            return false
        }

        /**
         * Показать Toast-сообщение о наличии новой версии, если оно требуется по [flags]
         */
        fun toastIfRequired(flags: Int) {
            // lastToastTime is stamped only after a toast is actually shown, which is what
            // enforces the one-hour spacing checked in isNeedToast.
            if (isNeedToast(flags)) {
                val mainContext = MainApplication.context
                val msg = mainContext.getString(R.string.app_update_toast, mainContext.getString(R.string.app_name))
                Logs.w(LOG_TAG, "toast: $msg")
                MainApplication.oneToast(msg, true)
                vibrate(150)
                lastToastTime = SystemClock.uptimeMillis()
            }
        }

        /**
         * lastCheckTime is stamped when a request starts, not when it succeeds, so a failed fetch
         * also waits the full period. There is no result handler here, so the only effects are the
         * stored version, a notification and a possible toast.
         */
        fun checkIfRequired() {
            if (newVersionCode == 0 || SystemClock.uptimeMillis() - lastCheckTime >= PERIOD_OF_CHECK_IN_MILLIS)
                getVersionOfUpdate(FL_SHOW_NOTIFICATION, null)
        }

        /**
         * 300 000 ms equals 5 minutes of uptime.
         */
        private const val PERIOD_OF_CHECK_IN_MILLIS = 300000 // период проверки на наличие новой версии (5 минут)
    }

    /**
     * Wraps the Retrofit service used for info.json and APK downloads. Every client it builds
     * reports download progress through ProgressHelper.
     */
    object Rest {
        const val LOG_TAG = "AppUpdater.Rest"

        private var mRestAppFileServer: RestAppFileServer? = null

        /**
         * A null or blank argument reuses the URL stored in Settings. A non-blank one is saved to
         * Settings first, so a later init() with no argument keeps using it. If building fails,
         * the exception is logged and rethrown, and the previous service instance stays in place
         * because the assignment never runs.
         */
        fun init(updateServerUrl: String? = null) {
            val serverUrl =
                if (updateServerUrl.isNullOrBlank())
                    Settings.AppUpdateServer.url
                else {
                    Settings.AppUpdateServer.url = updateServerUrl
                    updateServerUrl
                }

            // Subscriptions belonging to requests of the previous client are dropped before the
            // service is replaced.
            ProgressHelper.clear()
            try {
                // Retrofit rejects a base URL that does not end in "/", hence trailingSlash.
                mRestAppFileServer = Retrofit.Builder()
                    .baseUrl(ServerAddress.of(serverUrl.trailingSlash))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getOkHttpDownloadClientBuilder { request, bytesRead, contentLength -> ProgressHelper.onBodyDownloadProgress(request, bytesRead, contentLength) }.build())
                    .build()
                    .create(RestAppFileServer::class.java)
            }
            catch (e: Exception) {
                Log.e(LOG_TAG, e.toString(), e)
                throw e
            }
        }

        /**
         * Builder клиента с интерцептором, сообщающим о прогрессе загрузки файла
         *
         * [onDownloadProgress] с сигнатурой fun onLoadProgressChanged(request: Request, bytesRead: Long, contentLength: Long)
         */
        private fun getOkHttpDownloadClientBuilder(onDownloadProgress: (request: Request, bytesRead: Long, contentLength: Long) -> Unit): OkHttpClient.Builder =
                OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                // для закачки таймаут записи не ограничен
                .writeTimeout(0L, TimeUnit.SECONDS)
                .readTimeout(1L, TimeUnit.MINUTES)
                .addInterceptor { chain ->
                    val originalResponse = chain.proceed(chain.request())
                    // Every response body is wrapped, so each read reports cumulative bytes along
                    // with this chain's Request. ProgressHelper looks handlers up by identity, so
                    // progress reaches a subscriber only when this is the same Request object that
                    // was passed to subscribe.
                    originalResponse.newBuilder()
                        .body(ProgressHelper.ProgressLoadResponseBody(chain.request(), originalResponse.body, onDownloadProgress))
                        .build()
                }

        /** Получить файл с сервера обновления приложений. Файл возвращается в handler, если удалось скачать */
        fun getFileFromAppServer(fileUrl: String, fileNameToSave: String, onProgress: ((bytesRead: Long, contentLength: Long) -> Unit)? = null, handler: (fileDownloaded: File?, errorMsg: String?) -> Unit): Call<ResponseBody>? {

            // When init has not built the service, this returns null without issuing a request,
            // and handler is never called.
            val call = mRestAppFileServer?.getFile(fileUrl) ?: run {
                Logs.e(LOG_TAG, "getFileFromAppServer: mRestAppFileServer is null!")
                return null
            }

            // real work
            call.run {
                // Subscribing before enqueue means the earliest body reads can already find the
                // handler.
                if (onProgress != null)
                    ProgressHelper.subscribe(this.request(), onProgress)
                enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // Unsubscribing on both outcomes keeps finished requests out of the shared
                        // map.
                        if (onProgress != null)
                            ProgressHelper.unsubscribe(call.request())

                        // When Net.check accepts the response but the body is null, the ?.run
                        // block is skipped and handler is not called at all.
                        if (Net.check(response, "getFileFromAppServer"))
                            response.body()?.run {
                                //--- Создаем временный файл
                                val fileDownloaded = FileUtils.getTemporaryFile(fileNameToSave, true)
                                //--- Записываем полученное содержимое файла
                                var fos: FileOutputStream? = null
                                // The whole body is read into memory with bytes() and then written
                                // to the temporary file. Any exception while opening or writing
                                // becomes the error message, and the stream is closed in finally
                                // on both paths.
                                val errorMsg = try {
                                    fos = FileOutputStream(fileDownloaded)
                                    fos.write(bytes())
                                    null
                                } catch (e: Exception) {
                                    e.message
                                } finally {
                                    fos?.close()
                                }
                                if (errorMsg != null)
                                    handler(null, errorMsg)
                                else
                                    handler(fileDownloaded, null)
                            }
                        else {
                            // For a response that Net.check rejects, the error text carries only
                            // the HTTP code.
                            val msg = "getFileFromAppServer result code=${response.code()}"
                            Log.d(LOG_TAG, msg)
                            handler(null, msg)
                        }
                    }

                    // Network errors end here, and so does a call cancelled through Call.cancel,
                    // which the download dialog's Cancel button does.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        if (onProgress != null)
                            ProgressHelper.unsubscribe(call.request())
                        Log.e(LOG_TAG, "Failure getFileFromAppServer: ${t.message}")
                        handler(null, t.message)
                    }
                })
            }
            return call
        }

        /** Получить содержимое файла с сервера обновления приложений. Содержимое возвращается в handler, если удалось скачать */
        fun getFileContentFromAppServer(fileUrl: String, handler: (fileContent: ByteArray?, errorMsg: String?) -> Unit) {
            Logs.i(LOG_TAG, "Called getFileContentFromAppServer, fileUrl = '$fileUrl'")
            val call = mRestAppFileServer?.getFile(fileUrl) ?: run {
                Logs.e(LOG_TAG, "getFileContentFromAppServer: mRestAppFileServer is null!")
                return
            }

            // real work
            call.run {
                enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (Net.check(response, "getFileContentFromAppServer"))
                            // The body is read fully into a byte array for the caller.
                            response.body()?.let { body -> handler(body.bytes(), null) }
                        else {
                            val msg = "getFileContentFromAppServer result code=${response.code()}"
                            Log.d(LOG_TAG, msg)
                            handler(null, msg)
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Log.e(LOG_TAG, "Failure getFileContentFromAppServer: ${t.message}")
                        handler(null, t.message)
                    }
                })
            }
        }

        /**
         * Routes progress from the shared interceptor to per-request callbacks. IdentityHashMap is
         * used so that two equal-looking requests still keep separate entries.
         */
        object ProgressHelper {

            /** Обработчики прогресса загрузки (с ключом `Request`) */
            private val mapHandlers = IdentityHashMap<Request, (Long, Long) -> Unit>()

            fun clear() {
                mapHandlers.clear()
            }

            /**
             * Subscribing the same Request object again replaces its previous handler.
             */
            fun subscribe(request: Request, handler: (bytesRead: Long, totalBytes: Long) -> Unit) {
                mapHandlers[request] = handler
                Logs.i(LOG_TAG, "add to mapHandlers, size = ${mapHandlers.size}")
            }

            fun unsubscribe(request: Request) {
                mapHandlers.remove(request)
                Logs.i(LOG_TAG, "delete from mapHandlers, size = ${mapHandlers.size}")
            }

            /**
             * Requests with no subscriber, such as the info.json fetch, produce no callback.
             */
            fun onBodyDownloadProgress(request: Request, bytesTransferred: Long, totalBytes: Long) {
                mapHandlers[request]?.invoke(bytesTransferred, totalBytes)
            }

            /**
             * Delegates type and length to the wrapped body and routes every read through a
             * counting source. A null wrapped body reports a length of 0.
             */
            class ProgressLoadResponseBody(val request: Request, private val responseBody: ResponseBody?, val onProgress: (request: Request, bytesRead: Long, contentLength: Long) -> Unit) : ResponseBody() {
                private var bufferedSource: BufferedSource? = null

                override fun contentType(): MediaType? {
                    return responseBody?.contentType()
                }

                override fun contentLength(): Long {
                    return responseBody?.contentLength() ?: 0L
                }

                /**
                 * The wrapper is created once and cached, so repeated source() calls share one
                 * counter instead of restarting at zero. The inner body must be non-null by the
                 * time this is called.
                 */
                override fun source(): BufferedSource {
                    if (bufferedSource == null) {
                        bufferedSource = responseBody!!.source().source(true)?.buffer()
                    }
                    return bufferedSource!!
                }

                /**
                 * Forwards each read to the original source and reports the running total after
                 * it.
                 */
                private fun Source.source(fakeValue: Boolean): Source {
                    return object : ForwardingSource(this) {
                        var totalBytesRead = 0L

                        @Throws(IOException::class)
                        override fun read(sink: Buffer, byteCount: Long): Long {
                            val bytesRead = super.read(sink, byteCount)
                            // End of stream (-1) adds nothing, but the callback still fires once
                            // more. Example: a 1 000 000-byte body read in 8192-byte chunks
                            // reports 8192, 16384 and so on up to 1 000 000, then 1 000 000 again.
                            totalBytesRead += if (bytesRead == -1L) {
                                0
                            } else {
                                bytesRead
                            }
                            // contentLength() is the wrapped body's declared length, which OkHttp
                            // gives as -1 when it is unknown.
                            onProgress(request, totalBytesRead, contentLength())
                            return bytesRead
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets needToUpdate consider the fix entry before all others.
     */
    const val FL_NEED_FIX       = 0b0000_0100
    /**
     * Makes isNewUpdate ignore the version comparison, so any entry that has a version and a path
     * qualifies.
     */
    const val FL_NEED_REINSTALL = 0b0000_1000
    /**
     * Makes getVersionOfUpdate post a notification and try a reminder toast when an update is
     * really required.
     */
    const val FL_SHOW_NOTIFICATION = 0b0000_0010
    /**
     * When no update applies, checkForUpdate tells the user the result through a toast or, in safe
     * mode, a dialog.
     */
    const val FL_TOAST_IF_USED_ACTUAL_VERSION = 0b0000_0001
    /**
     * Makes the version comparison include the last two digits of the version code.
     */
    const val FL_NEED_PATCH = 0b0001_0000

    /**
     * Local name of the temporary file that the downloaded APK is saved to.
     */
    private const val APK_FILE_NAME = "tochki.apk"
    /**
     * Used directly as the server path, so the test APK is downloaded with no version check.
     */
    private const val APK_TEST_FILE_NAME = "tochki_test.apk"
    /**
     * Fetched relative to the base URL that Rest.init set.
     */
    private const val INFO_FILE_NAME = "info.json"

    // код текущей версии приложения
    private const val CURRENT_VERSION_CODE = 1034104


    //--- public functions
    fun downloadTestApk(context: Context, dialogHelper: DialogHelper) {
        // No OK/Cancel callback is passed, so the caller learns nothing about the outcome.
        startDownloading(context, dialogHelper, APK_TEST_FILE_NAME, null)
    }

    /**
     * [handlerOkCancel] - обработчик ответа на запрос обновления (true - OK, false - отмена или ошибка)
     */
    fun checkForUpdate(context: Context, dialogHelper: DialogHelper, flags: Int, handlerOkCancel: ((isOkPressed: Boolean) -> Unit)? = null) {
        // When info.json cannot be parsed, getVersionOfUpdate returns without calling this lambda,
        // so none of the branches below run.
        getVersionOfUpdate(flags) { info, updateType ->
            //--- Информация о версии в зависимости от типа обновления
            val updateInfo = when (updateType) {
                UpdateType.Release -> info
                UpdateType.Test -> info?.test?.info
                UpdateType.Fix -> info?.fix?.info
                null -> null
            }
            // Missing values become empty strings, so a missing path falls into the error branch
            // below.
            val versionName = updateInfo?.version ?: ""
            val path = updateInfo?.pathOnAppServer ?: ""
            when {
                //--- Обновление не требуется или информацию о нем получить не удалось
                updateType == null -> {
                    // A null info means the fetch itself failed, as opposed to succeeding with no
                    // newer build.
                    if (flags anyBit FL_TOAST_IF_USED_ACTUAL_VERSION) {
                        if (info == null) {
                            val msg = context.getString(R.string.msg_no_update_connection)
                            MainApplication.oneToast(msg)
                        }
                        else
                            if (MainApplication.isSafeMode) {
                                val title = context.getString(R.string.title_update)
                                val msg = context.getString(R.string.msg_fixed_update_not_ready)
                                dialogHelper.dialog = Dialog.ok(context, title, msg)
                            }
                            else {
                                val msg = context.getString(R.string.msg_no_update_required)
                                MainApplication.oneToast(msg)
                            }
                    }
                }
                //--- Ошибка. В json за кодом обновления не указана ссылка на загрузку
                path.isEmpty() -> {
                    // The failure is only logged and reported to the caller as false, with nothing
                    // shown to the user.
                    Logs.e(LOG_TAG, "checkForUpdate(): Wrong path value in VerInfo! updateType = $updateType")
                    handlerOkCancel?.invoke(false)
                }
                //--- Принудительное обновление - сразу начинаем загрузку
                AppUpdater.LastCheck.isForcedUpdate() -> startDownloading(context, dialogHelper, path, handlerOkCancel)
                //--- Показываем диалог о том, что доступно новое обновление
                else -> {
                    // This is reached only when the update is not forced, because a forced update
                    // skips the dialog and starts downloading at once.
                    val title = context.getString(R.string.title_update)
                    val msg = context.getString(R.string.new_version_app_available, versionName)
                    // OK starts the download, and Cancel reports false to the caller.
                    val dlg = Dialog.onOkCancel(context, title, msg) { isOkPressed ->
                        if (isOkPressed) startDownloading(context, dialogHelper, path, handlerOkCancel)
                        else handlerOkCancel?.invoke(false)
                    }
                    // Dialog.onOkCancel may return null. Otherwise the dialog is made
                    // non-cancelable, so only its buttons close it.
                    dlg?.run{
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                    }
                    dialogHelper.dialog = dlg
                }
            }
        }
    }

    /**
     * handler receives (null, null) when the fetch fails and (info, type) after a successful
     * parse, where type is null when no update applies. It is not called on a parse error, a null
     * body or a missing service.
     */
    fun getVersionOfUpdate(flags: Int, handler: ((info: VersionInfo?, updateType: UpdateType?) -> Unit)?) {

        // The stamp is taken before the request, which the five-minute spacing in checkIfRequired
        // relies on.
        LastCheck.lastCheckTime = SystemClock.uptimeMillis()

        Rest.getFileContentFromAppServer(INFO_FILE_NAME) { content, msgErr ->
            if (content != null) {
                // The file is decoded as UTF-8 before Gson parses it.
                val strJson = String(content, Charsets.UTF_8)
                val verInfo: VersionInfo = try {
                    Gson().fromJson(strJson, VersionInfo::class.java)
                } catch (e: Exception) {
                    Logs.e(LOG_TAG, "getVersionOfUpdate(): Error of json-parsing string: '$strJson'. Exception: $e")
                    // This returns only from the lambda, so the handler is skipped.
                    return@getFileContentFromAppServer
                }
                // нужно обновлять версию?
                val updateTypeVerInfo: Pair<UpdateType, VersionInfo>? = needToUpdate(verInfo, flags)
                if (updateTypeVerInfo == null)
                    // With no update chosen, the top-level entry is recorded, which still
                    // refreshes the forced-update flag from its minVersionCode.
                    LastCheck.setVersionCode(verInfo.versionCode, verInfo.version, verInfo.minVersionCode, verInfo.date)
                else {
                    // назначено обновление (любое)
                    LastCheck.setVersionCode(updateTypeVerInfo.second.versionCode, updateTypeVerInfo.second.version, updateTypeVerInfo.second.minVersionCode, updateTypeVerInfo.second.date)
                    // действительно ли приложение нужно обновить?
                    if (LastCheck.isUpdateRequired(flags)) {
                        // выводим информацию в лог только если обновление действительно требуется
                        Logs.w(LOG_TAG, "New version available: ${LastCheck.newVersionName()} (${LastCheck.newVersionCode()}), " +
                                "current: $CURRENT_VERSION_CODE. UpdateType = ${updateTypeVerInfo.first}")
                        // если требуется - показываем всплывающее уведомление
                        if (flags anyBit FL_SHOW_NOTIFICATION) {
                            // The toast is further limited by the gates in isNeedToast, while the
                            // notification has no such gates here.
                            PushHandler.showNotificationAppUpdate()
                            LastCheck.toastIfRequired(flags)
                        }
                    }
                }
                // The top-level info is passed even when a test or fix build was chosen, and
                // checkForUpdate picks the nested entry by type.
                handler?.invoke(verInfo, updateTypeVerInfo?.first)
            }
            else
                handler?.invoke(null, null)
        }
    }

    /**
     * Returns null without starting a download when the context can no longer show a dialog.
     * Otherwise it returns the shown progress dialog, and handler later receives the downloaded
     * file or null on cancel.
     */
    private fun downloadUpdate(context: Context, path: String, handler: (fileDownloaded: File?) -> Unit): AlertDialog? {
        if (context.isNotAvailable()) {
            Logs.e(LOG_TAG, "Can't create dialog 'downloadUpdate' - context is not available! activity: $context")
            return null
        }

        // Finds the progress views in the shown dialog's window and returns null, with no request
        // started, when there is no window.
        fun download(path: String, context: Context, handler: (fileDownloaded: File?) -> Unit, dialog: AlertDialog): Call<ResponseBody>? {
            val dlgView = dialog.window?.decorView ?: return null
            val progressBar = dlgView.findViewById<ProgressBar>(R.id.pbProgress)

            // UI updates are posted only when the whole-number percent changes. Example: 512 000
            // of 1 024 000 bytes gives 50.
            var currentProgressPercent = -1
            val onProgress: (bytesRead: Long, contentLength: Long) -> Unit = { bytes, contentLength ->
                val progressPercent = (bytes * 100.0 / contentLength).toInt()
                if (currentProgressPercent != progressPercent)
                    context.runOnUiThread {
                        currentProgressPercent = progressPercent
                        dlgView.findViewById<TextView>(R.id.tvProgressComment).text = context.getString(R.string.progress_file_receive, bytes.asKBytesAccuracy1, contentLength.asKBytesAccuracy1)
                        dlgView.findViewById<TextView>(R.id.tvProgressValue).text = context.getString(R.string.percent_value, progressPercent.toString())
                        progressBar.progress = progressPercent
                    }
            }

            // On success the progress dialog is dismissed and the file is passed on. On error the
            // dialog stays open with a red bar and handler is not called, so the user leaves
            // through Cancel.
            return Rest.getFileFromAppServer(path, APK_FILE_NAME, onProgress) { fileDownloaded, msgErr ->
                if (fileDownloaded != null && msgErr == null) {
                    // завершили закачку - закрываем окно загрузки и переходим к установке
                    dialog.dismiss()
                    handler(fileDownloaded)
                }
                else if (msgErr != null) {
                    // Show error, change progress to red
                    Logs.e(LOG_TAG, "Failure download file!'\n Error: $msgErr")
                    val errMsg = context.getString(R.string.msg_error_downloading_file)
                    context.toast(errMsg)
                    dlgView.findViewById<TextView>(R.id.tvProgressComment).text = errMsg
                    // The red tint marks the failure in the progress bar itself.
                    progressBar.progressTintList = ColorStateList.valueOf(context.colorFromRes(android.R.color.holo_red_light))
                }
            }
        }

        // The delayed start fills this in, so the Cancel button can cancel the running request.
        var downloadTask: Call<ResponseBody>? = null
        // Inflated with no parent because the builder hosts the view.
        val dlgView = LayoutInflater.from(context).inflate(R.layout.download_app_update, null)
        val dialog = AlertDialog.Builder(context).run {
            // region Show dialog
            setTitle(context.getString(R.string.title_download_update))
            setView(dlgView)
            // Cancel stops the request, closes the dialog and reports null to the caller.
            setNeutralButton(context.getString(R.string.cancel)) {dlg, _ ->
                downloadTask?.cancel()
                dlg.dismiss()
                handler(null)
            }
            create()
        }.apply {
            //--- Устанавливаем цвет фона диалога
            window?.setBackgroundDrawable(ColorDrawable(context.colorFromAttr(R.attr.colorBkgPopup)))
            //--- Устанавливаем запрет на закрытие по нажатию за пределами окна или по кнопке Back
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // The dialog is shown first, and the request starts 500 ms later, after download has
            // looked up the progress views in the shown window.
            show()
        }
        dlgView.postDelayed({
            downloadTask = download(path, context, handler, dialog)
        }, 500)

        return dialog
    }

    /**
     * handlerOkCancel(true) is sent as soon as the download dialog starts, before the file
     * arrives. A cancelled download later sends false, so a caller can receive true and then
     * false.
     */
    private fun startDownloading(context: Context, dialogHelper: DialogHelper, path: String, handlerOkCancel: ((isOkPressed: Boolean) -> Unit)?) {
        dialogHelper.dialog = downloadUpdate(context, path) { fileDownloaded ->
            if (fileDownloaded == null)
                handlerOkCancel?.invoke(false)
            else {
                val install = Intent(Intent.ACTION_VIEW)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    // The authority must match a FileProvider declared in the manifest.
                    install.data = FileProvider.getUriForFile(context, "com.renvabex.tochki.provider", fileDownloaded)
                } else {
                    install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    install.setDataAndType(Uri.fromFile(fileDownloaded), "application/vnd.android.package-archive")
                }
                // Hands the APK to the system installer.
                context.startActivity(install)
            }
        }

        handlerOkCancel?.invoke(true)
    }

    /**
     * Проверить, требуется ли обновление, и определить его тип.
     *
     * [flags] - флаги проверки (FL_NEED_FIX, FL_NEED_REINSTALL, FL_NEED_PATCH).
     */
    private fun needToUpdate(info: VersionInfo, flags: Int): Pair<UpdateType, VersionInfo>? {
        // Besides a newer code (or FL_NEED_REINSTALL), the entry must carry a version and a server
        // path to qualify.
        fun isNewUpdate(info: VersionInfo): Boolean {
            val isUpdateVersionCode = isUpdateRequired(info.versionCode, flags)
            return ( (flags anyBit FL_NEED_REINSTALL) || isUpdateVersionCode ) && info.version != null && info.pathOnAppServer != null
        }

        // Priority is fix (only with FL_NEED_FIX), then release, then test. Example: when both the
        // release and a test entry are newer and the user is listed, Release is returned.
        val isBaseUpdate = isNewUpdate(info)
        val isTestUpdate = info.test?.let { test ->
            isNewUpdate(test.info) && (Settings.Account.uid in test.users)
        } ?: false

        // fix values
        if ((flags anyBit FL_NEED_FIX)) {
            // A fix entry that does not qualify falls through to the release and test checks.
            info.fix?.let { fix ->
                if (isNewUpdate(fix.info))
                    return Pair(UpdateType.Fix, fix.info)
            }
        }

        return if (isBaseUpdate)
            Pair(UpdateType.Release, info)
        else
            if (isTestUpdate)
                Pair(UpdateType.Test, info.test!!.info)
            else
                null
    }

    /**
     * Compares against the current code 1034104. A server code of 1034199 counts only with
     * FL_NEED_PATCH or checkPatches, because 10341 equals 10341. A code of 1034200 always counts,
     * because 10342 > 10341. A code of 1034103 never counts.
     */
    private fun isUpdateRequired(versionCodeOnServer: Int, flags: Int): Boolean {
        // без проверки патчей последние две цифры кода версии не учитываются
        return ((flags anyBit FL_NEED_PATCH) || Settings.Ver.checkPatches) && (versionCodeOnServer > CURRENT_VERSION_CODE) ||
                        versionCodeOnServer / 100 > CURRENT_VERSION_CODE / 100
    }
}
