/*
 * Holds one progress snapshot from the WebDAV listener. When run on the UI thread, it writes the
 * kilobyte counts, the percent text and the bar position into whichever views are non-null.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import com.renvabex.tochki.R
import com.renvabex.tochki.util.asKBytesAccuracy1

internal class WebdavSendProgressUi(
    private val tvProgressComment: TextView?,
    private val props: LogSender.SendProps,
    private val bytesTransferred: Long,
    private val totalByteCount: Long,
    private val tvProgressValue: TextView?,
    private val progress: Int,
    private val pbSend: ProgressBar?
) : (Context) -> Unit {

    override fun invoke(uiContext: Context) {
        // progressSendResId must be a format string that takes the two kilobyte values in
        // transferred, total order.
        tvProgressComment?.text = uiContext.getString(
            props.progressSendResId,
            bytesTransferred.asKBytesAccuracy1,
            totalByteCount.asKBytesAccuracy1
        )
        tvProgressValue?.text = uiContext.getString(R.string.percent_value, progress.toString())
        pbSend?.progress = progress
    }
}
