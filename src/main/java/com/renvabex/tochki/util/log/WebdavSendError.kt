/*
 * Runs on the UI thread after a failed WebDAV upload. It reports the error through LogSender and
 * swaps an unauthorized error for a localized message. It then tells the handler false and deletes
 * the local file.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import com.renvabex.tochki.R
import com.renvabex.tochki.util.webdav.WebdavRepo
import java.io.File

internal class WebdavSendError(
    private val error: String,
    private val handler: ((Boolean) -> Unit)?,
    private val file: File,
    private val context: Context
) : (Context) -> Unit {

    override fun invoke(uiContext: Context) {
        // Ошибка отправки
        if (WebdavRepo.isUnauthorized(error)) {
            // The message text is read from uiContext, but the report goes to the context held by
            // the constructor.
            LogSender.sendFileToWebdavStorage2OutError(
                context,
                uiContext.getString(R.string.error_unauthorized_of_file_sending)
            )
        } else {
            LogSender.sendFileToWebdavStorage2OutError(
                context,
                error
            )
        }
        handler?.invoke(false)

        // подобрать за собой
        file.delete()
    }
}
