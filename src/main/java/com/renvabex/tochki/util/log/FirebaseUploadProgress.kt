/*
 * Converts each Firebase Storage progress snapshot into a whole percentage. Without a context it
 * only logs that percentage. With a context it fills the optional comment and percent views and
 * moves the progress bar.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.storage.UploadTask
import com.renvabex.tochki.R
import com.renvabex.tochki.util.asKBytesAccuracy1

private class FirebaseUploadProgress(
    private val context: Context?,
    private val tvProgressComment: TextView?,
    private val props: LogSender.SendProps,
    private val tvProgressValue: TextView?,
    private val pbSend: ProgressBar?
) : (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(taskSnapshot: UploadTask.TaskSnapshot) {
        // The byte count is made a Double before dividing, so only the final result is truncated:
        // 300 of 1200 bytes yields 25, and 1199 of 1200 yields 99.
        val progress: Int =
            (100.0 * taskSnapshot.bytesTransferred.toDouble() / taskSnapshot.totalByteCount).toInt()
        if (context == null) {
            Log.i("LogSender", "Sending progress: $progress%")
        } else {
            tvProgressComment?.text = context.getString(
                props.progressSendResId,
                taskSnapshot.bytesTransferred.asKBytesAccuracy1,
                taskSnapshot.totalByteCount.asKBytesAccuracy1
            )
            tvProgressValue?.text = context.getString(R.string.percent_value, progress.toString())
            pbSend?.progress = progress
        }
    }
}
