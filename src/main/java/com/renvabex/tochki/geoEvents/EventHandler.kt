/*
 * Turns requests from external apps into local data: schedule events become the saved tracking
 * schedule, check events trigger a state notification, and object events are stamped with the
 * device position and stored as a task, event and vendor record. A position comes from the
 * LastKnownTrackItem row if it is fresh enough. Otherwise a single-point request races a countdown
 * timer, and whichever finishes first passes the result on, with a local timerExpired flag
 * stopping the late path. Vendor coordinates are accepted in decimal degrees or NMEA form. A
 * vendor left without coordinates but with an address is queued for geocoding once the transaction
 * ends.
 */
package com.renvabex.tochki.geoEvents

import android.os.CountDownTimer
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.ObjectEvent
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.TrackItem
import com.renvabex.tochki.data.saveLastTrackItem
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.tasks.events.Event
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.trackingService.OnLocationReceivedListener
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.trackingService.locationProviders.LocationProvider
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.hhMMtoSec
import com.renvabex.tochki.util.RTime.hhMMtoSecSafe
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.geo.GeocoderQueue
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.distanceBetweenGeoPointsInMetersFastNullable
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.max
import com.renvabex.tochki.util.substringBefore
import com.renvabex.tochki.util.toLongSafe
import com.renvabex.tochki.workSchedule.WorkSchedule
import com.renvabex.tochki.workSchedule.WorkTimeAtDay
import java.util.UUID
import kotlin.math.absoluteValue

/**
 * Keeps no state between calls; each wait creates its own timer and flag, so overlapping requests
 * do not share anything.
 */
object EventHandler {
    private const val LOG_TAG = "EventHandler"

    fun processServiceEvent(event: IncomingServiceEvent) {
        // The type is lowercased before it is matched, and a type that matches neither value is
        // ignored without logging.
        when (event.objectType.lowercase()) {
            ServiceEventType.SCHEDULE.value -> {
                val workSchedule = convertEventScheduleValueToWorkSchedule(event.eventValue)
                UserAccount.saveTrackingSchedule(workSchedule, WorkSchedule.Source.ExternalApp)
            }

            ServiceEventType.CHECK.value -> {
                val packageName = event.packageName
                val receiver = event.receiver
                val action = event.action
                MainApplication.notifyExternalAppAboutState(packageName, receiver, action)
            }
        }
    }

    /**
     * The default interval is 120000 ms. The point counts as fresh relative to that earlier
     * moment. Example: with a 60 s actuality window and a point stored 150 s ago, 150000 - 120000
     * = 30000 ms is within 60000, so it is returned.
     */
    fun getActualCoordinatesBackTime(timeIntervalBack: Long = 1000 * 60 * 2): LatLon? {
        val lastActualCoordinates = getLastActualCoordinates(RTime.exact - timeIntervalBack)
        return LatLon.fromTrackItem(lastActualCoordinates)
    }

    fun getLastActualCoordinates(fromTime: Long?): TrackItem? {
        val trackItem = RDatabase.getInstance(MainApplication.context)
            .useSelect("SELECT lat, lon, time FROM LastKnownTrackItem") { cursor ->
                TrackItem(
                    time = cursor.getLong(2),
                    lat = cursor.getDouble(0),
                    lon = cursor.getDouble(1)
                )
            }
        // With a null fromTime the stored point is returned whatever its age.
        if (fromTime != null) {
            // The actuality setting is in seconds, hence the factor 1000. A point newer than
            // fromTime gives a negative difference and is kept.
            if (trackItem != null && fromTime - trackItem.time > Settings.GPS.durationOfCoordinatesActuality * 1000L) {
                return null
            }
        }
        return trackItem
    }

    fun getLastActualCoordinatesTime(): Pair<Long?, Boolean> {
        val time = RDatabase.getInstance(MainApplication.context)
            .useSelect("SELECT time FROM LastKnownTrackItem") { cursor ->
                cursor.getLong(0)
            }
        // Valid only when a time exists and is inside the actuality window of now. The raw time is
        // still returned when it is stale.
        val valid =
            if (time != null && RTime.exact - time > Settings.GPS.durationOfCoordinatesActuality * 1000L) {
                false
            } else {
                time != null
            }
        return Pair(time, valid)
    }

