/*
 * Builds the app's SQLite schema, migrates older databases to it and compacts the database file.
 * initDB makes a fresh database in two steps: it creates six tables written out inline, then
 * passes every name in the tables list through createTable, which also seeds the version row. For
 * an existing database, clearOrUpgradeIfRequired calls upgradeDBIfRequired. That method reads the
 * stored version once and runs version-gated blocks of existence-checked create, rename and
 * add-column steps. It then rewrites the version row if the stored version was below
 * DB_VERSION_INTERNAL. The Vacuum object runs VACUUM on the shared RDatabase instance, logs the
 * size and time, and stores the outcome through SysValues.
 */
package com.renvabex.tochki.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.google.gson.Gson
import com.renvabex.tochki.app.AppVersions
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.separateThousands
import com.renvabex.tochki.util.log.Logs

object RDataBaseHelper {
    /**
     * Schema number that createTable seeds into a new version table. The last step of
     * upgradeDBIfRequired writes it again, but only when the stored value is strictly below it.
     */
    private const val DB_VERSION_INTERNAL = 49
    /**
     * Text stored beside the version number. After an upgrade the old version is appended to it in
     * parentheses.
     */
    private const val DB_VERSION_INTERNAL_COMMENT = "Version of 2022-02-15"

    /**
     * Holds the single row that version() reads. It is the first name in tables, so a fresh build
     * creates and seeds it before any other listed table.
     */
    const val TABLE_VERSION_INFO = "db_version_info"
    const val TABLE_SYS_VALUES = "SysValues"

    /**
     * Each TABLE_ constant serves as both the SQL table name and the key that createTable matches
     * on. A name with no branch in createTable falls to else and no table is created, so a new
     * constant needs a branch there as well as an entry in tables.
     */
    const val TABLE_USERS = "Users"
    const val TABLE_PUSH_NOTIFICATIONS = "PushNotifications"

    const val TABLE_PUSH_QUEUE = "PushQueue"
    const val TABLE_PROVIDERS = "Providers"
    const val TABLE_VENDORS = "Vendors"
    const val TABLE_TRACK_DEBUG = "TrackDebug"
    const val TABLE_TRACK_SMOOTHED = "TrackSmoothed"
    const val TABLE_TRACK_OPTIMIZE_REPORT = "TrackOptimizeReport"
    const val TABLE_TRACK_SEND_REPORT = "TrackSendReport"
    const val TABLE_VENDORS_PHOTOS = "VendorsPhotos"
    const val TABLE_EVENTS_PHOTOS = "EventsPhotos"
    const val TABLE_PHOTOS_SENDING_STATUS = "PhotosSendingStatus"
    const val TABLE_EN_VENDORS_CATEGORIES = "VendorsCategories"
    const val TABLE_EN_VENDORS_FORMATS = "VendorsFormats"
    const val TABLE_EN_VENDORS_STATES = "VendorsStates"
    const val TABLE_VERSIONS_JOURNAL = "VersionsJournal"
    const val TABLE_TIME_CHANGE_LOG = "TimeChangeLog"
    const val TABLE_ROUTES = "Routes"
    const val TABLE_APP_WORK_HISTORY = "AppWorkHistory"
    const val TABLE_TASKS_OF_VISIT_PLAN = "TasksOfVisitPlan"

    const val TABLE_TASK_TYPES = "TaskTypes"
    const val TABLE_EVENT_TYPES = "EventTypes"
    const val TABLE_GEO_ANOMALIES = "GeoAnomalies"
    const val TABLE_GEO_VANDAL_ZONES = "GeoVandalZones"
    const val TABLE_GPS_STATE_HISTORY = "GPSStateHistory"
    const val TABLE_VISIT_PLAN = "VisitPlan"
    const val TABLE_TASKS = "Tasks"
    const val TABLE_EVENTS = "Events"

    const val TABLE_TRACK_PLANNED = "TrackPlanned"
    const val TABLE_VENDORS_DISTANCE = "VendorsDistance"

    const val TABLE_PHOTOS_SENDING_QUEUE = "PhotosSendingQueue"
    const val TABLE_NET_STATISTICS = "NetStatistics"

    /**
     * This table is in tables, and upgradeDBIfRequired also creates it separately for databases
     * stored at version 46 or lower.
     */
    const val TABLE_TRACK_FROM_SERVER = "TrackFromServer"

    /**
     * Exists tables
     */
    private val tables: Array<String>
        get() = arrayOf(
            TABLE_VERSION_INFO,
            TABLE_SYS_VALUES,
            TABLE_USERS,
            TABLE_PUSH_NOTIFICATIONS,
            TABLE_PUSH_QUEUE,
            TABLE_PROVIDERS,
            TABLE_VENDORS,
            TABLE_TRACK_DEBUG,
            TABLE_TRACK_SMOOTHED,
            TABLE_TRACK_OPTIMIZE_REPORT,
            TABLE_TRACK_SEND_REPORT,
            TABLE_VENDORS_PHOTOS,
            TABLE_EVENTS_PHOTOS,
            TABLE_PHOTOS_SENDING_STATUS,
            TABLE_EN_VENDORS_CATEGORIES,
            TABLE_EN_VENDORS_FORMATS,
            TABLE_EN_VENDORS_STATES,
            TABLE_VERSIONS_JOURNAL,
            TABLE_TIME_CHANGE_LOG,
            TABLE_ROUTES,
            TABLE_TASK_TYPES,
            TABLE_EVENT_TYPES,
            TABLE_GEO_ANOMALIES,
            TABLE_GEO_VANDAL_ZONES,
            TABLE_GPS_STATE_HISTORY,
            TABLE_VISIT_PLAN,
            TABLE_TASKS,
            TABLE_TASKS_OF_VISIT_PLAN,
            TABLE_TRACK_PLANNED,
            TABLE_VENDORS_DISTANCE,
            TABLE_APP_WORK_HISTORY,
            TABLE_PHOTOS_SENDING_QUEUE,
            TABLE_NET_STATISTICS,
            TABLE_EVENTS,
            TABLE_TRACK_FROM_SERVER
        )

