/*
 * Completes a successful WebDAV upload on the UI thread. A toast appears only when no handler
 * exists. The local file is then deleted, and any handler receives true.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import android.view.Gravity
import com.renvabex.tochki.app.MainApplication
import java.io.File

internal class WebdavSendSuccessUi(
    private val handler: ((Boolean) -> Unit)?,
    private val props: LogSender.SendProps,
    private val file: File
) : (Context) -> Unit {

    override fun invoke(uiContext: Context) {
        if (handler == null) {
            MainApplication.oneToast(
                uiContext.getString(props.sendingCompletedResId),
                gravity = Gravity.CENTER_VERTICAL
            )
        }
        file.delete()
        handler?.invoke(true)
    }
}