    /**
     * The handler gets a point and a null reason. After 15 s with no fix, it gets the last fresh
     * point, which may be null, plus a readable reason.
     */
    fun waitForGPSCoordinates(handler: (TrackItem?, String?) -> Unit) {
        var timerExpired = false
        val time = RTime.exact
        // Passing the current time means the stored point must lie within the actuality window of
        // now.
        val lastActualCoordinates = getLastActualCoordinates(time)
        if (lastActualCoordinates != null) {
            handler(lastActualCoordinates, null)
            return
        }
        // Only onFinish matters; the 1 s ticks do nothing.
        val timer = object : CountDownTimer(15000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                timerExpired = true
                val state = TrackingService.gpsState()
                val reason = if (state.isNotOk) {
                    MainApplication.context.getString(R.string.gps_state_info, state.description)
                } else {
                    MainApplication.context.getString(R.string.unknown_error)
                }
                Logs.e(LOG_TAG, reason)
                // Re-reads the database with the original time, so a point saved meanwhile by
                // another request can still be delivered.
                handler(getLastActualCoordinates(time), reason)
            }
        }.start()
        getLocationProvider().requestSinglePoint(object : OnLocationReceivedListener {
            override fun onLocationReceived(trackItem: TrackItem) {
                // Cancelling stops onFinish, so the handler cannot run twice.
                timer.cancel()
                if (Settings.GPS.debugFakeMode) {
                    return
                }
                Logs.i(
                    LOG_TAG,
                    "wait.onLocationReceived: (${trackItem.lat}, ${trackItem.lon}) acc: ${trackItem.acc} spd: ${trackItem.spd} m/s"
                )
                // Saved before the handler runs, so later freshness checks and other waiters see
                // this fix.
                RDatabase.getInstance(MainApplication.context).saveLastTrackItem(trackItem)
                // If the timer has already fired, the handler has been called, and this point is
                // only stored.
                if (!timerExpired) {
                    handler(trackItem, null)
                }
            }
        })
    }

    /**
     * Same race as waitForGPSCoordinates with a 5 s limit. When the timer wins, no reason is
     * produced and the location may be null.
     */
    fun processObjectEvent(event: IncomingObjectEvent) {
        var timerExpired = false
        val time = RTime.exact
        // The event is dated back by its duration. Example: duration 30000 gives a creation time
        // 30000 before arrival, in the units of RTime.exact.
        val startTime = time - event.duration
        val lastActualCoordinates = getLastActualCoordinates(time)
        if (lastActualCoordinates != null) {
            processObjectEvent(startTime, lastActualCoordinates, event)
            return
        }
        val timer = object : CountDownTimer(5000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                timerExpired = true
                val location = getLastActualCoordinates(time)
                processObjectEvent(startTime, location, event)
            }
        }.start()
        getLocationProvider().requestSinglePoint(object : OnLocationReceivedListener {
            override fun onLocationReceived(trackItem: TrackItem) {
                timer.cancel()
                if (Settings.GPS.debugFakeMode) {
                    return
                }
                Logs.i(
                    LOG_TAG,
                    "onLocationReceived: (${trackItem.lat}, ${trackItem.lon}) acc: ${trackItem.acc} spd: ${trackItem.spd} m/s"
                )
                // Unlike waitForGPSCoordinates, the received point is not written as the last
                // known position here.
                if (!timerExpired) {
                    processObjectEvent(startTime, trackItem, event)
                }
            }
        })
    }

    /**
     * Also reachable directly, for callers that already have a time and location.
     */
    internal fun processObjectEvent(
        time: Long,
        location: TrackItem?,
        event: IncomingObjectEvent,
    ) {
        val locationLatLon = location?.let { LatLon(it.lat, it.lon) }
        val vendorLatLon = convertEventVendorGeoToCoordinate(event.vendorGeo, event.vendorId)
        val distance = distanceBetweenGeoPointsInMetersFastNullable(locationLatLon, vendorLatLon)
        // Check-in is 1.0 only when both positions are known and the distance is within the
        // default vendor radius. Example: radius 100, distance 80 gives 1.0. A missing location or
        // vendor position gives a null distance and 0.0.
        val complete = if (distance != null && distance <= Tariff.dbGetDefaultVendorRadiusOrZero()) 1.0 else 0.0
        val objectEvent = ObjectEvent(
            id = event.objectId,
            created = TimeX.getAsTimeX(time),
            duration = event.duration,
            lon = locationLatLon?.lon,
            lat = locationLatLon?.lat,
            vendorId = event.vendorId,
            vendorName = event.vendorName ?: "",
            vendorAddress = event.vendorAddress ?: "",
            vendorLat = vendorLatLon?.lat,
            vendorLon = vendorLatLon?.lon,
            checkin = complete,
            distance = distance,
            objectId = event.objectId,
            objectType = event.objectType,
            eventName = event.eventName,
            eventValue = event.eventValue.max(255),
            vendorIdPrefix = event.vendorIdPrefix?.toLongSafe(0L) ?: 0L
        )
        saveObjectEventAndVendorFromExternalApp(objectEvent)
    }

    private fun convertEventScheduleValueToWorkSchedule(schedule: String): WorkSchedule {
        val schedulePerDay = mutableListOf<WorkTimeAtDay>()
        // Entries are "key=value" separated by ';', and the last duplicate key wins. Blank entries
        // are skipped; any other entry without '=' makes the destructuring throw; text after a
        // second '=' is dropped.
        val hashMap = schedule.split(";").filter { it.isNotBlank() }.associate {
            val (k, v) = it.split("=")
            k to v
        }

        // An unparseable start falls back to 09:00 here. A missing one stays null and becomes
        // 09:00 below.
        val start = hashMap["start"]?.let {
            it.hhMMtoSecSafe ?: "0900".hhMMtoSec
        }
        // An unparseable end becomes 19:00, but a missing one becomes 22:00 further down.
        val end = hashMap["end"]?.let {
            it.hhMMtoSecSafe ?: "1900".hhMMtoSec
        }
        // A missing tz leaves the offset null, and it is saved as 0.
        val offsetTimeZoneSec = hashMap["tz"]?.let {
            RTime.parseTimeZoneToSecOffset(it)
        }
        // Only a missing key gives Monday to Friday. "days=" splits to a single empty string,
        // which is not empty as a list, so no day matches and every day is off.
        val days = hashMap["days"]?.split(",")?.takeIf { it.isNotEmpty() }
            ?: "1,2,3,4,5".split(",")

        // Week starts on Sunday, which the event value numbers as 7
        intArrayOf(7, 1, 2, 3, 4, 5, 6).forEach {
            // Matching is by exact string, so " 1" with a space would not match. Example:
            // "start=0800;days=1,3" gives Monday and Wednesday 08:00–22:00 and all other days off.
            val workTimeAtDay = if (days.contains(it.toString())) {
                WorkTimeAtDay(
                    start ?: "0900".hhMMtoSec,
                    end ?: "2200".hhMMtoSec
                )
            } else {
                // A zero start and end mark a day off.
                WorkTimeAtDay(0, 0)
            }
            schedulePerDay.add(workTimeAtDay)
        }

        return WorkSchedule(
            offset = offsetTimeZoneSec ?: 0,
            list = schedulePerDay
        )
    }

    /**
     * The geo text is "lat;lon". If either part is missing, unparseable or exactly zero, the
     * stored vendor coordinates are used.
     */
    private fun convertEventVendorGeoToCoordinate(vendorGeo: String?, vendorId: UUID): LatLon? {
        val vendorLat = vendorGeo?.substringBefore(";")?.toDoubleOrNull()
        val vendorLon = vendorGeo?.substringAfter(";")?.toDoubleOrNull()
        if (vendorLat != null && vendorLon != null && vendorLat != 0.0 && vendorLon != 0.0) {
            // More than two integer digits in latitude means the value is in NMEA format; the
            // longitude is then NMEA too, and so is any longitude beyond 180 degrees
            val lat = if (vendorLat.toInt().absoluteValue.toString().length > 2) {
                LocationProvider.convertNmeaToWgs84(vendorLat)
            } else {
                vendorLat
            }
            // Example: longitude 3736.5 is converted even with a decimal latitude because it
            // exceeds 180. With an NMEA latitude, a longitude of 37.6 is converted too.
            val lon = if (lat != vendorLat || vendorLon.absoluteValue > 180) {
                LocationProvider.convertNmeaToWgs84(vendorLon)
            } else {
                vendorLon
            }
            return LatLon(lat, lon)
        }
        return Vendor.dbGetLatLon(vendorId)
    }

    private fun getLocationProvider(): LocationProvider {
        // A new provider is created for every request.
        return LocationProvider.new(MainApplication.context)
    }

    private fun saveObjectEventAndVendorFromExternalApp(objectEvent: ObjectEvent) {
        var needGeocode = false

        // The stored vendor is read before the transaction and serves as the baseline for the
        // merge and the change check.
        val vendor = if (objectEvent.vendorId.isEmpty()) {
            null
        } else {
            Vendor.dbGet(objectEvent.vendorId)
        }

        val task = Task.newFrom(objectEvent)
        val event = Event.newFrom(objectEvent)

        // The task, the event and the vendor are written together in one transaction.
        RDatabase.getInstance(MainApplication.context).transaction {
            task.dbSave(true)
            event.dbSave()
            val newVendor = if (objectEvent.vendorId.isEmpty()) {
                null
            } else if (vendor == null) {
                Vendor(
                    id = objectEvent.vendorId,
                    name = objectEvent.vendorName,
                    address = objectEvent.vendorAddress,
                    lat = objectEvent.vendorLat ?: 0.0,
                    lon = objectEvent.vendorLon ?: 0.0,
                    phone = "",
                    comments = "",
                    lead = 0,
                    contacts = "",
                    archive = false,
                    distributorCode = objectEvent.vendorIdPrefix,
                    enCategory = null,
                    enFormat = null,
                    enState = null,
                    areaRadius = Tariff.dbGetDefaultVendorRadiusOrZero()
                )
            } else {
                // The stored record wins. Blank name and address and zero coordinates are filled
                // from the event, and the prefix replaces the stored code only when it is nonzero.
                Vendor(
                    id = objectEvent.vendorId,
                    name = vendor.name.ifBlank { objectEvent.vendorName },
                    address = vendor.address.ifBlank { objectEvent.vendorAddress },
                    lat = if (vendor.lat == 0.0) objectEvent.vendorLat ?: .0 else vendor.lat,
                    lon = if (vendor.lon == 0.0) objectEvent.vendorLon ?: .0 else vendor.lon,
                    archive = vendor.archive,
                    phone = vendor.phone,
                    comments = vendor.comments,
                    lead = vendor.lead,
                    contacts = vendor.contacts,
                    distributorCode = if (objectEvent.vendorIdPrefix == 0L) {
                        vendor.distributorCode
                    } else {
                        objectEvent.vendorIdPrefix
                    },
                    enCategory = vendor.enCategory,
                    enFormat = vendor.enFormat,
                    enState = vendor.enState,
                    areaRadius = vendor.areaRadius,
                )
            }
            // Writes only a new vendor or one whose merged record differs from the stored one. The
            // two cases pass different first arguments to dbSave.
            if (newVendor != null && (newVendor != vendor)) {
                newVendor.dbSave(if (vendor == null) 15 else 2, "saveObjectEventAndVendorFromExternalApp")
            }
            // A zero in either coordinate together with an address marks the vendor for geocoding.
            if (newVendor != null && ((newVendor.lat == .0 || newVendor.lon == .0) && newVendor.address.isNotBlank())) {
                needGeocode = true
            }
        }
        // Geocoding is started after the transaction has finished, not inside it.
        if (needGeocode) {
            GeocoderQueue.add(objectEvent.vendorId)
            GeocoderQueue.processQueue()
        }
    }
}