    /**
     * Returns 0 when the version table does not exist yet. Otherwise it runs a LIMIT 1 query
     * through useSelectDef, passing 0 alongside it, and the lambda reads column 0 as an Int. For
     * example, a stored row of 47 yields 47, while a database with no version table yields 0,
     * which passes every <= gate in upgradeDBIfRequired.
     */
    fun version(db: RDatabase): Int {
        var ver = 0
        // The existence check comes first because selecting from a missing table makes SQLite fail
        // with a no-such-table error rather than return no rows.
        if (db.isTableExists(TABLE_VERSION_INFO)) {
            // LIMIT 1 returns an unambiguous value only while the table holds exactly one row. The
            // version rewrite in upgradeDBIfRequired keeps it that way by deleting before it
            // inserts.
            val sql = "SELECT version FROM $TABLE_VERSION_INFO LIMIT 1"
            ver = db.useSelectDef(0, sql) {
                it.getInt(0)
            }
        }
        return ver
    }

    /**
     * Entry point for an existing database. The schema upgrade runs first, then the version
     * journal entry, then the Tasks fix-up, so the last two steps work against a schema in which
     * every table from the tables list exists.
     */
    fun clearOrUpgradeIfRequired(
        db: RDatabase,
        @Suppress("UNUSED_PARAMETER") context: Context
    ): Boolean {
        version(db)
        upgradeDBIfRequired(db)
        // This call comes after the upgrade, so any table that the upgrade had to create already
        // exists when it runs.
        AppVersions.saveVersionInJournal()

        // This uses the instance obtained through MainApplication.context, not the db parameter.
        // It runs only after the upgrade has ensured that the Tasks table and its added columns
        // are present.
        RDatabase.getInstance(MainApplication.context).fixTableTasksDone()

        return false
    }

