package com.renvabex.tochki.util

import android.os.SystemClock
import com.renvabex.tochki.net.Net

/**
 * Server time: asked from the server, then counted on the system's elapsed-realtime clock, so
 * changes of the device clock do not move it. 0 until the server has answered.
 */
class ServerTime {
    /** Server time minus elapsed realtime at the last answer; 0 means unknown. */
    @Volatile
    private var mOffset = 0L

    /** Half the round trip is added, as the server read its clock about midway. */
    fun netGetTime() {
        val requestStart = SystemClock.elapsedRealtime()
        Net.getServerTime { serverTime ->
            if (serverTime.millisecond == 0L) return@getServerTime
            val now = SystemClock.elapsedRealtime()
            mOffset = serverTime.millisecond + (now - requestStart) / 2 - now
        }
    }

    /** The current server time, or 0 when unknown; a known time is also handed to [handler]. */
    fun time(handler: (Long) -> Unit): Long {
        val offset = mOffset
        if (offset == 0L) return 0L
        val time = offset + SystemClock.elapsedRealtime()
        handler(time)
        return time
    }
}
