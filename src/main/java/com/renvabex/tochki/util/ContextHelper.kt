/*
 * Exposes the main thread and a Handler that posts to its Looper.
 */
package com.renvabex.tochki.util

import android.os.Handler
import android.os.Looper

object ContextHelper {
    val mainThread: Thread = Looper.getMainLooper().thread
    val handler = Handler(Looper.getMainLooper())
}
