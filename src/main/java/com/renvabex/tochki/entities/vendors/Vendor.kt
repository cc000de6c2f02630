/*
 * Models a vendor and keeps it in the local SQLite Vendors table. Readers return lists, single
 * rows and coordinates, and writers record in the changed bitmask what must be synced. Writes that
 * set a FL_ bit leave the row for sendVendorsToServer, which batches rows with changed > 0 and no
 * syncError and converts each one through toVendorRest. Distances from the user are cached in the
 * VendorsDistance table: updateDistances rebuilds it from a GPS fix, and
 * dbGetListOrderedByDistance and the task distance setter read it back. Checker snapshots
 * coordinates to a text file to spot vendors whose coordinates were zeroed, and two repair
 * routines reset rows stuck with sync errors.
 */
package com.renvabex.tochki.entities.vendors

import android.content.Context
import android.database.Cursor
import android.os.SystemClock
import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.routes.todoList.TasksAndEvents
import com.renvabex.tochki.entities.vendors.classifiers.ClassificationType
import com.renvabex.tochki.entities.vendors.classifiers.ClassificationValue
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.entities.vendors.vendorActivity.VendorActivity
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.containsLetters
import com.renvabex.tochki.util.findHouseNumberEnd
import com.renvabex.tochki.util.roundDistanceInMeters
import com.renvabex.tochki.util.toSQLSearch
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isSameOrEmptyOrNull
import com.renvabex.tochki.util.nextWordPosition
import com.renvabex.tochki.util.positionOfWord
import com.renvabex.tochki.util.removePhones
import com.renvabex.tochki.util.toBase64
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.distanceInMeters
import com.renvabex.tochki.util.log.Logs
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * One row of the Vendors table. dynDistance is the only mutable field; dbGetListOrderedByDistance
 * fills it from the distance cache, and NO_DISTANCE means unknown. Zero coordinates and a zero
 * radius mean not set, as toVendorRest and dbGetAreaRadius treat them. The en* fields are
 * classifier value ids and are null when unset or not loaded by the reader used.
 */
