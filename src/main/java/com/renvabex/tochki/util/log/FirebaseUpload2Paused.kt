/*
 * Reports a paused Firebase Storage upload by passing the optional context and a fixed "Upload is
 * paused" message to LogSender.
 */
package com.renvabex.tochki.util.log

import android.content.Context
import com.google.firebase.storage.UploadTask

private class FirebaseUpload2Paused(
    private val context: Context?
) : (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(it: UploadTask.TaskSnapshot) {
        LogSender.sendFileToFirebaseStorage2OutMsg(context, "Upload is paused")
    }
}
