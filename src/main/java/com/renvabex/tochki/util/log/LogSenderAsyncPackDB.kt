/*
 * On the IO dispatcher, writes the info and comment files, zips them with the database copy under
 * a unique name, deletes the copy, and then hands the zip result to the handler.
 */
package com.renvabex.tochki.util.log

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.util.FileUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun asyncPackDB(
    comment: String,
    fileDBCopy: File,
    handler: (File?) -> Unit
) {
    withContext(Dispatchers.IO) {
        val fInfo = LogSender.saveInfoFile()

        // save the user's comment to a file
        val fComment = LogSender.commentFile(comment)

        // creating a name for the archive and zipping the files
        val prefix = if (MainApplication.isSafeMode) "crash_db_" else "db_"
        val zipFullName = LogSender.uniqueFileFullPath("$prefix${Provider.getShortCode() ?: ""}")
        val fileZIP = FileUtils.zip(arrayOf(fInfo.absolutePath, fileDBCopy.absolutePath, fComment?.absolutePath), zipFullName)

        // The copy is deleted only after zip has read it, while the info and comment files stay on
        // disk.
        fileDBCopy.delete()

        handler(fileZIP)
    }
    }
