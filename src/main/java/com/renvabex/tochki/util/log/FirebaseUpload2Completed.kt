/*
 * Runs when a Firebase Storage upload completes. It shows a completion toast only when a context
 * exists and no caller handler was given. It then deletes the local file and reports true to the
 * handler, if one was given.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import android.view.Gravity
import com.google.firebase.storage.UploadTask
import com.renvabex.tochki.app.MainApplication
import java.io.File

private class FirebaseUpload2Completed(
    private val handler: ((Boolean) -> Unit)?,
    private val context: Context?,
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
        // The file is deleted before the handler runs, so the handler never sees it on disk.
        file.delete()
        handler?.invoke(true)
    }
}