    /**
     * Steps are grouped into cumulative blocks gated by the version read at the start: 49 or
     * lower, 46 or lower, 45 or lower, then a version rewrite for anything below
     * DB_VERSION_INTERNAL. A database at 45 runs all three blocks, while one at 47 runs only the
     * first. Every step checks for its table, column or index before acting. That is what lets the
     * first block run again on a database already at 49.
     */
    private fun upgradeDBIfRequired(db: RDatabase) {
        // Each CREATE runs in its own transaction. For the version table, the CREATE TABLE and its
        // seed INSERT therefore land together or not at all.
        fun createTableIfMissing(database: RDatabase, tableName: String) {
            if (!database.isTableExists(tableName)) {
                database.transaction { createTable(this, tableName) }
            }
        }

        // Example: a database without the version table reads 0 here. The loop below then creates
        // that table with version 49 already in it, but oldVersion stays 0, so the final step
        // still runs and records the upgrade as coming from 0.
        val oldVersion = version(db)  // important - old version must not changed on intermediate stages of upgrade

        // With DB_VERSION_INTERNAL at 49, this block runs on every database whose stored version
        // is 49 or below, including current ones. Anything added here must therefore be safe to
        // repeat on every run.
        if (oldVersion <= 49) {
            // Missing tables are created with the same createTable definitions a fresh install
            // uses, so a table created here already carries all its current columns.
            for (tableName in tables) {
                createTableIfMissing(db, tableName)
            }

            //Rename table Trips to Routes
            if (db.isTableExists("Trips")) {
                if (db.isTableExists(TABLE_ROUTES)) {  // already renamed - drop
                    // Rows still in Trips are discarded, not merged into Routes.
                    db.dropTable("Trips")
                } else {
                    db.renameTable("Trips", TABLE_ROUTES)
                }
            }

            //Rename column tripId to routeId in Tasks
            if (!db.isColumnExists(TABLE_TASKS, "routeId")) {
                if (db.isColumnExists(TABLE_TASKS, "tripId")) {
                    if (!db.renameColumn(TABLE_TASKS, "tripId", "routeId")) {
                        db.addColumnsIfMissing(TABLE_TASKS, "routeId BLOB")
                    }
                } else {
                    db.addColumnsIfMissing(TABLE_TASKS, "routeId BLOB")
                }
            }

            // Each argument uses the "name TYPE" form of the CREATE statements. The types need to
            // match createTable's definitions so that upgraded and fresh databases end up with the
            // same column types.
            db.addColumnsIfMissing(
                TABLE_PROVIDERS,
                "options TEXT",
                "tariff TEXT",
                "permissions TEXT"
            )

            // For databases created before this column existed. A fresh TrackOptimizeReport
            // already has it from createTable.
            db.addColumnsIfMissing(
                TABLE_TRACK_OPTIMIZE_REPORT,

                // time of last full optimisation
                "lastFullOptimized INTEGER"
            )

            // These columns bring older Routes tables up to createTable's definition, which
            // already includes timeStr and archive.
            db.addColumnsIfMissing(
                TABLE_ROUTES,
                "timeStr TEXT",
                "archive INTEGER"
            )

            // A Vendors table from an older schema gets these columns appended. Its primary key
            // stays whatever that table declared, because SQLite cannot add a column to an
            // existing primary key.
            db.addColumnsIfMissing(
                TABLE_VENDORS,

                // error message
                "msgError TEXT",

                "timeSaveDebug TEXT",  // local saving vendor time on this device

                "areaRadius REAL"
            )

            // localId is added as a BLOB, matching the UUID columns of createTable's VendorsPhotos
            // definition.
            db.addColumnsIfMissing(
                TABLE_VENDORS_PHOTOS,
                "syncError INTEGER",
                "msgError TEXT",
                "localId BLOB"
            )

            db.addColumnsIfMissing(
                TABLE_EVENTS_PHOTOS,
                "syncError INTEGER",
                "msgError TEXT"
            )

            db.addColumnsIfMissing(
                TABLE_PROVIDERS,
                "tariff TEXT",
                "permissions TEXT"
            )

            // These are the distributor and catalogue link columns. In a fresh Vendors table,
            // distributorCode is also part of the primary key; here it is only appended.
            db.addColumnsIfMissing(
                TABLE_VENDORS,
                "distributorCode INTEGER",
                "enCategory BLOB",
                "enFormat BLOB",
                "enState BLOB",
                "imageDefault BLOB"
            )

            // These integer state codes sit beside the text state column that GPSStateHistory
            // already has.
            db.addColumnsIfMissing(
                TABLE_GPS_STATE_HISTORY,  // GPSStateHistory
                "stateCode INTEGER",
                "oldStateCode INTEGER"
            )

            db.addColumnsIfMissing(
                TABLE_TASKS,
                "typeId BLOB", "vpTaskId BLOB", "vpTaskTime INTEGER" // UUID - link to task from Visit plan // date and time of task from Visit plan
            )

            // Gives events the same typeId link to a type UUID that Tasks receives above.
            db.addColumnsIfMissing(
                TABLE_EVENTS,
                "typeId BLOB"
            )
            db.addColumnsIfMissing(
                TABLE_TASK_TYPES,
                "template TEXT"
            )

            // Brings older Users tables level with createTable, which already defines email.
            db.addColumnsIfMissing(
                TABLE_USERS,
                "email TEXT"
            )

            // offsetTZ is stored in seconds, so a zone of UTC+3 stores 10800 and UTC-5 stores
            // -18000.
            db.addColumnsIfMissing(
                TABLE_TIME_CHANGE_LOG,
                "delta INTEGER",
                "offsetTZ INTEGER", // time zone offset in seconds
                "flags INTEGER"
            )

            // These columns complete older VisitPlan tables to match createTable. There, since and
            // till bound the plan's dates and archive set to 1 marks a deleted plan.
            db.addColumnsIfMissing(
                TABLE_VISIT_PLAN,
                "name TEXT",
                "comments TEXT",
                "days INTEGER",
                "since INTEGER",
                "till INTEGER",
                "periodStr TEXT",
                "changed INTEGER",
                "archive INTEGER"
            )

            // The name GeoAnomalies_lat matches the ${table}_lat name that createTable builds on a
            // fresh database, so both paths end up with the same index.
            db.createIndexIfMissing(
                TABLE_GEO_ANOMALIES, "GeoAnomalies_lat", "lat"
            )
        }

        // Runs for stored versions 0 through 46.
        if (oldVersion <= 46) {
            createTableIfMissing(db, TABLE_TRACK_FROM_SERVER)
        }

        // Runs for stored versions 0 through 45, after both blocks above. The table creations here
        // go through the same existence check.
        if (oldVersion <= 45) {
            createTableIfMissing(db, TABLE_PUSH_QUEUE)
            createTableIfMissing(db, TABLE_GPS_STATE_HISTORY)
            createTableIfMissing(db, TABLE_TASKS)
            createTableIfMissing(db, TABLE_EVENTS)

            // These are sync and contact columns for vendors. The same names appear in
            // createTable's Vendors definition, so fresh and upgraded tables converge.
            db.addColumnsIfMissing(
                TABLE_VENDORS,
                "phone TEXT",
                "comments TEXT",
                "lead INTEGER",
                "contacts TEXT",
                "archive INTEGER",
                "changed INTEGER",
                "syncError INTEGER"
            )

            // These give Tasks the changed, source and syncError flags that createTable's
            // definition already carries.
            db.addColumnsIfMissing(
                TABLE_TASKS,
                "changed INTEGER",
                "source INTEGER",
                "syncError INTEGER"
            )

            db.addColumnsIfMissing(
                TABLE_EVENTS,
                "archive INTEGER",
                "changed INTEGER"
            )

            // Track is not in the tables list. On a fresh database, initDB creates it together
            // with an index of this same name, Track_time.
            db.createIndexIfMissing("Track", "Track_time", "time")
            db.createIndexIfMissing(TABLE_TASKS, "Tasks_time", "time")
        }

        // The comparison is strictly below. A database already at 49 keeps its row untouched,
        // while 0 through 48 have it replaced.
        if (oldVersion < DB_VERSION_INTERNAL) {
            db.transaction {
                // DELETE and INSERT share one transaction, so the table is never left empty or
                // holding two rows. This keeps version()'s LIMIT 1 read unambiguous.
                execSQL("DELETE FROM $TABLE_VERSION_INFO")
                // The stored comment is DB_VERSION_INTERNAL_COMMENT followed by the old version in
                // parentheses. For oldVersion 45, the suffix reads "(upgrade from 45)".
                val sql = "INSERT INTO $TABLE_VERSION_INFO (version, comment) \n" +
                        "                        VALUES ($DB_VERSION_INTERNAL, '$DB_VERSION_INTERNAL_COMMENT (upgrade from $oldVersion)')"
                execSQL(sql)
            }
        }
    }

