/*
 * Runs when a Firebase Storage upload that has a progress panel completes. It shows a toast only
 * when a context exists and no handler was given. It then hides the panel, deletes the local file
 * and reports true to any handler.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import android.view.Gravity
import android.view.View
import com.google.firebase.storage.UploadTask
import com.renvabex.tochki.app.MainApplication
import java.io.File

private class FirebaseUploadCompleted(
    private val handler: ((Boolean) -> Unit)?,
    private val context: Context?,
    private val clProgressBar: View?,
    private val file: File,
    private val props: LogSender.SendProps
) : (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        if ((handler == null) && (context != null)) {
            MainApplication.oneToast(
                context.getString(props.sendingCompletedResId),
                gravity = Gravity.CENTER_VERTICAL
            )
        }
        // The panel is hidden whether or not a toast was shown.
        clProgressBar?.visibility = View.GONE

        file.delete()
        handler?.invoke(true)
    }
}
