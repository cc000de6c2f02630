/*
 * Event types are read from the EventTypes table by dbGetList, which builds an optional WHERE
 * clause and maps each cursor row into an immutable record. getOnId and notSelected build on that
 * list, so a lookup always returns some EventType. resultType ties a type to a task outcome and
 * drives the list filter, isUsedForResultType and getHint. saveTestData replaces the whole table
 * with five fixed rows inside one transaction. NetLoader throttles remote fetches with two
 * timestamps and increments a counter, exposed through visorIsUpdatedCounter, when a fetch
 * callback gets null.
 */
package com.renvabex.tochki.entities.tasks.events.eventTypes

import android.content.Context
import android.os.SystemClock
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.bindStringOrNull
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.isEmpty
import java.util.UUID

/**
 * As a data class, two instances with the same field values compare equal.
 */
data class EventType(
    val id: UUID,
    val name: String,
    val template: String? = null,
    val comments: String? = null,
    val resultType: Int,    //task result -> not_used: 0, done: 1, cancel: 2
    val archive: Boolean
){
    companion object {

        fun dbGetList (
            withArchived: Boolean,
            forTaskResultType: Int = 0
        ): List<EventType> {
            // Example: withArchived=false and forTaskResultType=2 give "WHERE archive <> 1 AND
            // resultType = 2", while true and 0 give an empty string, so the query runs without a
            // WHERE clause.
            val whereStr =
                StringBuilder().apply {
                    if (!withArchived)
                        append("archive <> 1")
                    if (forTaskResultType != 0)
                        // The " AND " joiner is added only when the archive condition is already
                        // in the builder.
                        append("${if (isNotEmpty()) " AND " else ""}resultType = $forTaskResultType")
                }.toString()
                    .let { if (it.isEmpty()) it else "WHERE $it" }

            val list = ArrayList<EventType>()
            RDatabase.getInstance(MainApplication.context).use {
                rawQuery("SELECT id, name, comments, template, resultType, archive FROM EventTypes $whereStr ORDER BY name", null)
                    .let {
                        while (it.moveToNext()) {
                            // A blob that is null or not 16 bytes long becomes the zero UUID. The
                            // SELECT lists comments before template, so column 3 fills template
                            // and column 2 fills comments.
                            list.add(
                                EventType(
                                    it.getBlob(0).let { blob -> if (blob != null && blob.size == 16) UUIDx.fromBytes(blob) else UUID(0, 0) },
                                    it.getString(1),
                                    if (it.isNull(3)) null else it.getString(3),
                                    if (it.isNull(2)) null else it.getString(2),
                                    it.getInt(4),
                                    it.getInt(5) == 1
                                )
                            )
                        }
                        // Closes the cursor once every row has been read.
                        it.close()
                    }
            }
            return list
        }

        /**
         * Zero UUID, the localized not_selected label, resultType 0 and not archived.
         */
        fun notSelected(context: Context) =
            EventType(
                UUID(0, 0),
                context.getString(R.string.not_selected),
                null,
                null,
                0,
                false,
            )


        fun getOnId(context: Context, id: UUID?): EventType {
            // A null id, or one that isEmpty reports as empty, returns the placeholder without
            // querying the database.
            if (id == null || id.isEmpty()) return notSelected(context)
            // Archived types are included, so ids of archived types still resolve to their row.
            val eventTypes = dbGetList(true)
            return eventTypes
                .indexOfFirst { it.id == id }
                .let {
                    // An id missing from the table yields a substitute whose name is the id in
                    // angle brackets and whose comments hold the value_not_found text.
                    if (it != -1) eventTypes[it]
                    else EventType(
                        id,
                        "<$id>",
                        null,
                        MainApplication.context.getString(R.string.value_not_found),
                        0,
                        false
                    )
                }

        }

        /**
         * Compares the useSelect result with true, so a null result counts as false.
         */
        fun isUsedForResultType(taskResultTypeId: Int) =
            RDatabase.getInstance(MainApplication.context).useSelect("SELECT id from EventTypes WHERE resultType = $taskResultTypeId") { true } == true

        /**
         * Maps 1 (done) and 2 (cancel) to their hint strings, 0 to an empty string, and any other
         * code to the literal "unknown".
         */
        fun getHint(context: Context, taskResultTypeId: Int) =
            when (taskResultTypeId) {
                0 -> ""
                1 -> context.getString(R.string.hint_event_type_for_done)
                2 -> context.getString(R.string.hint_event_type_for_cancel)
                else -> "unknown"
            }

        /**
         * Three of the five types have resultType 2 and two have resultType 1.
         */
        fun saveTestData () =
            mutableListOf(
                EventType(
                    UUID(1, 1),
                    "Магазин закрыт",
                    "Магазин закрыт по причине: ",
                    "Объект закрыт - задача не выполнена",
                    2,
                    false,
                ),
                EventType(
                    UUID(1, 2),
                    "Клиент отказался",
                    "Отказался по причине: ",
                    "Клиент отаказался - задача не выполнена",
                    2,
                    false
                ),
                EventType(
                    UUID(1, 3),
                    "Невозможно проехать",
                    "Невозможно проехать по причине: ",
                    "Проезд закрыт или пробки на дороге",
                    2,
                    false
                ),

                EventType(
                    UUID(2, 1),
                    "Полностью выполнена задача",
                    "Полностью выполнена задача по причине: ",
                    "Задача выполнена неполностью",
                    1,
                    false
                ),                EventType(
                    UUID(2, 2),
                    "Частично выполнена задача",
                    "Частично выполнена задача по причине: ",
                    "Задача выполнена неполностью",
                    1,
                    false
                )
            ).let {
                val db = RDatabase.getInstance(MainApplication.context)
                db.transaction {
                    // Deleting first means that, once the transaction completes, the table holds
                    // exactly these five rows.
                    execSQL("DELETE FROM EventTypes")
                    // Placeholders follow the column list, so comments binds at 3 and template at
                    // 4. archive is stored as 1 or 0, which matches the archive <> 1 filter in
                    // dbGetList.
                    val statement = compileStatement("INSERT OR REPLACE INTO EventTypes (id, name, comments, template, resultType, archive) VALUES (?, ?, ?, ?, ?, ?)")
                    it.forEach { ev ->
                        statement.bindUUID(1, ev.id)
                        statement.bindString(2, ev.name)
                        statement.bindStringOrNull(3, ev.comments)
                        statement.bindStringOrNull(4, ev.template)
                        statement.bindLong(5, ev.resultType.toLong())
                        statement.bindLong(6, if (ev.archive) 1L else 0L)
                        statement.executeInsert()
                    }
                }
            }
    }

    object NetLoader {
        /**
         * Elapsed-realtime time of the pending request, or 0 when none is pending.
         */
        private var mWaitingResponseSince = 0L
        /**
         * Elapsed-realtime time of the last call that got past the interval check.
         */
        private var mLastCallNetGet = 0L

        /**
         * A pending request blocks new ones for at most 60 seconds, so a callback that never
         * arrives stops blocking after a minute.
         */
        private val isWaitingResponse get() = mWaitingResponseSince != 0L && SystemClock.elapsedRealtime() - mWaitingResponseSince < 60_000

        val visorIsUpdatedCounter = Visor(0)
        /**
         * Reads and writes go through visorIsUpdatedCounter by delegation.
         */
        private var mIsUpdatedCounter by visorIsUpdatedCounter

        fun netGet() {
            if (isWaitingResponse)
                return

            SystemClock.elapsedRealtime().also { currentTime ->
                if (currentTime - mLastCallNetGet < 60_000)
                    return
                mLastCallNetGet = currentTime
            }
            // Set before the request, so calls made while waiting stop at the isWaitingResponse
            // check.
            mWaitingResponseSince = SystemClock.elapsedRealtime()
            Net.getEventTypes {
                // Any callback result clears the pending mark, but only a null result bumps the
                // counter.
                mWaitingResponseSince = 0
                if (it == null)
                    mIsUpdatedCounter++
            }
        }
    }
}