data class Vendor(
        val id: UUID,
        val name: String,
        val address: String,
        val lat: Double,
        val lon: Double,
        val areaRadius: Double,
        val phone: String?,
        val comments: String?,
        val lead: Int,
        val contacts: String?,
        val archive: Boolean,
        val distributorCode: Long,
        val imageDefaultId: UUID? = null,
        val enCategory: UUID?,
        val enFormat: UUID?,
        val enState: UUID?,
        var dynDistance: Long = 0
)  {

    data class Contact (
            val id: String,
            val name: String?,
            val phone: String?,
            val position: String?,
            val email: String?
    ) {}

    /**
     * Holds the fields edited as main info. The isFilled checks only test for non-empty strings,
     * so a name made of spaces counts as filled.
     */
    data class MainInfo (
            val name: String,
            val address: String,
            val phone: String?,
            val comments: String?,
            val enCategory: UUID?,
            val enFormat: UUID?,
            val enState: UUID?
    ) {
        fun isFilledName(): Boolean = name.isNotEmpty()
        fun isFilledAddress(): Boolean = address.isNotEmpty()
        fun isFilledNameAndAddress(): Boolean = isFilledName() && isFilledAddress()

        /**
         * Returns FL_CHANGED_MAIN (2) when any field differs from the vendor, else 0, which is a
         * value suited to dbSave's changed argument. Strings are compared exactly, so a change of
         * letter case or spacing alone counts as a change. Phone goes through isSameOrEmptyOrNull
         * instead.
         */
        fun changedFlag(vendor: Vendor): Int {
            if (vendor.name == name
                    && vendor.address == address
                    && vendor.comments == comments
                    && vendor.phone.isSameOrEmptyOrNull(phone)
                    && vendor.enCategory == enCategory
                    && vendor.enFormat == enFormat
                    && vendor.enState == enState) {
                return 0
            }
            else {
                return FL_CHANGED_MAIN
            }
        }

        /**
         * Tries to find an address inside the name. It first looks for the earliest settlement
         * marker from a fixed list, tried in order. From there it looks for a street marker, or
         * else a comma, skips two words and extends to the end of the house number when one is
         * found. If that fails, the text inside parentheses is used. Returns null when nothing
         * matches or on any exception.
         */
        fun extractAddressFromName(): String? {
            try {
                // replace runs once over the string, so three spaces become two, not one.
                val str: String = name.replace("  "," ").trim().removePhones()
                var idxOfAddr: Int = str.positionOfWord("г.")
                if (idxOfAddr == -1)
                    idxOfAddr = str.positionOfWord("\u0441.")
                if (idxOfAddr == -1)
                    idxOfAddr = str.positionOfWord("c.")
                if (idxOfAddr == -1)
                    idxOfAddr = str.positionOfWord("\u0441\u0442.")
                if (idxOfAddr == -1)
                    idxOfAddr = str.positionOfWord("c\u0442.")
                if (idxOfAddr == -1)
                    idxOfAddr = str.positionOfWord("п.")
                if (idxOfAddr == -1)
                    idxOfAddr = str.positionOfWord("пос.")

                // Street markers are searched only from the settlement marker on, so a street
                // named earlier in the string is not used.
                if (idxOfAddr != -1) {
                    var idxEndOfAddr1: Int = str.positionOfWord("ул.", idxOfAddr)
                    if (idxEndOfAddr1 == -1)
                        idxEndOfAddr1 = str.positionOfWord("улица", idxOfAddr)
                    if (idxEndOfAddr1 == -1)
                        idxEndOfAddr1 = str.positionOfWord("пр.", idxOfAddr)
                    if (idxEndOfAddr1 == -1)
                        idxEndOfAddr1 = str.positionOfWord("пер.", idxOfAddr)
                    if (idxEndOfAddr1 == -1)
                        idxEndOfAddr1 = str.positionOfWord("пл.", idxOfAddr)
                    if (idxEndOfAddr1 == -1)
                        idxEndOfAddr1 = str.indexOf(",", idxOfAddr)

                    if (idxEndOfAddr1 != -1) {
                        // nextWordPosition(idx, 2) moves two words on from the street marker or
                        // comma. Its result is the fallback end when no house number end is found.
                        // substring excludes its end index, hence the + 1.
                        val idxEndOfAddr = str.nextWordPosition(idxEndOfAddr1, 2)
                        if (idxEndOfAddr != -1) {
                            var idxEndOfAddr2 = str.findHouseNumberEnd(idxEndOfAddr)
                            return if (idxEndOfAddr2 != -1) {
                                str.substring(idxOfAddr, idxEndOfAddr2 + 1)
                            } else
                                str.substring(idxOfAddr, idxEndOfAddr + 1)
                        }
                    }
                }

                // check address in ()
                var idxOfAddr1: Int = str.indexOf('(')
                val idxEndOfAddr = str.indexOf(')')
                // The ')' is the first one in the whole string, so it must follow '(' and sit at
                // least 5 positions later. For example, '(abcd)' gives 'abcd', while '(abc)' falls
                // through to null.
                if (idxOfAddr1 != -1) {
                    if ((idxEndOfAddr > idxOfAddr1) && (idxEndOfAddr - idxOfAddr1 >= 5)) {
                        return str.substring(idxOfAddr1 + 1, idxEndOfAddr)
                    }
                }

                return null
            }
            catch (e: Exception) {
                Logs.e(LOG_TAG, "extractAddressFromName() Exception:\n${e.message}")
                return null
            }
        }
    }


    companion object {
        const val LOG_TAG: String = "Vendor"
        const val SORT_MODE_BY_NAME = "name"
        const val SORT_MODE_BY_DISTANCE = "distance"
        /**
         * A distance in meters that marks unknown; it is large enough to sort after real distances
         * in ORDER BY.
         */
        const val NO_DISTANCE: Long = 1000000000

        /**
         * Bits of the changed column. Any non-zero value makes sendVendorsToServer pick the row
         * up.
         */
        const val FL_IS_NEW = 1
        const val FL_CHANGED_MAIN = 2
        const val FL_CHANGED_CONTACTS = 4
        const val FL_CHANGED_LATLON = 8
        /**
         * 2 | 4 | 8 = 14. FL_CHANGED_NEW adds bit 1, giving 15.
         */
        const val FL_CHANGED_ALL = (FL_CHANGED_MAIN or FL_CHANGED_CONTACTS or FL_CHANGED_LATLON)
        const val FL_CHANGED_NEW = FL_CHANGED_ALL or FL_IS_NEW

        /**
         * Returns non-archived vendors sorted by name, then address, optionally filtered and
         * paged. A search text becomes LIKE patterns on name and address when toSQLSearch gives
         * non-null. page is 1-based, so page 3 with pageSize 20 yields LIMIT 40, 20 (skip 40, take
         * 20). Paging applies only when both values are given. Category, format and state stay
         * null and dynDistance stays 0; dbGet is the reader that fills the classifiers.
         */
        fun dbGetList(searchQuery: String? = null, page: Int? = null, pageSize: Int? = null): MutableList<Vendor> {
            val db = RDatabase.getInstance(MainApplication.context)
            var sSearch = ""
            if (searchQuery != null) {
                val text = searchQuery.toSQLSearch
                if (text != null) {
                    sSearch = "AND (name LIKE '%$text%' OR address LIKE '%$text%')"
                }
            }

            var sLimit = ""
            if ((page != null) && (pageSize != null)) {
                val startIdx: Int = (page - 1) * pageSize
                sLimit = "LIMIT $startIdx, ${pageSize}"
            }

            val sql = """SELECT id, name, address, lat, lon, phone, comments, lead, contacts, archive, distributorCode, areaRadius 
                FROM Vendors 
                WHERE archive <> 1 $sSearch 
                ORDER BY name, address 
                $sLimit
            """.trimMargin()

            // A missing id, or an id blob that is not 16 bytes long, becomes UUID(0, 0) instead of
            // failing the row. A NULL address becomes an empty string.
            return db.useList(sql) { c ->
                Vendor(
                        id = c.getBlob(0)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) } ?: UUID(0L, 0L),
                        name = c.getString(1),
                        address = c.getString(2) ?: "",
                        lat = c.getDouble(3),
                        lon = c.getDouble(4),
                        areaRadius = c.getDouble(11),
                        phone = c.getString(5),
                        comments = c.getString(6),
                        lead = c.getInt(7),
                        contacts = c.getString(8),
                        archive = c.getInt(9) == 1,
                        distributorCode = c.getLong(10),
                        enCategory = null,
                        enFormat = null,
                        enState = null
                )
            }.toMutableList()
        }

        /**
         * Uses the same filter and paging as dbGetList but orders by the cached distance. The LEFT
         * JOIN keeps vendors without a VendorsDistance row, and IFNULL gives them NO_DISTANCE, so
         * they sort after every measured vendor. Ties are then ordered by name and address, and
         * the distance column goes into dynDistance.
         */
        fun dbGetListOrderedByDistance(searchQuery: String? = null, page: Int? = null, pageSize: Int? = null): MutableList<Vendor> {
            val db = RDatabase.getInstance(MainApplication.context)

            var sSearch = ""
            if (searchQuery != null) {
                val text = searchQuery.toSQLSearch
                if (text != null) {
                    sSearch = "AND (name LIKE '%$text%' OR address LIKE '%$text%')"
                }
            }

            var sLimit = ""
            if ((page != null) && (pageSize != null)) {
                val startIdx: Int = (page - 1) * pageSize
                sLimit = "LIMIT $startIdx, ${pageSize}"
            }

            val sql = """SELECT t1.id, t1.name, t1.address, t1.lat, t1.lon, t1.phone, t1.comments, t1.lead, t1.contacts, t1.archive, t1.distributorCode, t1.areaRadius, IFNULL(t2.distance, $NO_DISTANCE) as distance
                FROM Vendors as t1 LEFT JOIN VendorsDistance as t2 ON t1.id = t2.vendorId
                WHERE t1.archive <> 1 $sSearch
                ORDER BY distance, t1.name, t1.address
                $sLimit
                """.trimMargin()

            return db.useList(sql) { c ->
                Vendor(
                        id = c.getBlob(0)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) } ?: UUID(0L, 0L),
                        name = c.getString(1),
                        address = c.getString(2) ?: "",
                        lat = c.getDouble(3),
                        lon = c.getDouble(4),
                        areaRadius = c.getDouble(11),
                        phone = c.getString(5),
                        comments = c.getString(6),
                        lead = c.getInt(7),
                        contacts = c.getString(8),
                        archive = c.getInt(9) == 1,
                        distributorCode = c.getLong(10),
                        enCategory = null,
                        enFormat = null,
                        enState = null,
                        dynDistance = c.getLong(12)
                )
            }.toMutableList()
        }

        /**
         * Reads one vendor by id, including category, format and state, or returns null when no
         * row matches. imageDefault is not selected, so imageDefaultId stays null. Classifier
         * blobs that are not 16 bytes long become null.
         */
        fun dbGet(id: UUID): Vendor? {
            return RDatabase.getInstance(MainApplication.context).useSelect("SELECT id, name, address, lat, lon, phone, comments, lead, contacts, archive, distributorCode, enCategory, enFormat, enState, areaRadius FROM Vendors WHERE id = " + id.toSQLiteString()) { c ->
                Vendor(
                        id = c.getBlob(0)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) } ?: UUID(0L, 0L),
                        name = c.getString(1),
                        address = c.getString(2) ?: "",
                        lat = c.getDouble(3),
                        lon = c.getDouble(4),
                        areaRadius = c.getDouble(14),
                        phone = c.getString(5),
                        comments = c.getString(6),
                        lead = c.getInt(7),
                        contacts = c.getString(8),
                        archive = c.getInt(9) == 1,
                        distributorCode = c.getLong(10),
                        enCategory = c.getBlob(11)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) },
                        enFormat = c.getBlob(12)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) },
                        enState = c.getBlob(13)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) }
                )
            }
        }

        /**
         * Returns the stored coordinates, or null when the row is missing. dbSave and dbSaveLatLon
         * use it to notice that coordinates are being cleared.
         */
        fun dbGetLatLon(id: UUID): LatLon? {
            return RDatabase.getInstance(MainApplication.context).useSelect("SELECT lat, lon FROM Vendors WHERE id = " + id.toSQLiteString()) {
                LatLon(it.getDouble(0), it.getDouble(1))
            }
        }

        /**
         * Falls back to the tariff default both when the row is missing and when the stored radius
         * is exactly 0.0. For example, a stored 0.0 yields Tariff.dbGetDefaultVendorRadiusOr50(),
         * while a stored 120.0 is returned as is.
         */
        fun dbGetAreaRadius(id: UUID): Double {
            val result: Double? = RDatabase.getInstance(MainApplication.context).useSelect("SELECT areaRadius FROM Vendors WHERE id = " + id.toSQLiteString()) {
                it.getDouble(0)
            }
            return result?.takeIf { it != 0.0 } ?: Tariff.dbGetDefaultVendorRadiusOr50()
        }

        /**
         * Writes only the coordinates and ORs FL_CHANGED_LATLON into the stored flags, so the next
         * sendVendorsToServer includes the row. Stored flags of 2 become 10, and a missing row
         * counts as 0. A warning is logged when a non-zero latitude is about to become 0.0. No row
         * changes if the id is not present.
         */
        fun dbSaveLatLon(id: UUID, latlon: LatLon, tag: String) {
            val latlonOld = dbGetLatLon(id)
            if ((latlonOld != null) && (latlonOld.lat != 0.0) && (latlon.lat == 0.0)) {
                Logs.nw(LOG_TAG, "dbSaveLatLon(tag = $tag, id = $id) - cleared coordinates!")
            }

            val changedOld: Int? = dbGetChanged(id)
            val changed: Int = (changedOld ?: 0) or Vendor.FL_CHANGED_LATLON

            val db = RDatabase.getInstance(MainApplication.context)
            db.transaction {
                execSQL("UPDATE Vendors SET lat = ?, lon = ?, changed = ?, timeSaveDebug = ? WHERE id = ?",
                    arrayOf<Any?>(latlon.lat, latlon.lon, changed, RTime.exact.dtz, id.toByteArray())
                )
            }
        }

        /**
         * The minimal projection used while rebuilding the distance cache.
         */
        internal data class VendorLatLon(
                val id: UUID,
                val lat: Double,
                val lon: Double
        )
        /**
         * Rebuilds the whole VendorsDistance cache for the given position. Only non-archived
         * vendors whose coordinates are both non-zero are measured. The table is emptied first, so
         * other vendors end up with no row and read as NO_DISTANCE later. Rows are written in
         * page-sized transactions, and handlerProgress gets a percentage after each one, ending
         * with 100. With no candidates the table is left untouched and 100 is reported at once.
         */
        internal fun updateDistances(userLatLon: LatLon, handlerProgress: (Int) -> Unit) {

            val db = RDatabase.getInstance(MainApplication.context)
            val sql = "SELECT id, lat, lon FROM Vendors WHERE archive <> 1 AND lat <> 0 AND lon <> 0"
            val vendorsList = db.useList(sql) { c ->
                VendorLatLon(
                        c.getBlob(0)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) } ?: UUID(0L, 0L),
                        c.getDouble(1),
                        c.getDouble(2)
                )
            }

            Logs.i(LOG_TAG, "updateDistances: start calculate, vendors list.size = ${vendorsList.size}")

            if (vendorsList.isEmpty()) {
                handlerProgress(100)
                return
            }

            Logs.i(LOG_TAG, "finished calculate distance")

            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL("DELETE FROM VendorsDistance")
            }

            // save to database
            val pageSize = (vendorsList.size / 100).coerceAtLeast(5)
            /**
             * pageSize is about one hundredth of the list, at least 5, and the remainder is added
             * before dividing. For example, 1003 vendors give pageSize 10 and pages (1003 + 3) /
             * 10 = 100, and the last page then runs from 990 to index 1002. With 1 or 2 vendors
             * pages is 0, since (2 + 2) / 5 = 0.
             */
            val pages = ((vendorsList.size + (vendorsList.size % pageSize)) / pageSize)
            Logs.i(LOG_TAG, "updateDistances: save in DB, pageSize: $pageSize, pages: $pages")

            /**
             * pages is 0 only for lists of fewer than 3 entries; the whole list is then saved as
             * one range.
             */
            if (pages == 0) {
                saveRange(vendorsList, userLatLon, vendorsList.indices)
                handlerProgress(100)
            }
            else {
                for (page in 1..pages) {
                    val indexStart = ((page - 1) * pageSize)
                    // The last page always ends at lastIndex, so entries beyond pages × pageSize
                    // are still saved.
                    val indexEnd = if (page == pages) vendorsList.lastIndex else (indexStart + pageSize - 1)
                    Log.i(LOG_TAG, "updateDistances: page: $page/$pages, range: $indexStart..$indexEnd")
                    saveRange(vendorsList, userLatLon, indexStart..indexEnd)
                    // Intermediate progress is capped at 99, so 100 is reported only after the
                    // last page. For example, 50 pages report 2, 4, … 98 and then 100.
                    handlerProgress(if (page == pages) 100 else ((100.0 * page) / pages).toInt().coerceAtMost(99))
                }
            }
        }

        /**
         * Measures and upserts each vendor in valuesRange inside one transaction, using one
         * compiled statement. Both parameters are rebound before every insert. INSERT OR REPLACE
         * overwrites a vendor id that is already present.
         */
        private fun saveRange(vendorsList: List<VendorLatLon>, userLatLon: LatLon, valuesRange: IntRange) {
            RDatabase.getInstance(MainApplication.context).transaction {
                val sql = "INSERT OR REPLACE INTO VendorsDistance (vendorId, distance) VALUES (?, ?)"
                val statement = compileStatement(sql)

                valuesRange.forEach {
                    val v = vendorsList[it]
                    // The distance is truncated to whole meters before roundDistanceInMeters is
                    // applied.
                    val distance = distanceInMeters(userLatLon.lat, userLatLon.lon, v.lat, v.lon).toLong().roundDistanceInMeters
                    statement.bindUUID(1, v.id)
                    statement.bindLong(2, distance)
                    statement.executeInsert()
                }
            }
        }

        /**
         * Uptime in ms at the last start of updateDistances(handler). The initial 0 makes
         * isNeedToCalculateDistances true once uptime exceeds 15 s.
         */
        private var sLastDistanceCalculationTime: Long = 0

        /**
         * True when more than 15000 ms of uptime have passed since the last start; it measures
         * from the start of a run, not its end. uptimeMillis does not advance during deep sleep.
         */
        fun isNeedToCalculateDistances(): Boolean = (SystemClock.uptimeMillis() - sLastDistanceCalculationTime) > 15000

        fun updateDistances(handler: (String, Int) -> Unit) {
            // The timestamp is set before the location is requested. isNeedToCalculateDistances
            // therefore reports false for 15 s, even if this run has not finished or never gets a
            // fix.
            sLastDistanceCalculationTime = SystemClock.uptimeMillis()
            // The handler gets "progress" with the percent done, or "no_user_latlon" without a fix.
            getUserLatLon(UpdateDistancesOnLocation(handler))
        }

        private fun getUserLatLon(handler: (LatLon?) -> Unit) {
            EventHandler.waitForGPSCoordinates(UserLatLonHandler(handler))
        }

        /**
         * Sets dynDistance on every task right away and returns whether a current position was
         * available. With a position, distances are computed. Without one, cached distances are
         * loaded and a GPS fix is awaited; handler then gets true if coordinates arrived. handler
         * is not called when a position was available from the start.
         */
        fun updateDistancesForTasks(tasks: List<TasksAndEvents.TaskV>, handler: ((Boolean) -> Unit)? = null): Boolean {
            val userLatLon = EventHandler.getActualCoordinatesBackTime()
            setDistances(userLatLon, tasks)
            if (userLatLon == null) {
                EventHandler.waitForGPSCoordinates { latlon, _ ->
                    handler?.invoke(latlon != null)
                }
            }
            return userLatLon != null
        }

        /**
         * Fills dynDistance and dynDistanceIsActual on each task. With a position, each vendor is
         * measured once, and tasks sharing a vendorId reuse the value from the map. Tasks whose
         * vendor is at 0,0 get NO_DISTANCE and are not stored. Without a position, every task is
         * marked not actual and takes the cached VendorsDistance value, or NO_DISTANCE when none
         * is cached.
         */
        private fun setDistances(userLatLon: LatLon?, tasks: List<TasksAndEvents.TaskV>) {
            if (userLatLon != null) {
                val distances: MutableMap<UUID, Long> = mutableMapOf()
                for (task in tasks) {
                    task.dynDistanceIsActual = true
                    // Both coordinates must be 0.0 to count as unknown; a vendor with only one
                    // zero coordinate is still measured.
                    if (task.vendorLat == 0.0 && task.vendorLon == 0.0) {
                        task.dynDistance = NO_DISTANCE
                        continue
                    }
                    val known = distances[task.vendorId]
                    if (known != null) {
                        task.dynDistance = known
                        continue
                    }
                    task.dynDistance = distanceInMeters(userLatLon.lat, userLatLon.lon, task.vendorLat, task.vendorLon).toLong().roundDistanceInMeters
                    distances[task.vendorId] = task.dynDistance
                }
                if (distances.isNotEmpty()) {
                    // store the calculated distances in background
                    GlobalScope.launch(Dispatchers.IO) {
                        // The tasks already hold their distances when this runs. The write only
                        // refreshes the cache that dbGetListOrderedByDistance and the no-position
                        // branch read later, and the map is not changed after the launch.
                        RDatabase.getInstance(MainApplication.context).transaction {
                            val statement = compileStatement("INSERT OR REPLACE INTO VendorsDistance (vendorId, distance) VALUES (?, ?)")
                            distances.forEach { (vendorId, distance) ->
                                statement.bindUUID(1, vendorId)
                                statement.bindLong(2, distance)
                                statement.executeInsert()
                            }
                        }
                    }
                }
            } else {
                // no coordinates: take the last saved distances
                val distances: MutableMap<UUID, Long> = mutableMapOf()
                // Each vendorId enters the IN list once, because the map doubles as the set of
                // seen ids. Every vendor starts at NO_DISTANCE, so one without a cached row keeps
                // that value. For example, tasks for vendors A, B, A produce a list of A and B
                // only.
                var ids = ""
                for (task in tasks) {
                    task.dynDistanceIsActual = false
                    if (distances[task.vendorId] == null) {
                        distances[task.vendorId] = NO_DISTANCE
                        if (ids.isEmpty()) {
                            ids = task.vendorId.toSQLiteString()
                        } else {
                            ids = ids + "," + task.vendorId.toSQLiteString()
                        }
                    }
                }
                val sql = "SELECT vendorId, distance FROM VendorsDistance WHERE vendorId in ($ids)"
                RDatabase.getInstance(MainApplication.context).useForEach(sql) { c ->
                    val vendorId = c.getBlob(0)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) }
                    if (vendorId != null) {
                        distances[vendorId] = c.getLong(1)
                    }
                }
                for (task in tasks) {
                    task.dynDistance = distances[task.vendorId] ?: NO_DISTANCE
                }
            }
        }

        /**
         * Returns the stored change bitmask, or null when the row does not exist. The writers
         * treat null as 0 and OR their own flag in.
         */
        fun dbGetChanged(id: UUID): Int? {
            return RDatabase.getInstance(MainApplication.context).useSelect("SELECT changed FROM Vendors WHERE id = " + id.toSQLiteString()) {
                it.getInt(0)
            }
        }

        /**
         * Builds an unsaved vendor with empty name and address, no coordinates, lead 1, no
         * classifiers, and the tariff's default radius or zero.
         */
        fun new(): Vendor = Vendor(id = UUID(0L, 0L), name = "", address = "", lat = 0.0, lon = 0.0, areaRadius = Tariff.dbGetDefaultVendorRadiusOrZero(), phone = null, comments = null, lead = 1, contacts = null, archive = false, distributorCode = 0, enCategory = null, enFormat = null, enState = null)

        /**
         * Runs the same query as dbGetChanged; used by the default-photo setters.
         */
        private fun dbGetFlagsChanged(vendorId: UUID): Int? {
            return RDatabase.getInstance(MainApplication.context).useSelect("SELECT changed FROM Vendors WHERE id = " + vendorId.toSQLiteString()) {
                it.getInt(0)
            }
        }

        /**
         * Clears the default photo and ORs FL_CHANGED_ALL into the stored flags, so the whole
         * vendor is sent again; for example, a stored 1 becomes 15. The WHERE clause also matches
         * distributorCode, so a different code leaves every row unchanged.
         */
        fun dbResetDefaultPhoto(vendorId: UUID, distributorCode: Long = 0) {
            val flagsChanged: Int = (dbGetFlagsChanged(vendorId) ?: 0) or Vendor.FL_CHANGED_ALL
            RDatabase.getInstance(MainApplication.context).transaction {
                val strSql = "UPDATE Vendors SET imageDefault = NULL, changed = ?, timeSaveDebug = ? WHERE id = ? AND distributorcode = ?"
                execSQL(strSql, arrayOf<Any?>(flagsChanged, RTime.exact.dtz, vendorId.toByteArray(), distributorCode))
            }
        }

        /**
         * Works like dbResetDefaultPhoto but stores photoId as imageDefault.
         */
        fun dbSetDefaultPhoto(vendorId: UUID, distributorCode: Long = 0, photoId: UUID) {
            val flagsChanged: Int = (dbGetFlagsChanged(vendorId) ?: 0) or Vendor.FL_CHANGED_ALL
            RDatabase.getInstance(MainApplication.context).transaction {
                val strSql = "UPDATE Vendors SET imageDefault = ?, changed = ?, timeSaveDebug = ? WHERE id = ? AND distributorcode = ?"
                execSQL(strSql, arrayOf<Any?>(photoId.toByteArray(), flagsChanged, RTime.exact.dtz, vendorId.toByteArray(), distributorCode))
            }
        }

        /**
         * Sets photoId as the default only when VendorPhoto.dbGetList returns exactly one photo
         * for this vendor and code.
         */
        fun dbTrySetDefaultPhotoIfOne(vendorId: UUID, distributorCode: Long = 0, photoId: UUID) {
            val photos = VendorPhoto.dbGetList(vendorId, distributorCode)
            if (photos.size == 1) {
                dbSetDefaultPhoto(vendorId, distributorCode, photoId)
            }
        }

        /**
         * Acts on vendors whose syncError lies in codesRange, with both bounds inclusive (for
         * example 400..499). It logs them, then zeroes changed and syncError, so
         * sendVendorsToServer skips them and numberWithErrorsOfSend no longer counts them. Finally
         * it logs how many still match. The list skips archived rows but the update does not, and
         * nothing is updated when the list is empty.
         */
        fun clearErrorDebug(codesRange: IntRange) {
            val logMessage = "clearErrorDebug[${codesRange}]"
            val found : MutableList<Vendor> = clearErrorDebugGetList(codesRange)
            if (found.isEmpty()) {
                Logs.i(LOG_TAG, "$logMessage: found vendors: 0")
                return
            }
            else {
                Logs.w(LOG_TAG, "$logMessage: found vendors: ${found.size}, list:")
                for (v in found) {
                    // Destructuring takes the first three constructor properties: id, name and
                    // address.
                    val (id, name, address) = v
                    Logs.i(LOG_TAG, "Vendor id: $id, name = `$name`, address = `$address`")
                }
            }

            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL(
                    "UPDATE Vendors SET changed = 0, timeSaveDebug = ?, syncError = 0 WHERE changed > 0 AND syncError >= ? AND syncError <= ?",
                    arrayOf<Any>(RTime.exact.dtz, codesRange.first, codesRange.last)
                )
            }
            val foundAfter = clearErrorDebugGetList(codesRange)
            Logs.i(LOG_TAG, "$logMessage: found vendors after clearing: ${foundAfter.size}")
        }

        /**
         * Reads with a raw cursor and, unlike dbGet, includes imageDefault. Constructor arguments
         * up to imageDefaultId are passed by position, so their order must follow the primary
         * constructor.
         */
        private fun clearErrorDebugGetList(codesRange: IntRange): MutableList<Vendor> {
            val db = RDatabase.getInstance(MainApplication.context)
            val result: MutableList<Vendor> = mutableListOf()
            val strSql = """SELECT id, name, address, lat, lon, phone, comments, lead, contacts, archive, distributorCode, imageDefault, enCategory, enFormat, enState, areaRadius  
                        FROM Vendors WHERE changed > 0 AND archive <> 1 AND syncerror >= ${codesRange.first} AND syncerror <= ${codesRange.last}
            """.trimMargin()
            db.use {
                val c: Cursor = rawQuery(strSql, null)
                while (c.moveToNext()) {
                    val id: UUID = c.getBlob(0)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) } ?: UUID(0L, 0L)
                    val name = c.getString(1)
                    val address = c.getString(2) ?: ""
                    val lat = c.getDouble(3)
                    val lon = c.getDouble(4)
                    val phone = c.getString(5)
                    val comments = c.getString(6)
                    val lead = c.getInt(7)
                    val contacts = c.getString(8)
                    val archive = c.getInt(9) == 1
                    val distributorCode = c.getLong(10)
                    val imageDefaultId = c.getBlob(11)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) }
                    val enCategory = c.getBlob(12)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) }
                    val enFormat = c.getBlob(13)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) }
                    val enState = c.getBlob(14)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) }
                    val areaRadius = c.getDouble(15)

                    result.add(Vendor(id, name, address, lat, lon, areaRadius, phone, comments, lead, contacts, archive, distributorCode, imageDefaultId, enCategory = enCategory, enFormat = enFormat, enState = enState))
                }
                c.close()
            }
            return result
        }

        /**
         * Detects vendors whose coordinates became 0.0 by comparing the database with earlier
         * snapshots kept in a text file, then appends a fresh snapshot.
         */
        object Checker {
            const val LOG_TAG = "VChecker"

            data class IdLatLon(val id: UUID, val lat: Double, val lon: Double)
            /**
             * Loads every vendor, archived ones included, and checks each backup entry whose
             * vendor now has latitude 0.0, logging the old coordinates. The backup's first line is
             * logged once, before the first hit. The file keeps every snapshot, so a vendor
             * present in several of them is reported once per snapshot. A new snapshot is appended
             * whatever was found.
             */
            fun checkLatlonFromAllClients(tag: String) {
                val startTime = SystemClock.uptimeMillis()
                Logs.i("VChecker", "run checkLatlonFromAllClients(tag = $tag)")

                val strSql = "SELECT id, lat, lon FROM Vendors"
                val list = RDatabase.getInstance(MainApplication.context).useList(strSql) { c ->
                    IdLatLon(
                            c.getBlob(0)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) } ?: UUID(0L, 0L),
                            c.getDouble(1),
                            c.getDouble(2)
                    )
                }.toMutableList()
                /**
                 * binarySearch below needs the list sorted by the same id ordering that it
                 * compares with.
                 */
                list.sortWith { o1, o2 -> o1.id.compareTo(o2.id) }

                Logs.i("VChecker", "checkLatlonFromAllClients: size = ${list.size}")

                val (loaded, loadedSource) = loadFromDataFile()
                var countOfClearedCoordinates = 0
                loaded.forEach { localBackup ->
                    list.binarySearch { it.id.compareTo(localBackup.id) }.takeIf { it >= 0 }?.let {
                        val item = list[it]
                        // Only latitude is checked; backup ids missing from the database are
                        // dropped by the takeIf above.
                        if (item.lat == 0.0) {
                            if (++countOfClearedCoordinates == 1) {
                                Logs.ni("VChecker", "Compare with list: $loadedSource")
                            }

                            val id = item.id
                            val latOld = localBackup.lat
                            val lonOld = localBackup.lon
                            Logs.nw("VChecker", "$countOfClearedCoordinates. Cleared coordinates! id = $id, old: [$latOld, $lonOld]")
                        }
                    }
                }

                saveToFile(list)

                val duration = SystemClock.uptimeMillis() - startTime
                Logs.i("VChecker", "checkLatlonFromAllClients finished, duration: $duration")
            }

            /**
             * Returns every id,lat,lon line of the file, plus its first non-empty line as the
             * source. saveToFile writes that first line as a '// time, size' header, and it is
             * taken before the '//' skip applies. Later lines starting with '//' are headers of
             * later snapshots and are ignored. A missing file gives an empty list and a null
             * source.
             */
            private fun loadFromDataFile(): Pair<MutableList<IdLatLon>, String?> {
                val result : MutableList<IdLatLon> = mutableListOf()

                val vendorLatLonFileName = "vendors_latlon.txt"
                val file = FileUtils.getFile(10, vendorLatLonFileName, false)
                if (!file.exists()) {
                    return Pair(result, null)
                }

                var loadedSource: String? = null

                try {
                    file.forEachLine { line ->
                        if (line.isNotEmpty()) {
                            when {
                                (loadedSource == null) -> loadedSource = line
                                line.startsWith("//") -> {}
                                else -> {
                                    val csv = line.split(',')
                                    // Lines that do not split into exactly three fields are
                                    // dropped silently. A bad UUID or number throws
                                    // IllegalArgumentException (NumberFormatException is a
                                    // subclass); it is logged and skips only that line. An IO
                                    // error stops reading but keeps what was already parsed.
                                    if (csv.size == 3) {
                                        try {
                                            val idLocal = UUID.fromString(csv[0])
                                            val lat: Double = csv[1].toDouble()
                                            val lon: Double = csv[2].toDouble()
                                            result.add(IdLatLon(idLocal, lat, lon))
                                        } catch (e: IllegalArgumentException) {
                                            Logs.e(LOG_TAG, "exception when parse line '$line'\n$e")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (e: Exception) {
                    Logs.e(LOG_TAG, e)
                }
                return Pair(result, loadedSource)
            }

            /**
             * Appends a header with the time and the full list size, then one CSV line per vendor
             * with a non-zero latitude, so the header size can exceed the lines written. Lines end
             * in CRLF, which forEachLine splits on. On an error it logs, and whatever was already
             * appended stays in the file.
             */
            private fun saveToFile(list: List<IdLatLon>) {
                try {
                    val file = FileUtils.getFile(10, "vendors_latlon.txt", true)
                    file.appendText("// " + RTime.exact.dtz + ", size: ${list.size}\r\n")
                    for (item in list) {
                        if (item.lat == 0.0) {
                            continue
                        }

                        val csvLine = "${item.id},${item.lat},${item.lon}\r\n"
                        file.appendText(csvLine)
                    }
                }
                catch (e: Exception) {
                    Logs.e(LOG_TAG, "saveToFile exception!\n$e")
                }
            }
        }

        /**
         * Collects non-archived vendors with pending changes and no sync error and sends them as
         * one batch. A row with a non-zero syncError waits until something resets it, such as
         * clearErrorDebug or the 409 handling below.
         */
        fun sendVendorsToServer(onVendorsSent: () -> Unit) {
            val canChangeLatlon = Tariff.current.canChangeVendorCoordinates
            val sql = """SELECT id, name, address, lat, lon, phone, comments, lead, contacts, archive, distributorCode, imageDefault, enCategory, enFormat, enState, areaRadius  
                        FROM Vendors WHERE changed > 0 AND archive <> 1 AND syncerror = 0
                    """.trimMargin()

            // When the tariff forbids coordinate changes, lat and lon are read as 0.0.
            // toVendorRest turns these into null, so the server gets no coordinates for these
            // vendors.
            val vendors = RDatabase.getInstance(MainApplication.context).useList(sql) { c ->
                Vendor(
                        id = c.getBlob(0)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) } ?: UUID(0L, 0L),
                        name = c.getString(1),
                        address = c.getString(2) ?: "",
                        lat = if (canChangeLatlon) c.getDouble(3) else 0.0,
                        lon = if (canChangeLatlon) c.getDouble(4) else 0.0,
                        areaRadius = c.getDouble(15),
                        phone = c.getString(5),
                        comments = c.getString(6),
                        lead = c.getInt(7),
                        contacts = c.getString(8),
                        archive = c.getInt(9) == 1,
                        distributorCode = c.getLong(10),
                        imageDefaultId = c.getBlob(11)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) },
                        enCategory = c.getBlob(12)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) },
                        enFormat = c.getBlob(13)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) },
                        enState = c.getBlob(14)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) }
                )
            }

            // onVendorsSent runs after a successful send; a sync error is retried after 3 s.
            Net.sendVendors(vendors.map { it.toVendorRest() }, SendVendorsResultHandler(onVendorsSent))
        }

        fun open(context: Context, id: UUID, disableAddingTasks: Boolean, taskId: UUID? = null, plannedDate: TimeX? = null) {
            VendorActivity.open(context, id, disableAddingTasks, taskId, plannedDate)
        }

        /**
         * Counts non-archived vendors that still have pending changes and a sync error; 0 when the
         * query returns no row.
         */
        fun numberWithErrorsOfSend(): Int {
            return RDatabase
                .getInstance(MainApplication.context)
                .useSelectDef(0, "SELECT count(*) FROM Vendors WHERE syncError <> 0 AND archive = 0 AND changed > 0") {
                    it.getInt(0)
                }
        }

        /**
         * Handles non-archived vendors whose syncError is 409 and whose message says the default
         * image was not found. For each match it parses the image UUID from the message and adds
         * it to comma-separated SQLite lists used by the transaction below. logIfEmpty only
         * controls the log line written when no row has that error.
         */
        fun fixErrorImageDefaultIdNotFoundOnServer(logIfEmpty: Boolean) {
            data class Data(val id: UUID, val name: String, val imageDefault: UUID, val msgError: String)

            val sqlSelect = "SELECT id, name, imageDefault, msgError FROM Vendors WHERE archive = 0 AND syncError = 409"
            val items = RDatabase.getInstance(MainApplication.context).useListSkipNulls(sqlSelect) { c ->
                val id = c.getBlob(0)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) }
                val imageDefault = c.getBlob(2)?.takeIf { (it.size == 16) }?.let { UUIDx.fromBytes(it) }
                val msgError = c.getString(3)
                // A row missing its id, imageDefault or message becomes null, and useListSkipNulls
                // drops it.
                if ((id == null) || (imageDefault == null) || (msgError == null)) {
                    null
                } else {
                    Data(id, c.getString(1) ?: "", imageDefault, msgError)
                }
            }

            if (items.isEmpty()) {
                if (logIfEmpty) {
                    Logs.i(LOG_TAG, "fixErrorImageDefaultIdNotFoundOnServer: No vendors with error 409 and specified imageDefault.")
                }
                return
            }

            var strVendors = ""
            var strImages = ""
            items.forEach {
                // All four phrases must appear, compared case-insensitively, or the vendor is left
                // untouched.
                if (it.msgError.contains("reference to image", ignoreCase = true)
                        && it.msgError.contains("as default", ignoreCase = true)
                        && it.msgError.contains("scope:", ignoreCase = true)
                        && it.msgError.contains("not found", ignoreCase = true)) {

                    // The UUID is taken between the first '(' after 'image=' and the next ')'. For
                    // example, 'image=(u) scope: …' yields u. A failing step skips only that
                    // vendor, through return@forEach.
                    val idxOfImage = it.msgError.indexOf("image=")
                    if (idxOfImage == -1) {
                        Logs.i(LOG_TAG, "fixErrorImageDefaultIdNotFoundOnServer: not found 'image='")
                        return@forEach
                    }

                    val idxOfScope = it.msgError.indexOf("(", idxOfImage)
                    if (idxOfScope == -1) {
                        Logs.i(LOG_TAG, "fixErrorImageDefaultIdNotFoundOnServer: not found '('")
                        return@forEach
                    }

                    val idxOfScopeEnd = it.msgError.indexOf(")", idxOfScope)
                    if (idxOfScopeEnd == -1) {
                        Logs.i(LOG_TAG, "fixErrorImageDefaultIdNotFoundOnServer: not found ')'")
                        return@forEach
                    }

                    val uuidStr = it.msgError.substring(idxOfScope + 1, idxOfScopeEnd)
                    // A textual UUID has 36 characters (32 hex digits and 4 hyphens); other
                    // lengths are skipped before parsing.
                    if (uuidStr.length != 36) {
                        Logs.i(LOG_TAG, "fixErrorImageDefaultIdNotFoundOnServer: wrong photoId value '$uuidStr'")
                        return@forEach
                    }

                    val imageId : UUID
                    try {
                        imageId = UUID.fromString(uuidStr)
                    }
                    catch (e: Exception) {
                        Logs.i(LOG_TAG, "fixErrorImageDefaultIdNotFoundOnServer: wrong photoId value '$uuidStr'")
                        return@forEach
                    }

                    // The header log line is written once, for the first match. The vendor and
                    // image lists grow in step, so the i-th image belongs to the i-th vendor.
                    if (strVendors == "") {
                        strVendors = it.id.toSQLiteString()
                        strImages = imageId.toSQLiteString()
                        Logs.i(LOG_TAG, "fixErrorImageDefaultIdNotFoundOnServer: cleared imageDefault for vendors:")
                    } else {
                        strVendors += "," + it.id.toSQLiteString()
                        strImages += "," + imageId.toSQLiteString()
                    }
                    Logs.i(LOG_TAG,"    " + it.name)
                }
            }

            // Clears imageDefault and the error of these vendors, so they are sent again, and
            // queues the named photos for upload again.
            RDatabase.getInstance(MainApplication.context).transaction(
                ClearImageDefaultErrorsTransaction(
                    Ref.ObjectRef<String>().also { it.element = strVendors },
                    Ref.ObjectRef<String>().also { it.element = strImages }
                )
            )
        }

        /**
         * Requires more than one non-blank character and at least one letter as containsLetters
         * judges. For example, ' 5 ' and '12' fail, while 'Ab' passes.
         */
        fun addressIsValid(address: String): Boolean {
            return (address.trim().length > 1) && address.containsLetters()
        }

        /**
         * Stores the file as a new photo with a fresh random id under distributor code 0, and
         * returns that id.
         */
        fun saveNewPhoto(vendorId: UUID, fileFullName: String): UUID {
            val idPhoto = UUID.randomUUID()
            VendorPhoto.dbSave(vendorId, 0, idPhoto, fileFullName)
            return idPhoto
        }

        /**
         * Returns null and saves nothing when the vendor is not in the database. Otherwise the
         * photo is saved and made the default under the vendor's stored distributorCode, which the
         * WHERE clause of dbSetDefaultPhoto must match.
         */
        fun saveNewDefaultPhoto(vendorId: UUID, fileFullName: String) : UUID? {
            val vendor: Vendor = Vendor.dbGet(vendorId)
                ?: run {
                    Logs.e(LOG_TAG, "saveNewDefaultPhoto: not found vendor on id = " + vendorId)
                    return null
                }

            val idPhoto = saveNewPhoto(vendorId, fileFullName)
            Vendor.dbSetDefaultPhoto(vendor.id, vendor.distributorCode, idPhoto)
            return idPhoto
        }

        /**
         * Sets changed = 1 on every vendor that has no pending changes, has a phone and has a
         * non-zero latitude. sendVendorsToServer, which takes changed > 0, then sends them.
         * count(*) returns one row whatever the LIMIT, so count is the full number of matches.
         */
        fun setModifiedForNotEmptyCoordinates() {
            val sql = "SELECT count(*) FROM Vendors WHERE changed = 0 AND phone is not NULL AND lat <> 0 LIMIT 1"
            val count = RDatabase
                            .getInstance(MainApplication.context)
                            .useSelect(sql) { it.getInt(0) } ?: 0

            if (count == 0) {
                Logs.i(LOG_TAG, "setModifiedForNotEmptyCoordinates: no clients for modify.")
                return
            }

            Logs.i(LOG_TAG, "setModifiedForNotEmptyCoordinates: found clients for update: $count")
            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL("UPDATE Vendors SET changed = 1 WHERE changed = 0 AND phone is not NULL AND lat <> 0")
            }
        }
    }

    /**
     * Builds one entry per classification type whose usage flag is set in the database. Each entry
     * holds the vendor's value id, possibly null, and its name from dbGetValueName, and entries
     * are ordered by type ordinal. Returns null instead of an empty list when no type is used.
     */
    fun getClassificationsList(): List<ClassificationValue>? {
        val list = mutableListOf<ClassificationValue>()
        val c = ClassificationType.CATEGORY
        if (c.getDbIsUsed()) list.add(ClassificationValue(c, valueId = enCategory))
        val f = ClassificationType.FORMAT
        if (f.getDbIsUsed()) list.add(ClassificationValue(f, valueId = enFormat))
        val s = ClassificationType.STATE
        if (s.getDbIsUsed()) list.add(ClassificationValue(s, valueId = enState))
        list.forEach {
            it.valueStr = it.type.dbGetValueName(it.valueId)
        }

        if (list.size > 1) { list.sortBy { it.type.ordinal } }

        return if (list.isEmpty()) null else list
    }

    /**
     * Upserts the full row and resets syncError to 0. Unless changed is exactly FL_CHANGED_ALL,
     * the new flags are ORed into the stored ones: stored 8 with changed 2 gives 10. changed 14,
     * by contrast, overwrites what was stored, FL_IS_NEW included. After logging, it throws
     * IllegalArgumentException when id.isEmpty() is true. It warns if a stored non-zero latitude
     * would become 0.0.
     */
    fun dbSave(changed: Int, tag: String) {
        if (id.isEmpty()) {
            val s = "dbSave: empty id! tag: $tag, name: \"${name}\", comments: \"${comments}\", lead: ${lead}, changed: $changed"
            Logs.eSave(LOG_TAG, s)
            throw IllegalArgumentException(s)
        }

        var flagsChanged = changed
        if (changed != FL_CHANGED_ALL) {
            flagsChanged = (dbGetChanged(id) ?: 0) or changed
        }

        dbGetLatLon(id)?.let { coords ->
            if ((coords.lat != 0.0) && (lat == 0.0)) {
                Logs.nw(LOG_TAG, "dbSave(changed = $changed, tag = $tag, id = ${id}): cleared coordinates! old latlon = ${coords.asJS}")
            }
        }

        Logs.ni(LOG_TAG, "dbSave($tag): id = ${id}, name = ${name}, changed = $changed, latlon = ${LatLon(lat, lon).asJS}")

        RDatabase.getInstance(MainApplication.context).transaction {
            // INSERT OR REPLACE rewrites the whole row: the radius is written, and imageDefault and
            // msgError, which this class doesn't hold, are taken over from the stored row.
            val strSql: String = "INSERT OR REPLACE INTO Vendors (id, name, address, lat, lon, archive, lead, phone, comments, contacts, changed, syncError, distributorCode, enCategory, enFormat, enState, timeSaveDebug, areaRadius, imageDefault, msgError) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                    "(SELECT imageDefault FROM Vendors WHERE id = ? AND distributorCode = ?), (SELECT msgError FROM Vendors WHERE id = ? AND distributorCode = ?))"
            // An empty comment is stored as NULL, just as toVendorRest sends empty comments as
            // null.
            val comments = this@Vendor.comments?.takeIf { it.isNotEmpty() }
            // Binding follows the column list: 18 values for the row, then id and distributorCode
            // twice for the two subselects. The subselects also match distributorCode, so if the
            // stored row has another code, both columns get NULL.
            execSQL(strSql,
                    arrayOf<Any?>(id.toByteArray(), name, address, lat, lon, if (archive) 1 else 0,  lead, phone, comments, contacts, flagsChanged, 0, distributorCode,
                            enCategory?.toByteArray(), enFormat?.toByteArray(), enState?.toByteArray(),
                            RTime.exact.dtz, areaRadius, id.toByteArray(), distributorCode, id.toByteArray(), distributorCode)
            )
        }
    }

    /**
     * Maps to the network model, turning values that mean not set into null: an empty address, 0.0
     * coordinates or radius, and empty or null comments. The radius is truncated to Int, so 75.9
     * becomes 75. UUID fields are Base64-encoded, and phone and contacts pass through as stored.
     */
    fun toVendorRest(): RestControl.Vendor {
        return RestControl.Vendor(id, distributorCode, name, address.takeIf { it.isNotEmpty() }, lat.takeIf { it != 0.0 }, lon.takeIf { it != 0.0 },
            areaRadius.takeIf { it != 0.0 }?.toInt(), phone, comments.takeIf { it.isNullOrEmpty() == false }, lead, contacts, archive,
            enCategory?.toBase64(), enFormat?.toBase64(), enState?.toBase64(), imageDefaultId?.toBase64()
        )
    }
}