    /**
     * Builds a fresh schema on a raw SQLiteDatabase. First come six tables that are not in tables
     * and have no branch in createTable, then every listed table. Because createTable seeds the
     * version row with DB_VERSION_INTERNAL, a database made here reads 49 from version(). A later
     * upgradeDBIfRequired therefore skips the rewrite and finds nothing missing in its first
     * block.
     */
    fun initDB(db: SQLiteDatabase) {
        with(db) {
            // Keyed by time, the start of a day. Each day can hold one row, so storing the same
            // day again needs an update or replace rather than a plain insert.
            execSQL("CREATE TABLE TrackLength (\n" +
                    "            time      INTEGER, -- start of day, UNIX time with millis\n" +
                    "            length    INTEGER,\n" +
                    "            PRIMARY KEY (time)\n" +
                    "        )")

            // id is the primary key, so each invitation id appears at most once. The accepted
            // column carries the status codes listed in its SQL comment.
            execSQL("CREATE TABLE UserInvitations (\n" +
                    "            id         INTEGER,\n" +
                    "            type       INTEGER,\n" +
                    "            created    TEXT,\n" +
                    "            accepted   INTEGER, -- 0 - new, 1 - accepted, 2 - canceled\n" +
                    "            json       TEXT,\n" +
                    "            PRIMARY KEY (id)\n" +
                    "        )")

            // avatar of user
            execSQL("CREATE TABLE Avatars (\n" +
                    "            uid     INTEGER,\n" +
                    "            aid     BLOB,\n" +
                    "            type    INTEGER,\n" +
                    "            avatar  BLOB,\n" +
                    "            PRIMARY KEY (uid, aid, type)\n" +
                    "        )")

            // Track rows are keyed by a UUID, not by time, so two fixes with the same timestamp
            // can both be stored. The Track_time index created next serves lookups by time.
            execSQL("CREATE TABLE Track (\n" +
                    "            id      BLOB,  -- UUID\n" +
                    "            acc     REAL,\n" +
                    "            gps     INTEGER,\n" +
                    "            lat     REAL,\n" +
                    "            lon     REAL,\n" +
                    "            spd     REAL,\n" +
                    "            src     INTEGER,\n" +
                    "            time    INTEGER,\n" +
                    "            PRIMARY KEY (id)\n" +
                    "        )")
            execSQL("CREATE INDEX Track_time ON Track (time)")

            // Holds one row per vendor UUID with an integer result.
            execSQL("CREATE TABLE VendorGeoRequestQueue (\n" +
                    "            id BLOB, -- UUID vendor ID   \n" +
                    "            result   INTEGER,\n" +
                    "            PRIMARY KEY (id)\n" +
                    "        )")

            // Has the same columns and UUID key as Track.
            execSQL("CREATE TABLE LastKnownTrackItem (\n" +
                    "            id      BLOB, -- UUID\n" +
                    "            acc     REAL,\n" +
                    "            gps     INTEGER,\n" +
                    "            lat     REAL,\n" +
                    "            lon     REAL,\n" +
                    "            spd     REAL,\n" +
                    "            src     INTEGER,\n" +
                    "            time    INTEGER,\n" +
                    "            PRIMARY KEY (id)\n" +
                    "        )")

            // createTable runs for every listed name, including the version table, which is where
            // a fresh database gets its version row.
            for (tableName in tables) {
                createTable(this, tableName)
            }
        }
    }

