/*
 * Keeps each task's event in the SQLite Events table and reads it back, either as an Event or as a
 * RestControl.Event for sending. dbSave upserts the row and keeps columns it does not own. When
 * the coordinates are zero, it flags the row WAIT_GPS and fills lat/lon later from an EventHandler
 * callback. Both readers take the first non-archived row for a task. dbUpdateCheckinForVendor
 * recomputes distance and checkin for the events of today's tasks of a vendor, then flags those
 * tasks as changed.
 */
package com.renvabex.tochki.entities.tasks.events

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.ObjectEvent
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.TrackItem
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.bindUUIDOrNull
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.round
import com.renvabex.tochki.util.toBase64
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.toastErrDebug
import com.renvabex.tochki.util.toastOkDebug
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.distanceBetweenGeoPointsInMetersFast
import java.util.UUID

// A 16-byte blob as UUID, the zero UUID otherwise
private fun uuidFromBlobOrZero(blob: ByteArray?): UUID =
    if (blob != null && blob.size == 16) UUIDx.fromBytes(blob) else UUID(0L, 0L)

// A 16-byte blob as UUID, null otherwise
private fun uuidFromBlobOrNull(blob: ByteArray?): UUID? =
    if (blob != null && blob.size == 16) UUIDx.fromBytes(blob) else null

/**
 * A task event. lat, lon, typeId, comments and changed are vars so that saving and the GPS
 * callback can update the same instance; changed holds ChangedMask bits.
 */
