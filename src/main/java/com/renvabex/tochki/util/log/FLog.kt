/*
 * Writes timestamped log lines to a per-day text file through a line buffer, and keeps two small
 * in-memory rings of recent lines. The i, w, n and e calls format "MM-dd
 * HH:mm:ss.SSS<TAB>level<TAB>tag: msg", switch files when the day of month changes, and append the
 * line to a text buffer that is written out every BUFFER_SIZE lines. Error-level lines are also
 * copied into ErrorsBuffer, and the ni, nw and ne calls also feed EventsBuffer, which writes to
 * its own evt_ files. Every method shares the single mTimestamp calendar and the current file
 * paths. Old files are pruned only when a new file is created.
 */
package com.renvabex.tochki.util.log

import android.util.Log
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.bug
import com.renvabex.tochki.util.circle
import com.renvabex.tochki.util.fr2
import com.renvabex.tochki.util.fr3
import java.io.File
import java.util.Calendar
import kotlin.math.min

@Suppress("MemberVisibilityCanBePrivate")
object FLog {
    /**
     * Number of log_ files kept, because deleteOldLogs removes the oldest names beyond this count.
     */
    const val MAX_LOGS = 10
    /**
     * addToBuffer flushes to disk once this many lines are pending.
     */
    private const val BUFFER_SIZE = 10

    /**
     * Markers written into the second tab-separated column, and LEVEL_ERROR also sends the line to
     * ErrorsBuffer.
     */
    private const val LEVEL_INFO = "I"
    private const val LEVEL_DEBUG = "D*"
    private const val LEVEL_WARN = "W!"
    private const val LEVEL_EVENT = "N!"
    private const val LEVEL_ERROR = "E!"

    const val LOG_PREFIX = "log_"
    private const val LOG_TAG = "FLog"
    /**
     * One Calendar reused by all formatting and file-naming code, and each user sets timeInMillis
     * from RTime.exact before reading fields.
     */
    private val mTimestamp: Calendar by lazy { Calendar.getInstance() }
    /**
     * Starts at 0, which no real day of month (1 to 31) matches, so the first message always
     * triggers setNewFileName before anything is buffered.
     */
    private var mCurrentDayOfMonth = 0
    private var mNumberOfLinesInBuffer = 0

    private var mCurrentFileFullPath: String = ""
    private var mBuffer = ""

    val currentFileFullPath
        get() = mCurrentFileFullPath

    /**
     * Builds a yyMMdd name: for 2024-03-07 it is log_240307.txt, and it records the day so later
     * messages can detect a day change.
     */
    private fun setNewFileName() {
        mTimestamp.timeInMillis = RTime.exact

        mCurrentDayOfMonth = mTimestamp.get(Calendar.DAY_OF_MONTH)
        val dateString = String.format("%02d%02d%02d",
            mTimestamp.get(Calendar.YEAR) - 2000,
            (mTimestamp.get(Calendar.MONTH) + 1),
            mTimestamp.get(Calendar.DAY_OF_MONTH))
        mCurrentFileFullPath = FileUtils.getFilePath(5, "$LOG_PREFIX$dateString.txt")
    }

