/*
 * Turns each Firebase Storage progress snapshot into a whole percentage. Without a context it only
 * logs that value. With a context it writes the kilobyte counts, the percent text and the bar
 * position into whichever of the optional views are non-null.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.storage.UploadTask
import com.renvabex.tochki.R
import com.renvabex.tochki.util.asKBytesAccuracy1

private class FirebaseUpload2Progress(
    private val context: Context?,
    private val tvProgressComment: TextView?,
    private val props: LogSender.SendProps,
    private val tvProgressValue: TextView?,
    private val pbSend: ProgressBar?
) : (UploadTask.TaskSnapshot) -> Unit {
    
    override fun invoke(taskSnapshot: UploadTask.TaskSnapshot) {
        // The division is done in Double and truncated at the end, so 512 of 2048 bytes gives 25
        // and 2047 of 2048 gives 99. 100 appears only once every byte is sent.
        val progress = (100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount).toInt()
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