data class Event (
    val id: UUID,
    val taskId: UUID,
    val time: Long,
    var lat: Double,
    var lon: Double,
    val duration: Int,
    val objectId: UUID?,
    var typeId: UUID?,
    val name: String,
    var comments: String,
    var changed: Int
) {
    /**
     * A zero in either coordinate counts as unset, so a real point with latitude 0.0 is also
     * treated as missing.
     */
    fun isEmptyLatlon() = lat == 0.0 || lon == 0.0

    fun dbSave() {
        // mark as changed
        changed = changed or ChangedMask.CHANGED

        // coordinates are still pending
        if (isEmptyLatlon()) changed = changed or ChangedMask.WAIT_GPS

        RDatabase.getInstance(MainApplication.context).transaction {
            // ?1 is reused inside the subselects to read the stored row before it is replaced.
            // objectType has no COALESCE fallback, so a new row gets NULL there.
            val stmt = compileStatement("INSERT OR REPLACE INTO Events (id, taskId, time, duration, lat, lon, comments, changed, archive, checkin, distance, objectId, typeId, objectType) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, COALESCE((SELECT archive FROM Events WHERE id = ?1), ?9), COALESCE((SELECT checkin FROM Events WHERE id = ?1), ?10), COALESCE((SELECT distance FROM Events WHERE id = ?1), ?11), ?12, ?13, (SELECT objectType FROM Events WHERE id = ?1))")

            stmt.bindUUID(1, id)
            stmt.bindUUID(2, taskId)
            stmt.bindLong(3, time)
            stmt.bindLong(4, duration.toLong())
            stmt.bindDouble(5, lat)
            stmt.bindDouble(6, lon)
            stmt.bindString(7, comments)
            stmt.bindLong(8, changed.toLong())
            // INSERT OR REPLACE rewrites the whole row; archive, checkin, distance and objectType
            // keep their stored values when the row exists, and start at zero otherwise.
            stmt.bindLong(9, 0)
            // Bound as doubles because checkin and distance are written as doubles by
            // dbUpdateCheckinForVendor too.
            stmt.bindDouble(10, 0.0)
            stmt.bindDouble(11, 0.0)
            stmt.bindUUIDOrNull(12, objectId)
            stmt.bindUUIDOrNull(13, typeId)

            stmt.executeInsert()
        }

        // The callback captures this Event, so the fix also lands in the in-memory lat/lon, not
        // only in the row.
        if (isEmptyLatlon())
            EventHandler.waitForGPSCoordinates({ trackItem: TrackItem?, s: String? ->
                if (trackItem != null) {
                    lat = trackItem.lat
                    lon = trackItem.lon
                    toastOkDebug(LOG_TAG, "Coordinates received: [$lat, $lon] {$id}")
                }
                else
                    toastErrDebug(LOG_TAG, "Coordinates not received! {$id}\n$s")

                // Only the WAIT_GPS bit is cleared, on success and failure alike. CHANGED stays
                // set, and after a failure the stored coordinates remain 0.0.
                changed = changed and ChangedMask.WAIT_GPS.inv()
                RDatabase.getInstance(MainApplication.context).transaction {
                    // Values are formatted into the SQL text, and id goes through toSQLiteString
                    // to match the blob column.
                    execSQL("UPDATE Events SET lat = $lat, lon = $lon, changed = $changed WHERE id = ${id.toSQLiteString()}")
                }

            })
    }

    companion object {
        private const val LOG_TAG = "Event"

        /**
         * Starts with zero coordinates, so the first dbSave flags WAIT_GPS and waits for a fix.
         * changed starts at 128.
         */
        fun new(taskId: UUID): Event {
            return Event(
                UUID.randomUUID(),
                taskId,
                RTime.exact,
                0.0,
                0.0,
                0,
                null,
                null,
                "",
                "",
                128
            )
        }

        /**
         * The ObjectEvent id fills both id and taskId. A missing lat or lon becomes 0.0, so dbSave
         * will wait for GPS. Integer division truncates the duration, e.g. 90500 gives 90.
         * eventValue is stored as comments and name stays empty.
         */
        fun newFrom(objectEvent: ObjectEvent): Event {
            val eventId = objectEvent.id
            return Event(
                eventId,
                eventId,
                objectEvent.created.time,
                objectEvent.lat ?: 0.0,
                objectEvent.lon ?: 0.0,
                (objectEvent.duration / 1000L).toInt(),
                objectEvent.objectId,
                null,
                "",
                objectEvent.eventValue,
                128
            )
        }

        /**
         * A NULL archive counts as not archived. The select order differs from constructor order:
         * column 3 (duration) is read into the sixth argument. Blobs that are not 16 bytes become
         * the zero UUID for id and taskId, or null for objectId and typeId. An empty UUID is also
         * turned into null for objectId and typeId.
         */
        fun dbGet(taskId: UUID): Event? {
            return RDatabase.getInstance(MainApplication.context).useSelect("SELECT id, taskId, time, duration, lat, lon, comments, objectId, typeId, changed FROM Events WHERE taskId = ${taskId.toSQLiteString()} AND (archive <> 1 OR archive is NULL) LIMIT 1")
            {
                Event(
                    uuidFromBlobOrZero(it.getBlob(0)), //event.id
                    uuidFromBlobOrZero(it.getBlob(1)), //event.taskId
                    it.getLong(2), //event.time
                    it.getDouble(4), //event.lat
                    it.getDouble(5), //event.lon
                    it.getInt(3), //event.duration
                    uuidFromBlobOrNull(it.getBlob(7))?.takeUnless { uuid -> uuid.isEmpty() }, //event.objectId
                    uuidFromBlobOrNull(it.getBlob(8))?.takeUnless { uuid -> uuid.isEmpty() }, //event.typeId
                    "",
                    it.getString(6) ?: "", //event.comments
                    it.getInt(9) //event.changed
                )
            }
        }

        /**
         * Same row choice as dbGet. createdAt is the RFC 3339 form of the same local time, and a
         * 0.0 latitude or longitude is sent as null.
         */
        fun dbGetForSend(taskId: UUID): RestControl.Event? {
            return RDatabase.getInstance(MainApplication.context).useSelect("SELECT id, time, checkin, duration, lat, lon, distance, comments, objectId, objectType, typeId FROM Events WHERE taskId = ${taskId.toSQLiteString()} AND (archive <> 1 OR archive is NULL) LIMIT 1")
            {
                val eventId = uuidFromBlobOrZero(it.getBlob(0))
                val time = it.getLong(1)
                val objectId = uuidFromBlobOrNull(it.getBlob(8))
                val objectType = if (it.isNull(9)) null else it.getString(9)
                val typeId = uuidFromBlobOrNull(it.getBlob(10))?.takeUnless { uuid -> uuid.isEmpty() }
                RestControl.Event(
                    eventId, //id
                    eventId.toBase64(), //idBase64
                    time, //localCreatedAt
                    RTime.dateTimeInRFC3339WithMillisAndTimezone(time), //createdAt
                    it.getDouble(2), //checkIn
                    it.getDouble(6), //distance
                    it.getInt(3), //duration
                    it.getDouble(4).let { if (it == 0.0) null else it }, //latitude
                    it.getDouble(5).let { if (it == 0.0) null else it }, //longitude
                    it.getString(7) ?: "", //comments
                    objectId?.let { RestControl.EventObject(it.toBase64(), objectType ?: "") }, // object
                    typeId?.let{ it.toBase64() }, // typeId
                    typeId // typeId_bytes
                )
            }
        }

        /**
         * Returns early when the vendor has no coordinates or no tasks today. Events outside the
         * radius are written with checkin 0.0, overwriting earlier values.
         */
        fun dbUpdateCheckinForVendor(vendorId: UUID) {
            // Per-event working copy; checkin and distance default to 0.0 until computed below.
            data class EventLazy(
                val id: UUID,
                val latlon: LatLon,
                var checkin: Double = 0.0,
                var distance: Double = 0.0)

            val vendorLtLn = Vendor.dbGetLatLon(vendorId) ?: return
            val vendorRadius = Vendor.dbGetAreaRadius(vendorId)

            val startTime = RTime.startOfDay(RTime.exact).asTimeX
            // The window is 24 × 3600 × 1000 = 86,400,000 ms after local start of day.
            val endTime = startTime + 24*3600*1000L

            val tasks = Task.dbGetList(vendorId, startTime, endTime)
            if (tasks.isEmpty())
                return

            // Builds the IN list, e.g. two tasks give "a,b". Ids whose toSQLiteString is null are
            // skipped.
            var tasksIds = ""
            for (task in tasks) {
                task.id.toSQLiteString()?.also {
                    if (tasksIds.isNotEmpty())
                        tasksIds += ","
                    tasksIds += it
                }
            }

            val db = RDatabase.getInstance(MainApplication.context)

            val query = "SELECT id, lat, lon FROM Events WHERE taskId in (" + tasksIds + ")"
            val events = mutableListOf<EventLazy>()
            // All rows are read into memory first, and the cursor is closed before the update
            // transaction opens.
            db.use {
                val cursor = rawQuery(query, null)
                while (cursor.moveToNext()) {
                    val eventId = uuidFromBlobOrZero(cursor.getBlob(0))
                    val latlon = LatLon(cursor.getDouble(1), cursor.getDouble(2))
                    events.add(EventLazy(eventId, latlon))
                }
                cursor.close()
            }

            for (event in events) {
                // The distance is rounded to whole meters before comparing, so with radius 100 a
                // raw 100.4 becomes 100.0 and gets checkin 1.0.
                event.distance = distanceBetweenGeoPointsInMetersFast(event.latlon, vendorLtLn).round(0)
                if (event.distance <= vendorRadius)
                    event.checkin = 1.0
            }

            // The task flags and the event updates share one transaction.
            RDatabase.getInstance(MainApplication.context).transaction {
                val eventStmt = compileStatement("UPDATE Tasks SET changed = ? WHERE id = ?")
                for (task in tasks) { // mark each task as changed
                    // Sets bit 1 on the changed value loaded with the task, keeping its other
                    // bits.
                    eventStmt.bindLong(1, (task.changed or 1).toLong())
                    eventStmt.bindUUID(2, task.id)
                    eventStmt.executeUpdateDelete()
                }

                // Each event gets both computed values written back, matched by id.
                val taskStmt = compileStatement("UPDATE Events SET checkin = ?, distance = ? WHERE id = ?")
                for (event in events) {
                    taskStmt.bindDouble(1, event.checkin)
                    taskStmt.bindDouble(2, event.distance)
                    taskStmt.bindUUID(3, event.id)
                    taskStmt.executeUpdateDelete()
                }

            }

        }
    }
}
