/*
 * Counts outgoing HTTP requests by method and groups calls into baskets of at most 15 minutes,
 * stored as rows of the NetStatistics table. Each add updates the overall period. It rolls the
 * current basket over once its span has passed 15 minutes: the basket is saved, a warning is
 * logged and state may be sent if traffic was dense, then it is reset before counting. Times are
 * held as elapsedRealtime and moved to the RTime.exact scale by adding tlb. The reports merge the
 * counters, the current basket and the latest saved rows.
 */
package com.renvabex.tochki.net

import android.os.SystemClock
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.separateThousands
import com.renvabex.tochki.util.log.LogSender
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.warnIf
import kotlin.concurrent.thread

class NetStatistics {
    companion object {
        private const val LOG_TAG = "NetStatistics"
        
        private const val METHOD_GET = "GET"
        private const val METHOD_POST = "POST"
        private const val METHOD_PATCH = "PATCH"
        private const val METHOD_PUT = "PUT"
        private const val METHOD_DELETE = "DELETE"
        private const val METHOD_HEAD = "HEAD"
    }
        
    
    // One exemplar can be added to DB even while it working
    class Basket(private var mSinceRT: Long = 0,  private var mLastRT: Long = 0, internal var mNumberOfCalls: Long = 0) {
        companion object {
            /**
             * A basket counts as full once more than this many ms have passed since its first
             * call.
             */
            private const val BASKET_INTERVAL_LIMIT = 15*60_000L
        
            
            fun dbReport(size: Int): String {
                // Stored times are on the RTime.exact scale; subtracting tlb returns them to
                // elapsedRealtime. Example: exact 1 000 000 and elapsed 400 give tlb 999 600, so a
                // stored 999 700 becomes 100.
                val tlb = RTime.exact - SystemClock.elapsedRealtime()
                val db = RDatabase.getInstance(MainApplication.context)
                
                val query = "SELECT time, duration, total FROM NetStatistics ORDER BY time DESC LIMIT $size"
                var s = ""
                val sl = mutableListOf<Basket>()
                db.use {
                    val cursor = rawQuery(query, null)
                    while (cursor.moveToNext()) {
                        val t = cursor.getLong(0) - tlb
                        // Rebuilds a basket from start, start plus duration and call count, so
                        // report shows the saved period and average interval.
                        val b = Basket(t, t + cursor.getLong(1), cursor.getLong(2))
                        sl.add(b)
                    }
                    cursor.close()
                }
                sl.forEach {
                    s += it.report()
                }
                
                return s
            }
            
            
            fun dbClear(untilTime: Long) {
                RDatabase.getInstance(MainApplication.context).transaction { 
                    // time is the stored start of each basket, on the RTime.exact scale.
                    execSQL("DELETE FROM NetStatistics WHERE time <= $untilTime")
                }
            }
        }
            
    
        fun add(now: Long) {
            mNumberOfCalls++
            mLastRT = now
            
            // The first call of an empty basket marks its start; 0 means not started.
            if (mSinceRT == 0L)
                mSinceRT = now
            
        }
        
        
        /**
         * Example: start 1 000 and now 901 001 differ by 900 001, which is over 900 000, so the
         * basket is full.
         */
        fun isFull(now: Long) = (mSinceRT != 0L) && (now - mSinceRT > BASKET_INTERVAL_LIMIT)
        
        
        /**
         * mLastRT is kept; the next add overwrites it, and readers check mSinceRT first.
         */
        fun reset() {
            mNumberOfCalls = 0
            mSinceRT = 0
        }
            

        /**
         * Average gap between consecutive calls. Example: 5 calls from 1 000 to 9 000 give 8 000 /
         * 4 = 2 000.
         */
        internal fun avInterval(): Long = if (mNumberOfCalls <= 1L) 0L else (mLastRT - mSinceRT) / (mNumberOfCalls - 1)
            
            
        fun isEmpty() = (mNumberOfCalls == 0L)
            
            
        /**
         * Example: 10 calls spread over 18 000 ms average 2 000 ms apart, so the basket is
         * critical.
         */
        fun isCritical() = mNumberOfCalls >= 10  &&  avInterval() <= 2000L
        
        
        private fun getPeriodStr(): String {
            val tlb = RTime.exact - SystemClock.elapsedRealtime()
            return if (mSinceRT == 0L) "---" else TimeX.getAsTimeX(mSinceRT + tlb) . periodFlexTo(TimeX.getAsTimeX(mLastRT + tlb))
        }    
        
        
        internal fun getPeriodStrZ(): String {
            val tlb = RTime.exact - SystemClock.elapsedRealtime()
            return if (mSinceRT == 0L) "---" else TimeX.getAsTimeX(mSinceRT + tlb) . periodFlexToZ(TimeX.getAsTimeX(mLastRT + tlb))
        }    
            
            
        fun report(): String {
            if (isEmpty())
                return ""
            
            avInterval().toString()
            // The leading newline puts each basket on its own line when reports are joined.
            return "\n${toLogStr().warnIf(isCritical())}"
        }
            
            
        fun toLogStr(): String = "${getPeriodStr()} Ttl: $mNumberOfCalls Int: ${avInterval()}"
        
                    
        fun dbSave() {
            val tlb = RTime.exact - SystemClock.elapsedRealtime()
            // The row keeps the start on the RTime.exact scale and the span in ms.
            val time = mSinceRT + tlb
            val duration = mLastRT - mSinceRT
            
            val db = RDatabase.getInstance(MainApplication.context)
            db.transaction { 
                execSQL(
                    "INSERT OR REPLACE INTO NetStatistics (time, duration, periodStr, total, interval) " +
                    "VALUES ($time, $duration, '${getPeriodStrZ()}', $mNumberOfCalls, ${avInterval()})"
                )
            }
        }
    }
    
    
        
