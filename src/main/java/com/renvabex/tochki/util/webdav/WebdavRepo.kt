/*
 * Reads and uploads WebDAV files over OkHttp with Basic authentication. getInstance caches one
 * repo per address and account. sendFile first makes each parent folder with MKCOL and then PUTs
 * the file. It reports through the progress listener, and a 401 gives a text that isUnauthorized
 * recognises. The nested Settings holds the server and account, read from preferences or from a
 * JSON file in Firebase Storage and written back as JSON.
 */
package com.renvabex.tochki.util.webdav

import android.net.Uri
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.google.gson.Gson
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.trailingSlash
import com.thegrizzlylabs.sardineandroid.impl.SardineException
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import com.renvabex.tochki.settings.Settings as AppSettings

/**
 * Файлы на WebDAV-сервере: чтение (GET) и отправка (PUT) с Basic-авторизацией.
 * Вызовы синхронные, их делают не из UI-потока.
 */
class WebdavRepo private constructor(private val baseUri: Uri, private val client: OkHttpClient) {

    companion object {
        private const val LOG_TAG = "WebdavRepo"
        private const val CONTENT_TYPE = "application/octet-stream"
        private const val ERROR_UNAUTHORIZED = "Unauthorized"

        /**
         * sInstance and sInstanceKey change together under the companion's lock in getInstance.
         */
        private var sInstance: WebdavRepo? = null
        private var sInstanceKey: List<String>? = null

        /** Один клиент на адрес и учётную запись; client - основа для своего клиента (null - новый). */
        @Synchronized
        fun getInstance(uri: Uri, user: String, pwd: String, client: OkHttpClient?): WebdavRepo {
            val key = listOf(uri.toString(), user, pwd)
            // A cached repo is reused only when no client is passed and the address, user and
            // password all match; passing a client always builds a new repo and replaces the
            // cached one.
            sInstance?.let { if (client == null && key == sInstanceKey) return it }

            // The given client's settings are kept; only the authenticator is set.
            val newClient = (client?.newBuilder() ?: OkHttpClient.Builder())
                .authenticator(BasicAuthenticator(user, pwd))
                .build()
            val repo = WebdavRepo(uri, newClient)
            sInstance = repo
            sInstanceKey = key
            return repo
        }

        /** Ошибка, которую sendFile передаёт в onError при ответе 401. */
        fun isUnauthorized(error: String) = error.startsWith(ERROR_UNAUTHORIZED)
    }

    /**
     * Leading slashes of remotePath are trimmed so the path is joined under baseUri's path.
     */
    private fun url(remotePath: String) = baseUri.toString().trailingSlash + remotePath.trimStart('/')

