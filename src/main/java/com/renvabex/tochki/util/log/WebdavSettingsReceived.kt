/*
 * Continues a WebDAV send once settings arrive. A null result is only logged as an error, so the
 * handler is not called and the file stays. Non-null settings are passed, together with the file,
 * data type, dialog and handler, to LogSender.sendFileToWebdavStorage2Send.
 */
package com.renvabex.tochki.util.log

import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.util.webdav.WebdavRepo
import java.io.File

private class WebdavSettingsReceived(
    private val file: File,
    private val dataType: LogSender.DataType,
    private val dialog: AlertDialog?,
    private val handler: ((Boolean) -> Unit)?
) : (WebdavRepo.Settings?) -> Unit {

    override fun invoke(settings: WebdavRepo.Settings?) {
        if (settings == null) {
            Logs.e("LogSender", "sendFileToWebdavStorage2: can't get settings from Firebase storage.")
        } else {
            LogSender.sendFileToWebdavStorage2Send(
                file            = file,
                dataType        = dataType,
                dialog          = dialog,
                handler         = handler,
                webdavSettings  = settings
            )
        }
    }
}