    private val mBasket = Basket()
        
    /**
     * Overall span of all calls since this object was created; never reset.
     */
    private var mLastTimeRT = 0L
    private var mSinceTimeRT = 0L
    private var mCounterGet = 0L
    private var mCounterPut = 0L
    private var mCounterPost = 0L
    private var mCounterPatch = 0L
    private var mCounterDelete = 0L
    private var mCounterHead = 0L
    
    private var mLastTimeRTOfSendingInfo = 0L
    
    
    private fun getTotal() = mCounterGet + mCounterPut + mCounterPost + mCounterDelete + mCounterHead + mCounterPatch
        
            
    fun add(method: String) {
        val now = SystemClock.elapsedRealtime()
        
        if (mSinceTimeRT == 0L)
            mSinceTimeRT = now
        mLastTimeRT = now
        
        
        // Rollover happens on the first call after the basket is full, so that call starts the new
        // basket instead of joining the saved one.
        if (mBasket.isFull(now)) {
            mBasket.dbSave()
            if (mBasket.isCritical()) {
                Logs.nw(LOG_TAG, "Critical! Stat: ${mBasket.toLogStr()}")
                
                // Not more then once an hour anyway
                if (mLastTimeRT - mLastTimeRTOfSendingInfo > 60*60_000L) {
                    mLastTimeRTOfSendingInfo = now
                    // Runs on its own thread, so sending does not block the caller of add.
                    thread {  LogSender.sendState("NETSTAT") }
                }
            }
            // Before add last added when we understand, that it was last
            mBasket.reset()
        }
        mBasket.add(now)
        
        
        // Other method strings still count in the basket and period but in no counter, so getTotal
        // leaves them out.
        when (method) {
            METHOD_GET -> mCounterGet++
            METHOD_PUT -> mCounterPut++
            METHOD_HEAD -> mCounterHead++
            METHOD_POST -> mCounterPost++
            METHOD_PATCH -> mCounterPatch++
            METHOD_DELETE -> mCounterDelete++
        }
    }
    
    
    fun report(): String {
        // Even if tlb changes there is no big mistake
        val tlb = RTime.exact - SystemClock.elapsedRealtime()
        
        val a = if (mSinceTimeRT == 0L) "---" else TimeX.getAsTimeX(mSinceTimeRT + tlb) . periodFlexToZ(TimeX.getAsTimeX(mLastTimeRT + tlb))
        val total = getTotal()
        // Average gap over all counted calls, shown only when there are at least two.
        val av = if (getTotal() > 1L) ((mLastTimeRT-mSinceTimeRT) / (total-1)).toString() else "---"

        val dbStr = Basket.dbReport(7)
        // The current basket is shown only when the DB returned rows.
        val bStr = if (dbStr.isEmpty()) "" else "${mBasket.report()}$dbStr"
        return "Period: $a\nTotal: ${total.separateThousands}, Interval: $av\nGePuPoDeHePa: (${mCounterGet}," +
            "${mCounterPut},${mCounterPost},${mCounterDelete},${mCounterHead},${mCounterPatch})$bStr"
    }
    
    
    /**
     * Writes up to 299 saved baskets, headed by the current time and basket, to the file,
     * replacing its text (empty when no rows), and returns the file.
     */
    fun saveReportFile() = Basket.dbReport(299)  . let { if (it.isEmpty()) "" else  "${with(RTime) { RTime.exact.dtzShort }}:${mBasket.report()}$it" }   
        .let { text -> FileUtils.getFile(5, "netStat.txt", true)  .also { it.writeText(text) } }  
    
    
    fun dbClear(untilTime: Long) = Basket.dbClear(untilTime)
}
