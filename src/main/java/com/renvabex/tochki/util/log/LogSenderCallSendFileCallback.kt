package com.renvabex.tochki.util.log

import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.util.webdav.WebdavRepo
import java.io.File

private class LogSenderCallSendFileCallback(
    private val dialog: AlertDialog?,
    private val webdavSettings: WebdavRepo.Settings,
    private val handler: (Boolean) -> Unit
) : (Boolean) -> Unit {

    /**
     * Nothing is sent, and the handler is never called, when compression failed.
     */
    override fun invoke(fileCompressed: Boolean) {
        if (fileCompressed) {
            val fInfo = LogSender.saveInfoFile()
            // The current log goes only after the info file was sent; the handler gets the second
            // result, or false when the info file was not sent.
            LogSender.sendFile(fInfo, LogSender.DataType.Error, dialog, webdavSettings) {
                if (it) {
                    val currentFileFullPath = FLog.currentFileFullPath
                    // An empty path means no current log, and then the handler is never called.
                    val fCurrent = if (currentFileFullPath.isNotEmpty()) File(currentFileFullPath) else null
                    fCurrent?.let {
                        LogSender.sendFile(fCurrent, LogSender.DataType.Error, dialog, webdavSettings, handler)
                    }
                } else {
                    handler(false)
                }
            }
        }
    }
}