    /**
     * Maps a table name to its CREATE statement plus any index. Every branch issues a plain CREATE
     * TABLE, so calling it for a table that already exists makes SQLite fail. The upgrade path
     * guards against this with isTableExists. Names without a branch fall to else and nothing is
     * created.
     */
    private fun createTable(db: SQLiteDatabase, table: String) {
        when (table) {
            // Besides the table, this seeds exactly one row holding DB_VERSION_INTERNAL. That row
            // is what version() reads on the next start.
            TABLE_VERSION_INFO ->
                    with(db) {
                        execSQL(
                            "CREATE TABLE $table (\n" +
                                    "                    version   INTEGER,\n" +
                                    "                    comment   TEXT\n" +
                                    "                    )"
                        )

                        execSQL(
                            "INSERT INTO $table (version, comment) \n" +
                                    "                    VALUES ($DB_VERSION_INTERNAL, '$DB_VERSION_INTERNAL_COMMENT')"
                        )
                        return
                    }

            /*** Vendors catalog ***/
            TABLE_EN_VENDORS_CATEGORIES, TABLE_EN_VENDORS_FORMATS, TABLE_EN_VENDORS_STATES ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id      BLOB,\n" +
                                "                name    TEXT,\n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )

            // Keyed by code, so each version code is stored at most once, with its version text
            // and install time.
            TABLE_VERSIONS_JOURNAL ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                code    INTEGER,\n" +
                                "                version TEXT,\n" +
                                "                timeInstall TEXT,\n" +
                                "                PRIMARY KEY (code)\n" +
                                "                )"
                    )

            // table to debug track data
            TABLE_TRACK_DEBUG ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                    time    INTEGER,\n" +
                                "                    acc     REAL,\n" +
                                "                    gps     INTEGER,\n" +
                                "                    lat     REAL,\n" +
                                "                    lon     REAL,\n" +
                                "                    spd     REAL,\n" +
                                "                    src     INTEGER,\n" +
                                "                    timeStr TEXT,\n" +
                                "                    PRIMARY KEY (time)\n" +
                                "                )"
                    )

