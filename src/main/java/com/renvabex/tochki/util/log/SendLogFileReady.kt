/*
 * Receives the packed log file. A null file ends the flow, with nothing sent and the handler never
 * called. A real file first has the dialog's packing views reset on the UI thread. It is then
 * handed to LogSender.callSendFile as Log data, with the handler wrapped.
 */
package com.renvabex.tochki.util.log

import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.util.runOnUiThread
import com.renvabex.tochki.util.webdav.WebdavRepo
import java.io.File

private class SendLogFileReady(
    private val dialog: AlertDialog?,
    private val settings: WebdavRepo.Settings?,
    private val handler: ((Boolean) -> Unit)?
) : (File?) -> Unit {

    override fun invoke(file: File?) {
        if (file != null) {
            if (dialog != null) {
                dialog.context?.let {
                    it.runOnUiThread(
                        SendLogDialogReset(dialog)
                    )
                }
            }
            // The full absolute path, not just the file's name, is passed as fileName.
            val path = file.absolutePath
            LogSender.callSendFile(
                file            = file,
                fileName        = path,
                dataType        = LogSender.DataType.Log,
                dialog          = dialog,
                webdavSettings  = settings,
                handler         = SendLogResultHandler(handler)
            )
        }
    }
}