    /**
     * Flushes EventsBuffer too, so both files stay in step. Counter and buffer are cleared before
     * the write, so a failed write loses the batch from the file and only sends it to logcat.
     */
    fun saveFromBuffer() {
        if (mNumberOfLinesInBuffer > 0) {
            mNumberOfLinesInBuffer = 0
            val msg = mBuffer
            mBuffer = ""

            EventsBuffer.saveFromEventsBuffer()

            msg.run {
                try {
                    val logFile = File(mCurrentFileFullPath)
                    // A new file means a new day, so pruning runs once per file rather than on
                    // every write.
                    if (!logFile.exists()) {
                        logFile.createNewFile()
                        deleteOldLogs()
                    }
                    logFile.appendText(this)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, e.toString())
                    Log.e(LOG_TAG, "Can't log messages:")
                    Log.d(LOG_TAG, msg)
                }
            }
        }
    }

    private fun saveToLog(message: String) = message.run {
        try {
            val logFile = File(mCurrentFileFullPath)
            if (!logFile.exists()) {
                logFile.createNewFile()
                deleteOldLogs()
            }
            logFile.appendText(this)
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.toString())
            Log.e(LOG_TAG, "Can't log message:")
            Log.d(LOG_TAG, message)
        }
    }

    /**
     * Lines are CRLF-terminated; with BUFFER_SIZE 10 the tenth pending line writes all ten at
     * once.
     */
    private fun addToBuffer(message: String) {
        mBuffer = "$mBuffer$message\r\n"
        mNumberOfLinesInBuffer++
        if (mNumberOfLinesInBuffer >= BUFFER_SIZE) {
            saveFromBuffer()
        }
    }

    private fun logItem(level: String, tag: String, msg: String, handler: (String) -> Unit) {
        mTimestamp.timeInMillis = RTime.exact
        val date = with(mTimestamp) { (this[Calendar.MONTH] + 1).fr2 + "-" +
                this[Calendar.DAY_OF_MONTH].fr2 + " " +
                this[Calendar.HOUR_OF_DAY].fr2 + ":" +
                this[Calendar.MINUTE].fr2 + ":" +
                this[Calendar.SECOND].fr2 + "." +
                this[Calendar.MILLISECOND].fr3 }

        if (mCurrentDayOfMonth != mTimestamp.get(Calendar.DAY_OF_MONTH)) {
            saveFromBuffer()
            setNewFileName()
            EventsBuffer.setNewFileName()
        }

        handler("$date\t$level\t$tag: $msg")
    }

    /**
     * Same as formatAndSaveMessage, but the line also goes into EventsBuffer.
     */
    private fun formatAndSaveMessageAsEvent(level: String, tag: String, msg: String) {
        mTimestamp.timeInMillis = RTime.exact
        val date = with(mTimestamp) { (this[Calendar.MONTH] + 1).fr2 + "-" +
                this[Calendar.DAY_OF_MONTH].fr2 + " " +
                this[Calendar.HOUR_OF_DAY].fr2 + ":" +
                this[Calendar.MINUTE].fr2 + ":" +
                this[Calendar.SECOND].fr2 + "." +
                this[Calendar.MILLISECOND].fr3 }

        // Pending lines are flushed before the path changes, so lines from the previous day stay
        // in the previous day's file; the events file name is refreshed at the same time.
        if (mCurrentDayOfMonth != mTimestamp.get(Calendar.DAY_OF_MONTH)) {
            saveFromBuffer()
            setNewFileName()
            EventsBuffer.setNewFileName()
        }

        val message = "$date\t$level\t$tag: $msg"

        addToBuffer(message)
        if (level == LEVEL_ERROR) ErrorsBuffer.add(message)
        EventsBuffer.add(message)
    }

    /**
     * Regular logging path: formats, handles day rollover, buffers, and records error-level lines
     * in ErrorsBuffer.
     */
    private fun formatAndSaveMessage(level: String, tag: String, msg: String) {
        mTimestamp.timeInMillis = RTime.exact
        val date = with(mTimestamp) { (this[Calendar.MONTH] + 1).fr2 + "-" +
                this[Calendar.DAY_OF_MONTH].fr2 + " " +
                this[Calendar.HOUR_OF_DAY].fr2 + ":" +
                this[Calendar.MINUTE].fr2 + ":" +
                this[Calendar.SECOND].fr2 + "." +
                this[Calendar.MILLISECOND].fr3 }

        if (mCurrentDayOfMonth != mTimestamp.get(Calendar.DAY_OF_MONTH)) {
            saveFromBuffer()
            setNewFileName()
            EventsBuffer.setNewFileName()
        }

        val message = "$date\t$level\t$tag: $msg"

        addToBuffer(message)
        if (level == LEVEL_ERROR) ErrorsBuffer.add(message)
    }

    fun i(tag: String, msg: String) = formatAndSaveMessage(LEVEL_INFO, tag, msg)
    fun d(tag: String, msg: String) {}
    fun w(tag: String, msg: String) = formatAndSaveMessage(LEVEL_WARN, tag, msg)
    fun n(tag: String, msg: String) = formatAndSaveMessage(LEVEL_EVENT, tag, msg)
    fun e(tag: String, msg: String) = formatAndSaveMessage(LEVEL_ERROR, tag, msg)
    fun ni(tag: String, msg: String) = formatAndSaveMessageAsEvent(LEVEL_INFO, tag, msg)
    fun nw(tag: String, msg: String) = formatAndSaveMessageAsEvent(LEVEL_WARN, tag, msg)
    fun ne(tag: String, msg: String) = formatAndSaveMessageAsEvent(LEVEL_ERROR, tag, msg)
    /**
     * Forces an immediate flush so the error reaches disk without waiting for the buffer to fill.
     */
    fun eSave(tag: String, msg: String) {
        formatAndSaveMessage(LEVEL_ERROR, tag, msg)
        saveFromBuffer()
    }

    /**
     * Names containing LOG_PREFIX are sorted as strings; the yyMMdd date in each name makes string
     * order match date order. With 12 files, the first 2 (oldest) are deleted, leaving MAX_LOGS.
     */
    private fun deleteOldLogs() {
        val files = FileUtils.getFilesInDir(5)
        if (files != null) {
            val logFiles = (files.filterTo(ArrayList()) { it.contains(LOG_PREFIX) }).sortedWith { file1, file2 -> file1.compareTo(file2) }
            if (logFiles.size > MAX_LOGS) {
                for (fileName in logFiles.take(logFiles.size - MAX_LOGS)) {
                    val file = File(fileName)
                    if (file.exists())
                        file.delete()
                }
            }
        }
    }

    val file: File get() { return File(mCurrentFileFullPath) }

    /**
     * Ring of the last EVENTS_BUFFER_SIZE event lines, appended to an evt_ file when the ring
     * reaches its last slot or when the main buffer flushes.
     */
    object EventsBuffer {
        private const val MAX_ERROR_LOGS = 4     // Max. number of events log files
        private const val EVENTS_FILE_PREFIX = "evt_"     // Events log files prefix
        private const val EVENTS_BUFFER_SIZE = 7

        private val mBuffer: Array<String> = Array(EVENTS_BUFFER_SIZE) { "" }
        /**
         * -1 means nothing has been added yet. mLastSavedIndex marks the slot written most
         * recently, and mAddedSinceSave counts lines added after that write.
         */
        private var mIndexLast = -1
        private var mLastSavedIndex = -1
        private var mAddedSinceSave = 0

        private var mCurrentFileEventsLogFullPath: String = ""

        /**
         * Indices run 0..6 and wrap, so a save fires on every pass through slot 6, for example the
         * 7th, 14th and 21st add.
         */
        fun add(errorMsg: String) {
            mIndexLast++
            if (mIndexLast >= EVENTS_BUFFER_SIZE)
                mIndexLast = 0
            val index = mIndexLast
            mBuffer[index] = errorMsg
            mAddedSinceSave++

            // SAVE
            if (index == EVENTS_BUFFER_SIZE - 1)
                saveFromEventsBuffer()
        }

        /**
         * Walks backward from the newest slot, prepending each line so the file gets them oldest
         * first. It stops at an empty slot, or at the last saved slot unless 7 or more lines
         * arrived since. Example: saved at 2, then adds at 3, 4 and 5, so slots 5, 4 and 3 are
         * written and the walk stops at 2.
         */
        fun saveFromEventsBuffer() {
            var msg = ""
            var index = mIndexLast
            if (index == -1) return

            mBuffer.run {
                try {
                    for (i in 0 until EVENTS_BUFFER_SIZE) {
                        if (this[index].isEmpty()) break
                        else if (index == mLastSavedIndex && mAddedSinceSave < EVENTS_BUFFER_SIZE) break
                        msg = "${this[index]}\r\n${msg}"
                        index--
                        if (index < 0)
                            index = EVENTS_BUFFER_SIZE - 1
                    }

                    if (msg.isEmpty())
                        return

                    // Covers a save that runs before any day switch has set the events path.
                    if (mCurrentFileEventsLogFullPath.isEmpty())
                        EventsBuffer.setNewFileName()

                    val logFile = File(mCurrentFileEventsLogFullPath)
                    if (!logFile.exists()) {
                        logFile.createNewFile()
                        deleteOldEventsFiles()
                    }
                    logFile.appendText(msg)
                    // Recording the saved position lets the next save write only newer lines.
                    mLastSavedIndex = mIndexLast
                    mAddedSinceSave = 0
                } catch (e: Exception) {
                    Log.e(LOG_TAG, e.toString())
                    Log.e(LOG_TAG, "Can't log messages:")
                    Log.d(LOG_TAG, msg)
                }
            }
        }

        /**
         * One file per ten-day span: the digit is day/10 capped at 2, so days 1-9 give 0, 10-19
         * give 1 and 20-31 give 2. For example, 2024-03-25 gives evt_24032x.txt.
         */
        internal fun setNewFileName() {
            mTimestamp.timeInMillis = RTime.exact
            val dateString = String.format(
                "%02d%02d%01d",
                mTimestamp.get(Calendar.YEAR) - 2000,
                (mTimestamp.get(Calendar.MONTH) + 1),
                min((mTimestamp.get(Calendar.DAY_OF_MONTH) / 10), 2)
            )
            mCurrentFileEventsLogFullPath = FileUtils.getFilePath(
                5,
                "$EVENTS_FILE_PREFIX${dateString}x.txt"
            )
        }

        /**
         * Keeps the newest MAX_ERROR_LOGS evt_ files by name order and deletes older ones.
         */
        private fun deleteOldEventsFiles() {
            val files = FileUtils.getFilesInDir(5)
            if (files != null) {
                val eventsFiles = (files.filterTo(ArrayList()) {
                    it.contains(
                        EVENTS_FILE_PREFIX
                    )
                }).sortedWith { file1, file2 -> file1.compareTo(file2) }
                if (eventsFiles.size > MAX_ERROR_LOGS) {
                    for (fileName in eventsFiles.take(eventsFiles.size - MAX_ERROR_LOGS)) {
                        val file = File(fileName)
                        if (file.exists())
                            file.delete()
                    }
                }
            }
        }

        /**
         * Returns up to 7 most recent lines, oldest first, each passed through circle. It ignores
         * what was already saved, so it always reflects the whole ring.
         */
        fun getAsString(): String {
            var reportString = ""
            var index = mIndexLast
            if (index < 0) return reportString

            mBuffer.run {
                for (i in 0 until EVENTS_BUFFER_SIZE) {
                    if (this[index].isEmpty()) 
                        break

                    val msg = this[index]
                    reportString = if (reportString.isEmpty())
                        msg.circle
                    else
                        "${msg.circle}\r\n$reportString"

                    index--
                    if (index < 0) 
                        index = EVENTS_BUFFER_SIZE - 1
                }
            }

            return reportString
        }
    }

    /**
     * In-memory ring of the last ERRORS_BUFFER_SIZE error lines; nothing here writes to disk.
     */
    object ErrorsBuffer {
        private const val ERRORS_BUFFER_SIZE = 7
        private val mBuffer: Array<String> = Array(ERRORS_BUFFER_SIZE) { "" }
        private var mIndexLast = -1

        fun add(errorMsg: String) {
            mIndexLast++
            if (mIndexLast >= ERRORS_BUFFER_SIZE) mIndexLast = 0
            mBuffer[mIndexLast] = errorMsg
        }

        /**
         * Same backward walk as EventsBuffer.getAsString. It stops at the first empty slot, so
         * before the ring fills only the lines added so far are returned, each passed through bug.
         */
        fun getAsString(): String {
            var reportString = ""
            var index = mIndexLast
            if (index < 0) return reportString

            mBuffer.run {
                for (i in 0 until ERRORS_BUFFER_SIZE) {
                    if (this[index].isEmpty()) break

                    val msg = this[index].bug
                    reportString = if (reportString.isEmpty())
                        msg
                    else
                        "$msg\r\n$reportString"

                    index--
                    if (index < 0) index = ERRORS_BUFFER_SIZE - 1

                }
                return reportString
            }
        }
    }
}
