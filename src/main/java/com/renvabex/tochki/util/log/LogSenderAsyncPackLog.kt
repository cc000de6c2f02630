package com.renvabex.tochki.util.log

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.trackingService.RawTrack
import com.renvabex.tochki.util.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun asyncPackLog(
    comment: String,
    todayOnly: Boolean,
    daysBack: Int,
    interactive: Boolean,
    handler: (File?) -> Unit
) {
    withContext(Dispatchers.IO) {
        // getting necessary log parts
        val fInfo = LogSender.saveInfoFile()
        var fLogcat: File? = LogSender.copyLogcat()

        // save the user's comment to a file
        val fComment = LogSender.commentFile(comment)

        // retrieve the states of GPS providers
        val fGPSStates = LogSender.saveGPSStatesJournalFile(todayOnly)
        val fGPSStat = LogSender.saveGPSStatReport(todayOnly)

        // reads all time changes and write it to the file
        val fTimeChanges = LogSender.saveTimeChangeLogToFile(todayOnly)

        // saves network statistics
        val fNetStat = Net.mNetStat.saveReportFile()

        // read track files
        val filesTrackToSend: List<File>? = if (todayOnly) null else RawTrack.saveToFiles(daysBack)

        // creating a name for logs and zipping them
        val prefix = if (MainApplication.isSafeMode) "crash_log_" else "log_"
        val zipFullName = LogSender.uniqueFileFullPath("$prefix${Provider.getShortCode() ?: ""}")

        // Runs before the file list is built and zipped, so the saved buffer is part of the
        // archive.
        FLog.saveFromBuffer()

        val filesInDir: MutableList<String>?
        if (todayOnly) { // only the current log and the reports collected above
            filesInDir = mutableListOf()
            filesInDir.add(fInfo.absolutePath)
            filesInDir.add(fGPSStates.absolutePath)
            filesInDir.add(fGPSStat.absolutePath)
            filesInDir.add(fTimeChanges.absolutePath)
            filesInDir.add(fNetStat.absolutePath)
            filesInDir.add(FLog.currentFileFullPath)
            if (fComment != null) {
                filesInDir.add(fComment.absolutePath)
            }
            if (fLogcat != null)
                filesInDir.add(fLogcat.absolutePath)
        } else {
            // Multi-day sends take the file list from the logs folder instead of the reports
            // collected above.
            filesInDir = FileUtils.getFilesInDir(5)?.toMutableList()
            if (filesInDir != null) {

                // Trimmed by daysBack before the track files are added, so those are never
                // filtered out.
                LogSender.removeUnnecessaryLogs(filesInDir, daysBack)

                if (filesTrackToSend != null) {
                    for (rawTrackFile in filesTrackToSend) {
                        filesInDir.add(rawTrackFile.absolutePath)
                    }
                }
            }
        }

        // A null file list gives a null archive, and the handler then receives null.
        val zip: File? = filesInDir?.toTypedArray<String?>()?.let {
            FileUtils.zip(it, zipFullName)
        }

        // clean up
        RawTrack.deleteFileInLogsFolder()

        // The temporary files are deleted whether or not zipping produced an archive.
        fInfo.delete()
        // the comment file is kept when sending interactively
        if (!interactive) {
            fComment?.delete()
        }
        if (fLogcat != null)
            fLogcat.delete()
        fGPSStates.delete()
        fTimeChanges.delete()
        filesTrackToSend?.let {
            for (file in it) {
                file.delete()
            }
        }

        // Called on the IO dispatcher; the zip may be null.
        handler(zip)
    }
    }
