package com.renvabex.tochki.util.log

import android.util.Log
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.FileUtils
import java.io.File

/**
 * The app's log: each line goes to logcat and to the day's file through FLog. The n* levels also
 * go to FLog's events file; eSave writes the file at once.
 */
object Logs {

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        FLog.i(tag, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        FLog.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        FLog.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
        FLog.e(tag, msg)
    }

    fun e(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.toString(), throwable)
        FLog.e(tag, throwable.toString())
    }

    fun ni(tag: String, msg: String) {
        Log.i(tag, msg)
        FLog.ni(tag, msg)
    }

    fun nw(tag: String, msg: String) {
        Log.w(tag, msg)
        FLog.nw(tag, msg)
    }

    fun ne(tag: String, msg: String) {
        Log.e(tag, msg)
        FLog.ne(tag, msg)
    }

    fun eSave(tag: String, msg: String) {
        Log.e(tag, msg)
        FLog.eSave(tag, msg)
    }

    /** Logged only while the detailed log is switched on in the debug settings. */
    fun iIfDetailed(tag: String, msg: String) {
        if (Settings.Main.debugIsDetailedLog.isOn()) i(tag, msg)
    }

    /** The log and events files of the log folder (not the report files sent beside them), after the buffered lines are written. */
    fun logFiles(): List<File> {
        FLog.saveFromBuffer()
        return FileUtils.getFilesInDir(FileUtils.STORAGE_LOG)?.map { File(it) }?.filter { it.name.startsWith(FLog.LOG_PREFIX) || it.name.startsWith("evt_") } ?: emptyList()
    }
}