    /** Содержимое файла или null при ошибке. */
    fun getFile(remoteName: String): String? {
        val request = Request.Builder().url(url(remoteName)).get().build()
        return try {
            // use closes the response, and its body, on every path.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string()
                else {
                    Logs.e(LOG_TAG, "getFile '$remoteName': ${response.code} ${response.message}")
                    null
                }
            }
        } catch (e: IOException) {
            Logs.e(LOG_TAG, "getFile '$remoteName': $e")
            null
        }
    }

    /**
     * Отправляет файл в remotePath (папки создаются). Итог приходит в listener: onSuccess или
     * onError (при 401 - текст, который распознаёт isUnauthorized).
     */
    fun sendFile(file: File, remotePath: String, listener: CountingFileRequestBody.ProgressListener? = null) {
        Logs.i(LOG_TAG, "sendFile '${file.name}' -> '$remotePath'")
        try {
            // A failed MKCOL is only logged and the PUT still runs; an IOException from MKCOL
            // skips the upload and reaches the catch below.
            createFolders(remotePath)

            // Progress is counted only when a listener will hear it.
            val body = if (listener != null) CountingFileRequestBody(file, CONTENT_TYPE, listener)
                       else file.asRequestBody(CONTENT_TYPE.toMediaTypeOrNull())
            val request = Request.Builder().url(url(remotePath)).put(body).build()

            client.newCall(request).execute().use { response ->
                MyResponseHandler { code, _ ->
                    if (code == 401) {
                        Logs.e(LOG_TAG, "sendFile '$remotePath': 401")
                        // The text starts with ERROR_UNAUTHORIZED, which is the prefix
                        // isUnauthorized tests.
                        listener?.onError("$ERROR_UNAUTHORIZED: ${response.request.url}")
                    } else {
                        Logs.i(LOG_TAG, "sendFile '$remotePath': $code")
                        listener?.onSuccess()
                    }
                }.handleResponse(response)
            }
        } catch (e: SardineException) {
            Logs.e(LOG_TAG, "sendFile '$remotePath': ${e.message}")
            listener?.onError(e.message ?: "HTTP ${e.statusCode}")
        } catch (e: IOException) {
            Logs.e(LOG_TAG, "sendFile '$remotePath': $e")
            listener?.onError(e.message ?: e.toString())
        }
    }

    /** MKCOL для каждой папки пути; если папка уже есть, сервер отвечает 405 - это не ошибка. */
    private fun createFolders(remotePath: String) {
        // E.g. "/a/b/c.txt" gives [a, b], so MKCOL runs on "a/" then "a/b/"; a bare name like
        // "f.txt" makes no folders.
        val folders = remotePath.trim('/').split('/').dropLast(1)
        var path = ""
        for (folder in folders) {
            path += "$folder/"
            val request = Request.Builder().url(url(path)).method("MKCOL", null).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful && response.code != 405)
                    Logs.w(LOG_TAG, "MKCOL '$path': ${response.code} ${response.message}")
            }
        }
    }

    /** Настройки WebDAV: из SharedPreferences, push, команды или Firebase Storage. */
    data class Settings(val host: String = "", val user: String = "", val pwd: String = "") {

        /**
         * Only a blank host counts as empty; user and password may be blank.
         */
        fun isEmpty() = host.isBlank()

        fun isNotEmpty() = !isEmpty()

        companion object {
            /** Файл настроек в Firebase Storage. */
            private const val FIREBASE_SETTINGS_PATH = "tochki/webdav.json"
            // Firebase getBytes fails when the file is larger than this, which leads to cb(null).
            private const val FIREBASE_SETTINGS_MAX_SIZE = 64 * 1024L

            private fun parse(json: String): Settings? =
                try {
                    // Settings with a blank host are dropped, so parse returns either usable
                    // settings or null.
                    Gson().fromJson(json, Settings::class.java)?.takeIf { it.isNotEmpty() }
                } catch (e: Exception) {
                    Logs.e(LOG_TAG, "Settings: wrong json: $e")
                    null
                }

            // Null when nothing is saved or the saved JSON does not parse to settings with a host.
            fun getFromSharedPreferences(): Settings? = AppSettings.Webdav.settingsJson?.let { parse(it) }

            /** cb получает настройки или null (вызывается в UI-потоке). */
            fun getFromFirebaseStorage(cb: (Settings?) -> Unit) {
                Firebase.storage.reference.child(FIREBASE_SETTINGS_PATH)
                    .getBytes(FIREBASE_SETTINGS_MAX_SIZE)
                    .addOnSuccessListener { bytes -> cb(parse(String(bytes))) }
                    .addOnFailureListener {
                        Logs.e(LOG_TAG, "getFromFirebaseStorage: $it")
                        cb(null)
                    }
            }

            fun setNew(s: Settings) {
                Logs.i(LOG_TAG, "setNew: ${s.host}, ${s.user}")
                // The whole object, password included, is saved as JSON that
                // getFromSharedPreferences reads back.
                AppSettings.Webdav.settingsJson = Gson().toJson(s)
            }

            /** Адрес сервера из сохранённых настроек (без пароля) или "". */
            fun address(): String = getFromSharedPreferences()?.host ?: ""
        }
    }
}
