/*
 * Stores small system values as text in a SysValues table keyed by integer ids, using the
 * RDatabase instance obtained from the application context. Every write uses INSERT OR REPLACE, so
 * each id holds one row and a later write replaces the earlier one. Typed helpers turn ints, longs
 * and timestamps into text and parse them back, falling back to 0, a default or null when the row
 * is missing or malformed. Timestamps are stored as "time, formatted date[, comment]" and read
 * back by splitting on commas. A server version string is parsed into comparable parts, and a JSON
 * snapshot of GPS and battery state is kept under one id.
 */
package com.renvabex.tochki.data

import android.text.TextUtils
import com.google.gson.Gson
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toLongSafe

/**
 * The integer constants are row ids in SysValues; the private ones are reached only through the
 * dedicated methods of this object.
 */
object SysValues {

    /** Версия сервера. */
    private const val SERVER_VERSION = 1
    /** Версия приложения. */
    private const val APP_VERSION_CODE = 2
    /**
     * Блок времени последней отправки записей состояния GPS на сервер.
     */
    const val GPS_STATE_LAST_SEND_BLOCK = 3
    /** Последнее состояние устройства. Один текст в формате json. */
    private const val LAST_DEVICE_STATE = 4
    /**
     * E-mail пользователя.
     */
    const val USER_FEEDBACK_EMAIL = 5
    /**
     * Время последней отправки журнала изменений времени.
     */
    const val TIME_CHANGE_LOG_LAST_SEND = 6
    /**
     * Время последнего вызова vacuum.
     */
    const val TIME_VACUUM_LAST_CALL = 7
    /**
     * Статистика vacuum.
     */
    const val VACUUM_STATISTICS = 8
    /**
     * Время последней очистки БД от старых данных.
     */
    const val TIME_CLEAR_OLD_DATA = 9
    /**
     * Время перезагрузки системы.
     */
    const val TIME_OF_SYSTEM_REBOOT = 10
    /**
     * Дата последнего обновления списка аномалий.
     */
    const val ANOMALIES_LAST_UPDATE_TIME = 11
    /**
     * Версия Vzones.
     */
    const val VZONES_VERSION = 12
    /**
     * Список времени запусков приложения.
     */
    const val APP_START_TIME_LIST = 13

    // ****************************************** //

