/*
 * Loads task types from the TaskTypes table, keeps a per-instance list of them with coloured
 * display names, and throttles network refreshes. dbGetList reads rows into TaskType values.
 * TaskTypesCache.dbReload turns those values into TaskTypeExt entries with a "not selected" entry
 * first, and its id lookups search that list linearly. NetLoader asks Net for task types at most
 * once a minute and bumps a counter held by a Visor when a request succeeds.
 */
package com.renvabex.tochki.entities.tasks.taskType

import android.content.Context
import android.os.SystemClock
import android.text.SpannableString
import android.util.Log
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.bulletedText2
import com.renvabex.tochki.util.uppercaseFirst
import com.renvabex.tochki.util.ui.Palette
import java.util.UUID

/**
 * _color is filled in by TaskTypesCache.dbReload from colorName.
 */
data class TaskType (
    val id: UUID,
    val name: String,
    val colorName: String? = null,
    val template: String? = null,
    val comments: String? = null,
    val archive: Boolean,
    var _color: Int? = null
) {
    companion object {
        fun notSelected (context: Context) =
            TaskType(UUID(0L, 0L), context.getString(R.string.not_selected), null, null, null, false)

        fun dbGetList (withArchived: Boolean): List<TaskType> {
            // Without the filter, archived rows are returned too; in both cases rows come back
            // sorted by name.
            val where = if (!withArchived) " WHERE archive <> 1" else ""
            val query = "SELECT id, name, colorName, comments, template, archive FROM TaskTypes${where} ORDER BY name"

            val res = mutableListOf<TaskType>()
            RDatabase.getInstance(MainApplication.context).use {
                val cur = rawQuery(query, null)
                while (cur.moveToNext()) {
                    val byteArray = cur.getBlob(0)
                    // An id is decoded only from a 16-byte blob; any other blob, or NULL, yields
                    // UUID(0L, 0L) instead of failing.
                    val id: UUID = if (byteArray != null && byteArray.size == 16) {
                        UUIDx.fromBytes(byteArray)
                    } else
                        UUID(0L, 0L)
                    val name = cur.getString(1)
                    val colorName = cur.getString(2)
                    // The query selects comments before template, while the constructor below
                    // takes template before comments, so the values are passed in the
                    // constructor's order by position.
                    val comments = if (cur.isNull(3)) null else cur.getString(3)
                    val template = if (cur.isNull(4)) null else cur.getString(4)
                    val archive = cur.getInt(5) == 1

                    res.add(TaskType(id, name, colorName, template, comments, archive))
                }
                cur.close()
            }
            return res
        }
    }

    object NetLoader {
        private var mLastCallNetGet: Long = 0
        private var mWaitingResponseSince: Long = 0
        /**
         * If no callback arrives, a request stops counting as pending 60 seconds after it started.
         */
        private fun isWaitingResponse(): Boolean =
            mWaitingResponseSince != 0L && (SystemClock.elapsedRealtime() - mWaitingResponseSince) < 60_000L

        /**
         * Example: a call at 0 s starts a request; a call at 30 s returns early; a call at 70 s
         * sends a new request even if the first has not answered, because both 60-second windows
         * have passed.
         */
        fun netGet() {
            if (isWaitingResponse()) return
            val now = SystemClock.elapsedRealtime()
            if (now - mLastCallNetGet < 60_000L) return
            mLastCallNetGet = now
            mWaitingResponseSince = SystemClock.elapsedRealtime()
            Net.getTaskTypes { errorMessage ->
                mWaitingResponseSince = 0L
                // The pending mark is cleared on success and on error alike; only a null
                // errorMessage increments the counter.
                if (null != errorMessage) return@getTaskTypes
                mIsUpdatedCounter++
            }
        }

        val visorIsUpdatedCounter = Visor(0)
        /**
         * Reads and writes of this counter go through visorIsUpdatedCounter as its delegate, which
         * is declared above so that it exists when the delegate is bound.
         */
        private var mIsUpdatedCounter by visorIsUpdatedCounter
    }

    // Каждый раз заново перечитывает данные из БД.
    class TaskTypesCache (
        val withArchived: Boolean // false: не загружаем архивные типы задач
    ) {
        data class TaskTypeExt (
            val taskType: TaskType,
            var coloredName: SpannableString?
        )

        private val mList = mutableListOf<TaskTypeExt>()

        fun getColoredName (id: UUID): SpannableString  {
            val i = mList.indexOfFirst { it.taskType.id == id }
            /**
             * indexOfFirst gives -1 for an absent id, which fails the range test and leads to the
             * "<id>" text plus an error log entry.
             */
            return if (i in 0..mList.lastIndex) {
                mList[i].coloredName ?: SpannableString("No name for: <${id}>")
            } else {
                Log.e("TaskTypesCache", "Not found id ${id}! mList.size = ${mList.size}, index = $i")
                SpannableString("<${id}>")
            }
        }

        fun dbReload (context: Context, tag: String) {
            // The old size is kept only for the log line below.
            val size = mList.size
            mList.clear()

            for (item in dbGetList(withArchived)) {
                // The "not selected" entry is inserted before the first row, so it leads the list,
                // but it is absent when the query returns no rows.
                if (mList.isEmpty()) {
                    val notSelectedType = TaskType.notSelected(context)
                    val color = Palette.getColor(context, "gray")
                    mList.add(TaskTypeExt(notSelectedType, bulletedText2(notSelectedType.name, color, 0.33f)))
                }
                item._color = Palette.getColor(context, item.colorName)
                // Each name gets its first letter upper-cased and a bullet in the type's palette
                // colour.
                mList.add(TaskTypeExt(item, bulletedText2(item.name.uppercaseFirst(), item._color!!)))
            }

            Log.i("TaskTypesCache", "**** [$tag] dbReload old size = $size, new size ${mList.size}")
        }

        operator fun get (id: UUID): TaskType? {
            val i = mList.indexOfFirst { it.taskType.id == id }
            // Returns null for an unknown id.
            return if (i in 0..mList.lastIndex) mList[i].taskType else null
        }

        /**
         * Returns the live list itself, so a later dbReload changes what holders of this list see.
         */
        fun getList (): List<TaskTypeExt> = mList

        val isEmpty: Boolean
            get() = mList.isEmpty()
    }
}
