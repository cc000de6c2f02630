/*
 * Receives events from a counting WebDAV request body and turns them into UI work posted to the UI
 * thread. Progress is reduced to whole percentages, and only a change from the last value stored
 * in the shared IntRef is handled. Errors go to WebdavSendError and success goes to
 * WebdavSendSuccessUi. Both of these report to the handler and delete the file. Without a context,
 * errors and success produce no handler call and no deletion.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import com.renvabex.tochki.util.runOnUiThread
import com.renvabex.tochki.util.webdav.CountingFileRequestBody
import java.io.File
import kotlin.jvm.internal.Ref

private class WebdavProgressListener(
    private val totalByteCount: Long,
    private val currentProgress: Ref.IntRef,
    private val context: Context?,
    private val tvProgressComment: TextView?,
    private val props: LogSender.SendProps,
    private val tvProgressValue: TextView?,
    private val pbSend: ProgressBar?,
    private val handler: ((Boolean) -> Unit)?,
    private val file: File
) : CountingFileRequestBody.ProgressListener {

    override fun onProgress(bytesTransferred: Long) {
        // The division is done in Double, so 250 of 1000 bytes gives 25.
        val currentProgress2 = (100.0 * bytesTransferred / totalByteCount).toInt()
        if (currentProgress2 != currentProgress.element) {
            // Logs only when the new percent is a multiple of ten, such as 30 or 40.
            if (currentProgress2 % 10 == 0)
                Logs.i("LogSender", "sendFile $currentProgress2%, bytes: $bytesTransferred/$totalByteCount ")
            currentProgress.element = currentProgress2
            if (context != null) {
                context.runOnUiThread(
                    WebdavSendProgressUi(
                        tvProgressComment   = tvProgressComment,
                        props               = props,
                        bytesTransferred    = bytesTransferred,
                        totalByteCount      = totalByteCount,
                        tvProgressValue     = tvProgressValue,
                        progress            = currentProgress2,
                        pbSend              = pbSend
                    )
                )
            }
        }
    }

    override fun onError(error: String) {
        if (context != null) {
            context.runOnUiThread(
                WebdavSendError(error, handler, file, context)
            )
        }
    }

    override fun onSuccess() {
        if (context != null) {
            context.runOnUiThread(
                WebdavSendSuccessUi(handler, props, file)
            )
        }
    }
}