            // Keyed by time, so there is one report per timestamp. period1 and period2 are stored
            // beside periodStr as separate integers.
            TABLE_TRACK_SEND_REPORT -> // report about sending of track
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                time    INTEGER,\n" +
                                "                timeStr TEXT,\n" +
                                "                period1 INTEGER,\n" +
                                "                period2 INTEGER,\n" +
                                "                periodStr TEXT,\n" +
                                "                PRIMARY KEY (time)\n" +
                                "                )"
                    )

            // GeoAnomalies and GeoVandalZones both describe circles by centre lat/lon plus radius.
            // Only anomalies get a created column and the lat index.
            TABLE_GEO_ANOMALIES ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id      INTEGER,                  \n" +
                                "                lat     REAL,\n" +
                                "                lon     REAL,\n" +
                                "                radius  REAL,\n" +
                                "                name    TEXT,                \n" +
                                "                created INTEGER,\n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    ).also {
                        // The index is named GeoAnomalies_lat, the same name the upgrade path
                        // checks for.
                        db.execSQL("CREATE INDEX ${table}_lat ON ${table} (lat)")
                    }

            // Keyed by integer id, with the same circle columns as GeoAnomalies but no index.
            TABLE_GEO_VANDAL_ZONES ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id      INTEGER,                  \n" +
                                "                lat     REAL,\n" +
                                "                lon     REAL,\n" +
                                "                radius  REAL,\n" +
                                "                name    TEXT,                \n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )

            // A fresh table gets lastFullOptimized here directly; older databases receive it
            // through the upgrade path.
            TABLE_TRACK_OPTIMIZE_REPORT -> // report about optimisation of track
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                time    INTEGER,\n" +
                                "                timeStr TEXT,\n" +
                                "                rawPeriod1 INTEGER,\n" +
                                "                rawPeriod2 INTEGER,\n" +
                                "                rawPeriodStr TEXT,\n" +
                                "                optPeriod1 INTEGER,\n" +
                                "                optPeriod2 INTEGER,\n" +
                                "                optPeriodStr TEXT,\n" +
                                "                lastFullOptimized INTEGER, -- time of last full optimisation\n" +
                                "                PRIMARY KEY (time)\n" +
                                "                )"
                    )

            // Keyed by time, so there can be only one smoothed point per timestamp.
            TABLE_TRACK_SMOOTHED ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                time    INTEGER,\n" +
                                "                lat     REAL,\n" +
                                "                lon     REAL,\n" +
                                "                number  INTEGER,\n" +
                                "                duration  INTEGER,\n" +
                                "                timeStr TEXT,\n" +
                                "                PRIMARY KEY (time)\n" +
                                "                )"
                    )

            // Keyed by time alone, so two points with the same time value cannot both be stored.
            TABLE_TRACK_FROM_SERVER ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                time    INTEGER, -- start of day, UNIX time with millis\n" +
                                "                segment INTEGER, -- start of day, UNIX time with millis\n" +
                                "                lat     REAL,\n" +
                                "                lon     REAL,\n" +
                                "                PRIMARY KEY (time)\n" +
                                "                )"
                    )

            // Keyed by time, so there is one statistics row per timestamp.
            TABLE_NET_STATISTICS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                    time INTEGER,\n" +
                                "                    duration INTEGER,\n" +
                                "                    periodStr TEXT,\n" +
                                "                    total INTEGER,\n" +
                                "                    interval INTEGER,\n" +
                                "                    PRIMARY KEY (time)                    \n" +
                                "                )"
                    )

            // Keyed by local photo UUID, so a photo has at most one status row. The
            // elapsedRealtime value keeps counting through deep sleep and is unaffected by
            // wall-clock changes, unlike timeStr.
            TABLE_PHOTOS_SENDING_STATUS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id      BLOB, -- UUID local photo id                 \n" +
                                "                type    INTEGER, -- photo type\n" +
                                "                sysClockRealTime INTEGER, -- elapsedRealtime of sending timeout \n" +
                                "                timeStr TEXT, -- local time of starting sending\n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )

            // Keyed by photo UUID, so a photo is queued at most once. syncError and msgError
            // mirror the same pair on the photo tables.
            TABLE_PHOTOS_SENDING_QUEUE ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id      BLOB,    -- UUID local photo id \n" +
                                "                type    INTEGER, -- photo type\n" +
                                "                time    INTEGER, -- local time of starting sending  \n" +
                                "                timeStr TEXT, \n" +
                                "                syncError   INTEGER,\n" +
                                "                msgError    TEXT,\n" +
                                "                limitedTries INTEGER, -- for limited number of tries  \n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )

            // Keyed by integer id. tariff, permissions and options are text columns that the
            // upgrade path also adds to older Providers tables.
            TABLE_PROVIDERS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id         INTEGER,\n" +
                                "                name       TEXT,\n" +
                                "                phone      TEXT,\n" +
                                "                email      TEXT,\n" +
                                "                site       TEXT,\n" +
                                "                address    TEXT, \n" +
                                "                comments   TEXT,\n" +
                                "                schedule   TEXT, \n" +
                                "                aid        BLOB,\n" +
                                "                initialsText TEXT,\n" +
                                "                initialsBgColor INTEGER,\n" +
                                "                business   INTEGER,\n" +
                                "                currency   INTEGER, -- integer type! not string!\n" +
                                "                catalogSortMode INTEGER,\n" +
                                "                tariff   TEXT,\n" +
                                "                permissions TEXT,\n" +
                                "                options TEXT,\n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )

            // Keyed by integer id. The columns match Providers' aid, initialsText and
            // initialsBgColor set.
            TABLE_USERS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id         INTEGER,\n" +
                                "                name       TEXT,\n" +
                                "                type       INTEGER,\n" +
                                "                phone      TEXT,\n" +
                                "                email      TEXT,\n" +
                                "                aid        BLOB,\n" +
                                "                initialsText TEXT,\n" +
                                "                initialsBgColor INTEGER,\n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )

            // Keyed by id, with isViewed stored as an integer flag.
            TABLE_PUSH_NOTIFICATIONS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id      INTEGER,\n" +
                                "                time    INTEGER,\n" +
                                "                timeStr TEXT,\n" +
                                "                isViewed INTEGER,\n" +
                                "                message TEXT,\n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )

            // Has no primary key, so identical entries can be queued more than once. Rows differ
            // only by SQLite's implicit rowid.
            TABLE_PUSH_QUEUE ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                type    INTEGER,    \n" +
                                "                message TEXT,\n" +
                                "                time    INTEGER\n" +
                                "                )"
                    )

            // The key is (id, distributorCode), so one vendor UUID can exist once per distributor
            // code. VendorsPhotos repeats both columns to point at a vendor row.
            TABLE_VENDORS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id      BLOB, -- UUID  \n" +
                                "                name    TEXT,\n" +
                                "                address TEXT,\n" +
                                "                lat     REAL,\n" +
                                "                lon     REAL,\n" +
                                "                areaRadius REAL,  \n" +
                                "                phone   TEXT,\n" +
                                "                comments TEXT,\n" +
                                "                lead    INTEGER,\n" +
                                "                contacts TEXT, -- Json\n" +
                                "                archive INTEGER, -- or deleted - not send to server\n" +
                                "                changed INTEGER,\n" +
                                "                syncError INTEGER,\n" +
                        // error message
                                "                msgError TEXT,\n" +
                                "                distributorCode INTEGER,\n" +
                                "                enCategory BLOB, -- UUID\n" +
                                "                enFormat BLOB, -- UUID\n" +
                                "                enState BLOB, -- UUID\n" +
                                "                imageDefault BLOB, -- UUID\n" +
                                "                timeSaveDebug TEXT, -- local saving vendor time on this device\n" +
                                "                PRIMARY KEY (id, distributorCode)\n" +
                                "                )"
                    )

            // The key is the vendor's two-column key plus photoId. localId is not part of it, so
            // two rows can share a localId.
            TABLE_VENDORS_PHOTOS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                vendorId    BLOB, -- UUID\n" +
                                "                distributorCode INTEGER,\n" +
                                "                photoId     BLOB, -- UUID\n" +
                                "                localId     BLOB, -- UUID\n" +
                                "                time        INTEGER,\n" +
                                "                timeStr     TEXT,\n" +
                                "                fileName    TEXT,\n" +
                                "                archive     INTEGER,\n" +
                                "                changed     INTEGER,\n" +
                                "                syncError   INTEGER,\n" +
                                "                msgError    TEXT,                \n" +
                                "                PRIMARY KEY (vendorId, distributorCode, photoId)\n" +
                                "                )"
                    )

            // photoId alone is the key. taskId links the photo to a task UUID.
            TABLE_EVENTS_PHOTOS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                photoId  BLOB PRIMARY KEY, -- UUID\n" +
                                "                taskId   BLOB, -- UUID\n" +
                                "                time     INTEGER, -- UNIX time with millis\n" +
                                "                timeStr  TEXT,\n" +
                                "                fileName TEXT,\n" +
                                "                comments TEXT,                \n" +
                                "                archive  INTEGER, -- deleted\n" +
                                "                changed  INTEGER,\n" +
                                "                syncError   INTEGER,\n" +
                        // error message
                                "                msgError    TEXT                \n" +
                                "                )"
                    )
            // With the key (routeId, time), each route holds one point per time, while different
            // routes may share times. The separate time index serves time-only lookups, which the
            // composite key cannot serve because it starts with routeId.
            TABLE_TRACK_PLANNED ->
                    // UUID of route data
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                    routeId BLOB, -- UUID\n" +
                                "                    time    INTEGER,\n" +
                                "                    lat     REAL,\n" +
                                "                    lon     REAL,\n" +
                                "                    timeStr TEXT,\n" +
                                "                    PRIMARY KEY (routeId, time)\n" +
                                "                )"
                    ).also {
                        db.execSQL("CREATE INDEX ${table}_time ON ${table} (time)")
                    }

            // Holds one distance per vendor. The index on distance lets vendors be ordered by
            // distance using the index.
            TABLE_VENDORS_DISTANCE ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                    vendorId BLOB, -- UUID\n" +
                                "                    distance INTEGER, -- meters\n" +
                                "                    PRIMARY KEY (vendorId)\n" +
                                "                )"
                    ).also {
                        db.execSQL("CREATE INDEX ${table}_distance ON ${table} (distance)")
                    }

            // Has no primary key, so several rows may share the same time.
            TABLE_APP_WORK_HISTORY ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                time    INTEGER,\n" +
                                "                timeStr TEXT,\n" +
                                "                state   TEXT,                \n" +
                                "                stateCode INTEGER,\n" +
                                "                duration INTEGER    \n" +
                                "                )"
                    )

            // Has the same shape as TaskTypes, except this table has resultType where TaskTypes
            // has colorName.
            TABLE_EVENT_TYPES ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id       BLOB, -- UUID                  \n" +
                                "                name     TEXT,\n" +
                                "                resultType INTEGER,\n" +
                                "                comments TEXT,\n" +
                                "                template TEXT,\n" +
                                "                archive INTEGER,\n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )

            // Keyed by type UUID. Tasks.typeId holds this id.
            TABLE_TASK_TYPES ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id       BLOB, -- UUID                  \n" +
                                "                name     TEXT,\n" +
                                "                comments TEXT,\n" +
                                "                template TEXT,\n" +
                                "                colorName TEXT,\n" +
                                "                archive INTEGER,\n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )


            // Keyed by plan UUID. TasksOfVisitPlan.planId holds this id to attach tasks to the
            // plan.
            TABLE_VISIT_PLAN ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                    id       BLOB, -- UUID                  \n" +
                                "                    name     TEXT, \n" +
                                "                    comments TEXT,\n" +
                                "                    days  INTEGER,\n" +
                        // date from
                                "                    since INTEGER,\n" +
                        // date till
                                "                    till  INTEGER,\n" +
                        // common name of period
                                "                    periodStr TEXT,\n" +
                                "                    changed INTEGER,\n" +
                        // if true (1) then visit plan is deleted
                                "                    archive INTEGER,\n" +
                                "                    PRIMARY KEY (id)\n" +
                                "                    )"
                    )

            // The planId index serves loading all tasks of one plan, which the id key alone
            // cannot. Example: a visit at 09:30 into the plan day stores a timeShift of
            // 34,200,000.
            TABLE_TASKS_OF_VISIT_PLAN ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                    id       BLOB, -- UUID                  \n" +
                                "                    planId   BLOB, -- UUID\n" +
                                "                    vendorId BLOB, -- UUID\n" +
                        // time shift in millis (count from begin of plan day)
                                "                    timeShift INTEGER, -- millis since plan start\n" +
                                "                    timeStr  TEXT,    \n" +
                        // user comments
                                "                    comments TEXT,\n" +
                                "                    PRIMARY KEY (id)\n" +
                                "                    )"
                    ).also {
                        db.execSQL("CREATE INDEX ${table}_planId ON ${table} (planId)")
                    }

            // id is an inline PRIMARY KEY. done has no default, so a row inserted without it holds
            // NULL.
            TABLE_TASKS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id        BLOB PRIMARY KEY, -- UUID\n" +
                                "                time     INTEGER, \n" +
                                "                routeId  BLOB, -- UUID\n" +
                                "                typeId   BLOB, -- UUID\n" +
                                "                duration INTEGER,\n" +
                                "                vendorId BLOB, -- UUID\n" +
                                "                name    TEXT,\n" +
                                "                done    INTEGER,\n" +
                                "                source  INTEGER,\n" +
                        // UUID - link to task from Visit plan
                                "                vpTaskId BLOB, -- UUID - link to task from Visit plan\n" +
                        // date and time of task from Visit plan
                                "                vpTaskTime INTEGER, -- date and time of task from Visit plan\n" +
                                "                archive INTEGER, -- deleted\n" +
                                "                changed INTEGER,\n" +
                                "                syncError INTEGER\n" +
                                "                )"
                    )


            // Keyed by event UUID and linked to a task through taskId. lat/lon record where the
            // event happened, and time is in milliseconds.
            TABLE_EVENTS ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id      BLOB PRIMARY KEY, -- UUID\n" +
                                "                taskId  BLOB, -- UUID\n" +
                                "                time    INTEGER, -- UNIX time with millis\n" +
                                "                duration INTEGER,\n" +
                                "                lat     REAL,\n" +
                                "                lon     REAL,\n" +
                                "                checkin     REAL,\n" +
                        // distance between vendor and place of event
                                "                distance    REAL, -- distance between vendor and place of event\n" +
                                "                objectId    BLOB, -- UUID\n" +
                                "                objectType  TEXT,\n" +
                                "                eventName   TEXT,\n" +
                                "                comments    TEXT,\n" +
                                "                typeId  BLOB, -- UUID\n" +
                                "                archive INTEGER, -- deleted\n" +
                                "                changed INTEGER -- ??? Is it need here? Can we use 'changed' in TABLE_TASKS? \n" +
                                "                )"
                    )

            // Has no primary key, so state changes with equal times are all kept.
            TABLE_GPS_STATE_HISTORY ->
                db.execSQL(
                    "CREATE TABLE $table (\n" +
                            "                time    INTEGER,\n" +
                            "                timeStr TEXT,    \n" +
                            "                state   TEXT,\n" +
                            "                stateCode INTEGER,\n" +
                            "                oldStateCode INTEGER\n" +
                            "                )"
                )
            // A string store with one value per integer id. Vacuum.make writes its results through
            // SysValues.
            TABLE_SYS_VALUES ->
                db.execSQL(
                    "CREATE TABLE $table (\n" +
                            "                    id          INTEGER,\n" +
                            "                    strValue    TEXT,\n" +
                            "                    PRIMARY KEY (id)\n" +
                            "                )"
                )
            // Has no primary key. Four of the time values also have a text twin ending in Str.
            TABLE_TIME_CHANGE_LOG ->
                db.execSQL(
                    "CREATE TABLE $table (\n" +
                            "                timeExact INTEGER,\n" +
                            "                timeServer INTEGER,\n" +
                            "                timeGPS INTEGER,\n" +
                            "                sysRealTime INTEGER,\n" +
                            "                timeLocal INTEGER,\n" +
                    // time zone offset in seconds
                            "                offsetTZ INTEGER, -- time zone offset in seconds\n" +
                            "                delta INTEGER,\n" +
                            "                timeExactStr TEXT,\n" +
                            "                timeServerStr TEXT,\n" +
                            "                timeGPSStr TEXT,\n" +
                            "                timeLocalStr TEXT,\n" +
                            "                actionName TEXT,\n" +
                            "                actionTZ TEXT,\n" +
                            "                flags INTEGER\n" +
                            "                )"
                )
            // Keyed by route UUID. Tasks.routeId holds this id.
            TABLE_ROUTES ->
                    db.execSQL(
                        "CREATE TABLE $table (\n" +
                                "                id      BLOB, -- UUID\n" +
                                "                time    INTEGER,\n" +
                                "                timeStr TEXT,\n" +
                                "                name    TEXT,\n" +
                                "                comments TEXT,\n" +
                                "                archive INTEGER,\n" +
                                "                PRIMARY KEY (id)\n" +
                                "                )"
                    )
            else -> Unit
        }
    }

    /**
     * Compacts the database file and records how much it shrank and how long that took.
     */
    object Vacuum {

        /**
         * Gson serialises this with its property names as JSON keys. Sizes use the units of
         * RDatabase.size, which the log divides by 1024 to print kb. duration is in milliseconds
         * from uptimeMillis.
         */
        data class VacuumDataStatistics(val prevSize: Long, val newSize: Long, val duration: Long)

        /**
         * Takes the size before and after VACUUM, logs both, then stores the time with the tag and
         * the statistics as JSON. Example: 10,485,760 before and 8,388,608 after logs 8,192 kb now
         * and 2,048 kb freed, with a 2,500 ms run shown as 2 sec.
         */
        fun make(tag: String) {
            val prevSizeDB = RDatabase.size
            Logs.i(
                "Vacuum",
                "starting, tag = $tag, size = ${(prevSizeDB / 1024).separateThousands} kb"
            )
            /**
             * uptimeMillis is monotonic, so a wall-clock change during VACUUM cannot distort the
             * measured duration.
             */
            val start = SystemClock.uptimeMillis()

            // VACUUM can only be executed if there is no transaction currently active
            RDatabase.getInstance(MainApplication.context).use {
                // VACUUM rewrites the whole database file. On a large file it can take seconds and
                // needs spare disk space for the copy.
                execSQL("VACUUM")
            }

            /**
             * duration is in milliseconds. The log divides it by 1000 with integer division, so
             * anything under 1,000 ms prints as 0 sec.
             */
            val duration = SystemClock.uptimeMillis() - start
            /**
             * This is the size before minus the size after. It is zero or negative if the file did
             * not shrink.
             */
            val freedSizeDB = prevSizeDB - RDatabase.size
            Logs.i(
                "Vacuum",
                "finished, size = ${(RDatabase.size / 1024).separateThousands} kb" +
                        " (free ${(freedSizeDB / 1024).separateThousands} kb)," +
                        " duration = ${duration / 1000} sec."
            )

            /**
             * Stores RTime.exact together with the tag through SysValues.dbWriteDateTime, only
             * after VACUUM has returned.
             */
            SysValues.dbWriteDateTime(
                7,
                RTime.exact,
                tag)

            /**
             * Written as a JSON string such as
             * {"prevSize":10485760,"newSize":8388608,"duration":2500}. newSize reads
             * RDatabase.size again rather than reusing the logged value.
             */
            SysValues.dbWrite(
                8,
                Gson().toJson(
                    VacuumDataStatistics(
                        prevSize = prevSizeDB,
                        newSize = RDatabase.size,
                        duration = duration
                    )
                )
            )
        }
    }
}
