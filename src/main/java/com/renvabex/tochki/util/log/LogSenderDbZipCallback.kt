/*
 * Receives the zip produced by packing, hides the packing progress bar and clears the progress
 * text through the dialog's context, then sends the zip as DB data with callSendFile and forwards
 * the send result to the optional handler.
 */
package com.renvabex.tochki.util.log

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.util.runOnUiThread
import com.renvabex.tochki.util.webdav.WebdavRepo
import java.io.File

private class LogSenderDbZipCallback(
    private val dialog: AlertDialog?,
    private val webdavSettings: WebdavRepo.Settings,
    private val handler: ((Boolean) -> Unit)?
) : (File?) -> Unit {

    override fun invoke(fileZIP: File?) {
        // A null zip means nothing is sent, so the handler is never called.
        if (fileZIP != null) {
            dialog?.run {
                context?.runOnUiThread {
                    findViewById<View?>(R.id.pbPacking)?.run {
                        visibility = View.GONE
                    }
                    findViewById<TextView?>(R.id.tvProgressComment)?.run {
                        text = ""
                    }
                }
            }

            LogSender.callSendFile(fileZIP, fileZIP.absolutePath,
                LogSender.DataType.DB, dialog, webdavSettings) {
                if (handler != null)
                    handler(it)
            }
        }
    }
    }