    /**
     * Пишет значение в таблицу SysValues.
     */
    fun dbWrite(id: Int, value: String) {
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("INSERT OR REPLACE INTO SysValues (id, strValue) VALUES (?, ?)",
                    arrayOf (id, value))
        }
    }


    /**
     * Считывает значение из таблицы SysValues.
     * Возвращает defValue, если нет переменной
     */
    fun dbRead(id: Int, defValue: String): String {
        // The query's first column is read from the matched row, and useSelectDef returns defValue
        // when no row matches.
        return RDatabase.getInstance(MainApplication.context).useSelectDef(
            defValue,
            "SELECT strValue FROM SysValues WHERE id=" + id,
            null) {
            it.getString(0)
        }
    }


    /**
     * Удаляет строку из таблицы SysValues.
     */
    fun dbDelete(id: Int) {
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("DELETE FROM SysValues WHERE id = $id")
        }
    }


    fun dbGetVersionCode(): Int {
        val res = dbRead(APP_VERSION_CODE, "")
        // The isDigitsOnly check keeps non-numeric text away from toInt: "42" gives 42, while ""
        // or "4a" gives 0.
        return if (res.isNotBlank() && TextUtils.isDigitsOnly(res)) res.toInt() else 0
    }

    fun dbWriteInt(id: Int, value: Int) {
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("INSERT OR REPLACE INTO SysValues (id, strValue) VALUES (?, ?)",
                    arrayOf (id, value.toString()))
        }
    }


    fun dbWriteLong(id: Int, value: Long) {
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("INSERT OR REPLACE INTO SysValues (id, strValue) VALUES (?, ?)",
                    arrayOf (id, value.toString()))
        }
    }


    /**
     * The stored text is the raw time, then ", " and RTime.getDtz(time), plus ", comment" when a
     * comment is given, e.g. time 1000 and comment "boot" give "1000, <formatted time>, boot".
     */
    fun dbWriteDateTime(id: Int, time: Long, comment: String? = null) {
        RDatabase.getInstance(MainApplication.context).transaction {
            execSQL("INSERT OR REPLACE INTO SysValues (id, strValue) VALUES (?, ?)",
                if (comment == null)
                    arrayOf (id, time.toString() + ", " + RTime.getDtz(time))
                else
                    arrayOf (id, time.toString() + ", " + RTime.getDtz(time) + ", " + comment))
        }
    }


    /** Возвращает время без дополнительного текста и без комментария. */
    fun dbReadDateTime(id: Int): Long {
        val s = dbRead(id, "")
        // Only the text before the first comma is parsed; a value with no comma, including the
        // empty text returned for a missing row, gives 0.
        val c = s.indexOf(",")
        return if (c == -1) 0L
              else s.substring(0, c).toLongSafe()
    }


    /** Если после времени есть комментарий, тоже его и выдает. */
    fun dbReadDateTimeAndComment(id: Int): Pair<Long, String?> {
        val s = dbRead(id, "")
        val p = s.indexOf(",")
        if (p == -1) return Pair(0L, null)
        val elapsedTime = s.substring(0, p).toLongSafe()

        // The comment starts after the second comma and runs to the end, so any commas inside the
        // comment are kept; with only one comma the comment is null.
        val pp = s.indexOf(",", p + 1)
        val comment = if (pp == -1) null else s.substring(pp + 1).trim()
        return Pair(elapsedTime, comment)
    }

    /** Если после времени есть комментарий, тоже его и подставляет. */
    fun dbReadDateTimeAndCommentStr(id: Int): String {
        val pair = dbReadDateTimeAndComment(id)
        // The time is formatted with RTime.flexDtOrDef, and a comment, if present, is appended in
        // parentheses.
        return with(RTime) { pair.first.flexDtOrDef() } + if (pair.second != null) " (" + pair.second + ")" else ""
    }


    fun dbReadLong(id: Int, defValue: Long = 0): Long {
        // Surrounding spaces are trimmed, and a missing row's empty text is passed to toLongSafe
        // together with defValue.
        return dbRead(id, "").trim().toLongSafe(defValue)
    }


    fun dbIsExists(id: Int): Boolean {
        // The lambda runs only when a row matches, so the result is true for an existing id and
        // the default false otherwise.
        return RDatabase.getInstance(MainApplication.context).useSelectDef(
            false,
            "SELECT id FROM SysValues WHERE id=" + id,
            null) {
            true
        }
    }

    /**
     *Новый ли сервер загружен. Если версия >= 2.12, то да.
     */
    fun isNewServer(): Boolean {
        // The >= works through the compareTo operator of Version, which compares only major, minor
        // and build.
        return getServerVersion() >= Version("2.12.0")
    }

    fun getServerVersion(): Version {
        return Version(dbRead(SERVER_VERSION, ""))
    }

    data class Version(
        var major: Int = 0,
        var minor: Int = 0,
        var build: Int = 0,
        var commit: String = ""
    ) {
        /**
         * Parsing needs exactly three dot-separated parts, otherwise every field stays at its
         * default: "2.12.0+abc" gives 2, 12, 0 and commit "abc", while "2.12" gives an empty
         * version. A non-numeric part becomes 0.
         */
        constructor(value: String) : this()
        {
            val v = value.split(".")
            if(v.size == 3) {
                major = v[0].toIntOrNull() ?: 0
                minor = v[1].toIntOrNull() ?: 0
                val b = v[2].split("+")
                if(b.isNotEmpty())
                    build = b[0].toIntOrNull() ?: 0
                if(b.size > 1)
                    commit = b[1]
            }
        }

        /**
         * The commit is ignored; e.g. 2.11.9 against 2.12.0 has equal majors and 11 < 12, so the
         * result is -1.
         */
        private fun compareToVersion(other: Version): Int {
            return if(major == other.major && minor == other.minor && build == other.build)
                0
            else if(
                (major < other.major)
                || (major == other.major && minor < other.minor)
                || (major == other.major && minor == other.minor && build < other.build))
                -1
            else
                1
        }

        /**
         * Accepts a Version or a version string, which is parsed first; any other type throws
         * IllegalArgumentException.
         */
        operator fun compareTo(other: Any): Int {
            return when (other) {
                is Version -> compareToVersion(other)
                is String -> compareToVersion(Version(other))
                else -> throw IllegalArgumentException("Unknown class type for comparison! value=$other!")
            }
        }

        /**
         * The commit is not checked, so "0.0.0+x" counts as empty and toString gives "" for it.
         */
        fun isEmpty(): Boolean {
            return major == 0 && minor == 0 && build == 0
        }

        override fun toString(): String {
            return if(isEmpty()) ""
                else if(commit.isBlank()) "$major.$minor.$build"
                else "$major.$minor.$build+$commit"
        }

    }

    /**
     * Serialized with Gson into the LAST_DEVICE_STATE row; the field names become the JSON keys
     * that getLastDeviceState reads back.
     */
    data class DeviceState(
        val time: Long,
        val timeStr: String,
        val gpsStateCode: Int,
        val gpsStateStr: String,
        val batteryLevel: Int,
        val batteryIsCharging: Boolean
    )

    /**
     * Takes one exact timestamp, stores it both raw and formatted, and records the current GPS
     * state's code and name along with the battery level and charging flag.
     */
    fun dbWriteDeviceState() {
        val gpsState = TrackingService.gpsState()
        val exactTime = RTime.getExact()
        dbWrite(
            LAST_DEVICE_STATE,
            Gson().toJson(
                DeviceState(
                    exactTime,
                    RTime.getDtz(exactTime),
                    gpsState.code,
                    gpsState.name,
                    MainApplication.batteryLevel(),
                    MainApplication.batteryIsCharging()
                )
            )
        )
    }

    fun getLastDeviceState(): DeviceState? {
        val sti = dbRead(LAST_DEVICE_STATE, "")
        // A blank or missing value gives null, and a value that fails JSON parsing is logged and
        // also gives null.
        return if (sti.isBlank())
            null
        else {
            try {
                Gson().fromJson(sti, DeviceState::class.java)
            } catch (e: Exception) {
                Logs.e("SysValues", "getLastDeviceState(): Error of json-parsing string: '$sti'. Exception: $e")
                null
            }
        }
    }


}
