package com.renvabex.tochki.util

import android.os.SystemClock

/**
 * Time taken from GPS fixes. After a sync it runs on the elapsed-realtime clock, so changes of the
 * device clock do not move it. 0 until the first sync.
 */
object RTimeGPS {
    /** GPS time minus elapsed realtime at the last sync; 0 means not synced. */
    @Volatile
    private var mOffset = 0L

    val time: Long
        get() = mOffset.let { if (it == 0L) 0L else it + SystemClock.elapsedRealtime() }

    /** Takes the time of a fix just received; a time before 2000 is not a real one and is skipped. */
    fun trySyncTime(locationTime: Long) {
        if (locationTime < RTime.TIME_2000_01_01) return
        mOffset = locationTime - SystemClock.elapsedRealtime()
    }
}
