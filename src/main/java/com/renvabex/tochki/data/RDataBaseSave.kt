/*
 * Stores server data and locally recorded data in the app's SQLite tables through extension
 * functions on RDatabase. The data covers the day track, the signed-in agent with provider and
 * schedule, classifiers and types, vendors with photos, tasks with events, and visit plans. Most
 * writers first read the affected local rows, then run one compiled INSERT OR REPLACE per item
 * inside a transaction block, choosing per column between the server value and the stored one.
 * Local edits are protected: vendor fields with FL_CHANGED bits set, tasks and events with a
 * non-zero changed column, and visit plans whose stored change time equals the server's are all
 * kept. Debug-track copies and fixed test data are written by a separate group of functions.
 */
package com.renvabex.tochki.data

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.entities.avatar.Avatar
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.entities.routes.todoList.ActualTrack
import com.renvabex.tochki.entities.routes.vplan.VPlan
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.bindStringOrNull
import com.renvabex.tochki.util.bindTimeX
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.bindUUIDOrNull
import com.renvabex.tochki.util.htmlFree
import com.renvabex.tochki.util.stringOrNull
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.toUUIDFromBase64
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.util.UUID
import kotlin.jvm.internal.Ref
import com.renvabex.tochki.util.RTime.dhms

/**
 * Returns whether anything stored for the day changed. When the server sends no point list, or
 * dbIsChanged reports no change, the result only reflects the length. Otherwise it is true after
 * the points are rewritten. startOfDay is a millisecond time, and the day spans the next 86400000
 * ms.
 */
fun RDatabase.saveTrackFromServerForDay(startOfDay: Long, info: RestControl.TrackInfo): Boolean {
	// distance is truncated before comparing, so a server value of 1234.9 is compared and stored
	// as 1234.
	val lengthFromServer = info.distance.toInt()
	// The stored length for the day; a TrackLength row is written only when the server value
	// differs from it.
	val currentLength = ActualTrack.getLengthForDay(startOfDay, null)

	if (currentLength != lengthFromServer) {
		// Сохраняем длину трека в любом случае. Даже если точки трека не определены.
		transaction {
			execSQL("INSERT OR REPLACE INTO TrackLength (time, length) VALUES ($startOfDay, $lengthFromServer)")
		}
	}

	// With no point list the stored points are left alone and only the length comparison decides
	// the result.
	val trackFromServer = info.list ?: return currentLength != lengthFromServer
	// When dbIsChanged reports that info matches the stored points, the existing TrackFromServer
	// rows stay and no rewrite happens.
	if ( ! ActualTrack.dbIsChanged(startOfDay, info) ) return currentLength != lengthFromServer

	// Сохраняем точки трека с сервера
	transaction {
		// Every stored server point of the day is dropped first, in the half-open range
		// [startOfDay, startOfDay + 86400000). A segment the server no longer sends therefore
		// leaves no rows behind.
		execSQL("DELETE FROM TrackFromServer WHERE time >= $startOfDay AND time < ${startOfDay + 86400000L}")
	}
	// Incremented only for non-empty segments, so stored segment numbers run 0, 1, 2… without gaps
	// even when the server sends empty segments.
	var segmentIdx = 0L

	for (segment in trackFromServer) {
		if (segment.points.isNotEmpty()) {

			var time = RTime.getFromRFC3339(segment.timeStart)
			// Points get evenly spread times. Example: start 10:00:00 and end 10:01:00 with 4
			// points give a step of 60000 / 4 = 15000 ms, so the times are +0, +15 s, +30 s and
			// +45 s. The last point lands one step before timeEnd.
			val timeStep = (RTime.getFromRFC3339(segment.timeEnd) - time) / segment.points.size

			transaction {
				// Compiled once per segment and rebound for each point; point[0] is stored as lat
				// and point[1] as lon.
				val statement = compileStatement("INSERT OR REPLACE INTO TrackFromServer (time, segment, lat, lon) VALUES (?, ?, ?, ?)")

				for (point in segment.points) {

					statement.bindLong(1, time)
					statement.bindLong(2, segmentIdx)
					statement.bindDouble(3, point[0])
					statement.bindDouble(4, point[1])

					statement.executeInsert()

					// The step is an integer division, so rounding loss stays uncorrected.
					// Example: 10000 ms over 3 points advances by 3333 ms each time.
					time += timeStep
				}
			}

			segmentIdx++
		}
    }
	// Reaching here means the points were rewritten, so the day counts as changed even when the
	// length was equal.
	return true
}

/**
 * Replaces the stored agent and, when one arrives, the provider, then chooses the work schedule
 * source. These table writes and the schedule save share one transaction block. The account name
 * and the tariff-based visit radius are updated after that block.
 */
fun RDatabase.saveUserAsAgentWithProvider(row: RestControl.UserAsAgent) {
	// Email and phone are reused only from the current account whose uid equals the incoming id.
	// For any other user both columns are bound as null.
	val currentUserAccount = UserAccount.dbGetCurrent()?.takeIf {
		it.uid == row.id
	}

	transaction {
		// Агент
		execSQL("DELETE FROM Users")

		with(row) {
			// The Avatar built from the row supplies the initials text and background color stored
			// with the user.
			val userAgent = Avatar(this)

			with (compileStatement("INSERT OR REPLACE INTO Users (id, name, type, email,  phone, aid, initialsText, initialsBgColor) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
				bindLong(1, id)
				// A blank name is replaced by the id in angle brackets, so id 42 gives "<42>". A
				// non-blank name is passed through htmlFree.
				bindString(2, if (name.isNotBlank()) name.htmlFree else "<$id>")
				bindLong(3, type.toLong())
				bindStringOrNull(4, currentUserAccount?.email)
				bindStringOrNull(5, currentUserAccount?.phone)
				// aidB64 is decoded from Base64 into a UUID and stored as the blob produced by
				// toByteArray().
				bindBlob(6, aidB64.toUUIDFromBase64().toByteArray())
				bindString(7, userAgent.mText)
				bindLong(8, userAgent.mBgColor.toLong())

				executeInsert()
			}
		}

		// Юрлицо
		row.provider?.let { providerRest ->
			execSQL("DELETE FROM Providers")

			// Providers is cleared only inside this block, so a row without a provider leaves the
			// previously stored provider untouched.
			val avatar = Avatar(providerRest)

			// Optional values fall back to empty strings: comments, schedule JSON and tariff from
			// the provider, and permissions and options taken from the user row rather than the
			// provider.
			with (compileStatement("INSERT OR REPLACE INTO Providers (id, name, phone, address, email, site, comments, aid, initialsText, initialsBgColor, schedule, tariff, permissions, options) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {

				bindLong(1, providerRest.id)
				bindString(2, if (providerRest.name.isNotBlank()) providerRest.name.htmlFree else "<${providerRest.id}>")
				bindString(3, providerRest.phone)
				bindString(4, providerRest.address.htmlFree)
				bindString(5, providerRest.email)
				bindString(6, providerRest.site)
				bindString(7, providerRest.comments?.htmlFree ?: "")
				bindBlob(8, providerRest.aidB64.toUUIDFromBase64().toByteArray())
				bindString(9, avatar.mText)
				bindLong(10, avatar.mBgColor.toLong())
				bindString(11, providerRest.schedule?.toJson() ?: "")
				bindString(12, providerRest.tariff?.toString() ?: "")
				bindString(13, row.permissions?.toString() ?: "")
				bindString(14, row.options?.toString() ?: "")

				executeInsert()
			}
		}

		// Рабочий график
		if (row.scheduleIsEnabled == false) {
			// Рабочий график выключен
			Settings.GPS.Schedule.save(null, RTime.exact, WorkSchedule.Source.PersonalSchedule )
		} else if (row.schedule != null) {
			// Schedule priority when scheduleIsEnabled is not explicitly false: the personal
			// schedule first, then the provider's schedule, then the tracking metadata read as
			// JSON. A null scheduleIsEnabled follows this path just like true. Each save records
			// the Source it came from.
			Settings.GPS.Schedule.save(row.schedule, RTime.exact, WorkSchedule.Source.PersonalSchedule )
		} else if (row.provider?.schedule != null) {
			Settings.GPS.Schedule.save(row.provider?.schedule, RTime.exact, WorkSchedule.Source.ProviderWorkSchedule)
		} else {
			// Через метаданные
			row.trackingScheduleMeta?.let {
				// When the metadata is absent as well, no schedule is saved and the previously
				// stored one remains.
				Settings.GPS.Schedule.save(WorkSchedule.fromJsonOrNull(false, it.toString()), RTime.exact, WorkSchedule.Source.ProviderMeta)
			}
		}
	}

	// Stored as received, without the htmlFree step or the blank-name fallback used for the Users
	// row.
	Settings.Account.name = row.name

	// Тариф
	Tariff.update()
	// toInt truncates the tariff radius, for example 50.0 to 50 and 75.9 to 75. The setting is
	// written only when it differs from the current accuracy.
	val tariffRadius = Tariff.dbGetDefaultVendorRadiusOr50().toInt()
	if (Settings.GPS.accuracyOfDeterminingVisit != tariffRadius) {
		Settings.GPS.accuracyOfDeterminingVisit = tariffRadius
	}
}

//region Track

fun RDatabase.saveTrackItem(trackItem: TrackItem) {
	// With useFullTrackFix on, the point goes only to TrackDebug. With it off, the point goes to
	// Track, and also to TrackDebug when saveDebugTrack is set. LastKnownTrackItem is updated
	// afterwards, outside this block, in every case.
	transaction {
		if ( ! Settings.GPS.useFullTrackFix) {
			with (compileStatement("INSERT OR REPLACE INTO Track (id, acc, gps, lat, lon, spd, src, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {

				bindUUID(1,trackItem.id)
				bindDouble(2,trackItem.acc.toDouble())
				bindLong(3,trackItem.gps.toLong())
				bindDouble(4,trackItem.lat)
				bindDouble(5,trackItem.lon)
				bindDouble(6,trackItem.spd.toDouble())
				bindLong(7,trackItem.src.toLong())
				bindLong(8,trackItem.time)

				executeInsert()
			}
		}
		if (Settings.GPS.saveDebugTrack || Settings.GPS.useFullTrackFix) {
			with (compileStatement("INSERT OR REPLACE INTO TrackDebug (timeStr, acc, gps, lat, lon, spd, src, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
				// TrackDebug rows carry RTime.getDtz text of the time in place of the item id.
				bindString(1,RTime.getDtz(trackItem.time))
				bindDouble(2,trackItem.acc.toDouble())
				bindLong(3,trackItem.gps.toLong())
				bindDouble(4,trackItem.lat)
				bindDouble(5,trackItem.lon)
				bindDouble(6,trackItem.spd.toDouble())
				bindLong(7,trackItem.src.toLong())
				bindLong(8,trackItem.time)

				executeInsert()
			}
		}
	}

	saveLastTrackItem(trackItem)
}

/**
 * Clears today's debug, smoothed, optimize and send-report rows; Track and TrackFromServer are not
 * touched. The day bounds come from startAndEndOfDay(true), and the upper bound is compared with
 * <=.
 */
fun RDatabase.clearTodayTrack() {
	val (timeMin, timeMax) = TimeX.exact.startAndEndOfDay(true)

	transaction {
		// debug track
		execSQL("DELETE FROM TrackDebug WHERE time >= ${timeMin.time} AND time <= ${timeMax.time}")
		execSQL("DELETE FROM TrackSmoothed WHERE time >= ${timeMin.time} AND time <= ${timeMax.time}")
		execSQL("DELETE FROM TrackOptimizeReport WHERE time >= ${timeMin.time} AND time <= ${timeMax.time}")
		// Send reports are deleted from the start of today onward with no upper bound, so rows
		// with later times go too.
		execSQL("DELETE FROM TrackSendReport WHERE time >= ${timeMin.time}")
	}
}

/**
 * Copies the debug track of fromDate onto toDate by shifting every point by the whole-day
 * difference. Only shifted times inside timeMin..timeMax (inclusive) are kept. The target day's
 * smoothed, optimize and send-report rows are then cleared.
 */
fun RDatabase.copyTrackFrom(fromDate: TimeX,
							toDate: TimeX,
							timeMin: TimeX,
							timeMax: TimeX) {
	val (timeFromMin, timeFromMax) = fromDate.startAndEndOfDay()
	// The source day is read as a half-open range, and ORDER BY time makes the copies go in
	// chronologically.
	val query = "SELECT timeStr, acc, gps, lat, lon, spd, src, time FROM TrackDebug WHERE time >= ${timeFromMin.time} AND time < ${timeFromMax.time} ORDER BY time"

	val timeTrackItems = mutableListOf<TrackItem>()
	use {
		val cursor = rawQuery(query, null)
		while (cursor.moveToNext()) {
			// timeStr (column 0) is not read; it is rebuilt below from the shifted time.
			timeTrackItems += TrackItem(
				acc = cursor.getFloat(1),
				gps = cursor.getInt(2),
				lat = cursor.getDouble(3),
				lon = cursor.getDouble(4),
				spd = cursor.getFloat(5),
				src = cursor.getInt(6),
				time = cursor.getLong(7)
			)
		}
		cursor.close()
	}

	// сдвиг времени точек на разницу между днями
	val timeShift = toDate.startOfDay.time - fromDate.startOfDay.time
	val (timeToMin, timeToMax) = toDate.startAndEndOfDay(true)

	transaction {
		// The target day's debug track is wiped first, so the copy replaces that day instead of
		// merging into it.
		execSQL("DELETE FROM TrackDebug WHERE time >= ${timeToMin.time} AND time <= ${timeToMax.time}")

		with(compileStatement("INSERT OR REPLACE INTO TrackDebug (timeStr, acc, gps, lat, lon, spd, src, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
			for (item in timeTrackItems) {
				val newTime = item.time + timeShift
				// Points that fall outside the caller's window after shifting are dropped. A
				// window covering only the morning keeps only the morning points.
				if (newTime in timeMin.time..timeMax.time) {
					bindString(1, RTime.getDtz(newTime))
					bindDouble(2, item.acc.toDouble())
					bindLong(3, item.gps.toLong())
					bindDouble(4, item.lat)
					bindDouble(5, item.lon)
					bindDouble(6, item.spd.toDouble())
					bindLong(7, item.src.toLong())
					bindLong(8, newTime)

					executeInsert()
				}
			}
		}

		// debug track
		execSQL("DELETE FROM TrackSmoothed WHERE time >= ${timeToMin.time} AND time <= ${timeToMax.time}")
		execSQL("DELETE FROM TrackOptimizeReport WHERE time >= ${timeToMin.time} AND time <= ${timeToMax.time}")
		// As in clearTodayTrack, send reports from the target day's start onward are removed
		// without an upper bound.
		execSQL("DELETE FROM TrackSendReport WHERE time >= ${timeToMin.time}")
	}
}

/**
 * Every call binds the same id, UUID(0, 0). With INSERT OR REPLACE, each new item therefore
 * replaces the previous one wherever id is unique in LastKnownTrackItem.
 */
fun RDatabase.saveLastTrackItem(trackItem: TrackItem) {
	transaction {
		with (compileStatement("INSERT OR REPLACE INTO LastKnownTrackItem (id, acc, gps, lat, lon, spd, src, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {

			bindUUID(1,UUID(0,0))
			bindDouble(2,trackItem.acc.toDouble())
			bindLong(3,trackItem.gps.toLong())
			bindDouble(4,trackItem.lat)
			bindDouble(5,trackItem.lon)
			bindDouble(6,trackItem.spd.toDouble())
			bindLong(7,trackItem.src.toLong())
			bindLong(8,trackItem.time)

			executeInsert()
		}
	}
}

//endregion Track

//region Классификаторы

private fun saveClassifier(database: RDatabase, tableName: String, list: List<RestControl.ClassifierItem>?) {
	// Full replace: every row of tableName is deleted, and the list is inserted in the same
	// transaction block. A null list leaves the table empty. tableName is spliced into the SQL
	// text; its only caller here passes fixed table names.
	database.transaction {
		execSQL("DELETE FROM $tableName")
		list?.let {
			with (compileStatement("INSERT OR REPLACE INTO $tableName (id, name) VALUES (?, ?)")) {
				for (item in it) {
					// idB64 is decoded from Base64 into the UUID key of the row.
					bindUUID(1, item.idB64.toUUIDFromBase64())
					bindString(2, item.name)

					executeInsert()
				}
			}
		}
	}
}

/**
 * Each table is replaced in its own transaction block, so categories, formats and statuses are
 * written one after another rather than in a single block.
 */
fun RDatabase.saveClassifiers(data: RestControl.Classifiers) {
	saveClassifier(this, "VendorsCategories", data.categories)
	saveClassifier(this, "VendorsFormats", data.formats)
	saveClassifier(this, "VendorsStates", data.statuses)
}

//endregion Классификаторы

fun RDatabase.saveTaskTypes(list: List<RestControl.TaskType>, clearBefore: Boolean) {
	Logs.i(RDatabase.LOG_TAG,"saveTaskTypes: new size = ${list.size}, clearBefore = $clearBefore TaskTypesCache***")
	transaction {
		// clearBefore true makes the call a full replace. With false, rows are upserted by id and
		// rows missing from list stay as they are.
		if (clearBefore) {
			execSQL("DELETE FROM TaskTypes")
		}
		with (compileStatement("INSERT OR REPLACE INTO TaskTypes (id, name, comments, template, colorName, archive) VALUES (?, ?, ?, ?, ?, ?)")) {
			for (item in list) {
				bindUUID(1, item.idB64.toUUIDFromBase64())
				bindString(2, item.name)
				bindStringOrNull(3, item.comments)
				bindStringOrNull(4, item.template)
				bindString(5, item.color)
				bindLong(6, if (item.archived) 1L else 0L)

				executeInsert()
			}
		}
	}
}

fun RDatabase.saveEventTypes(list: List<RestControl.EventType>, clearBefore: Boolean) {
	// Same replace-or-upsert rule as saveTaskTypes, with resultType stored as a Long and archived
	// mapped to 1 or 0.
	Logs.i(RDatabase.LOG_TAG,"saveEventTypes: new size = ${list.size}, clearBefore = $clearBefore")
	transaction {
		if (clearBefore) {
			execSQL("DELETE FROM EventTypes")
		}
		with (compileStatement("INSERT OR REPLACE INTO EventTypes (id, name, comments, template, resultType, archive) VALUES (?, ?, ?, ?, ?, ?)")) {
			for (item in list) {
				bindUUID(1, item.idB64.toUUIDFromBase64())
				bindString(2, item.name)
				bindStringOrNull(3, item.comments)
				bindStringOrNull(4, item.template)
				bindLong(5, item.resultType.toLong())
				bindLong(6, if (item.archived) 1L else 0L)

				executeInsert()
			}
		}
	}
}

fun RDatabase.saveRoutes(list: List<RestControl.Route>, clearBefore: Boolean) {
	Logs.i(RDatabase.LOG_TAG,"saveRoutes: new size = ${list.size}, clearBefore = $clearBefore")
	transaction {
		if (clearBefore) {
			execSQL("DELETE FROM Routes")
		}
		with (compileStatement("INSERT OR REPLACE INTO Routes (id, time, timeStr, name, comments, archive) VALUES (?, ?, ?, ?, ?, ?)")) {
			for (item in list) {
				bindUUID(1, item.idB64.toUUIDFromBase64())
				// The server's RFC 3339 time string is parsed into milliseconds. The row stores
				// both that number and RTime.getDtz text built from it.
				val itemTime = RTime.getFromRFC3339(item.timeStr)
				bindLong(2, itemTime)
				bindString(3, RTime.getDtz(itemTime))
				bindString(4, item.name)
				bindStringOrNull(5, item.comments)
				bindLong(6, if (item.archived) 1L else 0L)

				executeInsert()
			}
		}
	}
}

/**
 * Loads the stored vendors whose ids appear in ids and returns them keyed by id. ids is a
 * comma-separated list of toSQLiteString literals placed straight into IN (…). The query goes
 * through RDatabase.getInstance rather than the receiver.
 */
fun RDatabase.getVendors(ids: String): Map<UUID, VendorDB> {
	return mutableMapOf<UUID, VendorDB>().also {
	 	RDatabase
	 		 .getInstance(MainApplication.context)
	 		 .use {
				 val cursor = rawQuery(
					 "SELECT id, name, address, lat, lon, phone, comments, lead, " +
						 "contacts, archive, changed, syncError, distributorCode, " +
						 "enCategory, enFormat, enState, imageDefault, timeSaveDebug, " +
						 "areaRadius " +
					 "FROM Vendors " +
					 "WHERE id IN ($ids)",
					 null
				 )
				 while (cursor.moveToNext()) {
					 // A null blob, or one that is not 16 bytes, becomes UUID(0, 0). All such rows
					 // share that map key, and the last one read wins.
					 val vendorId = cursor.getBlob(0)?.let { userId ->
						when (userId.size) {
							16 -> UUIDx.fromBytes(userId)
							else -> UUID(0, 0)
						}
					} ?: UUID(0, 0)

					// VendorDB's argument order differs from the SELECT order. areaRadius (column
					// 18) follows lat and lon, and imageDefault (column 16) comes before category,
					// format and state (columns 13 to 15). Nullable text columns are checked with
					// isNull first.
					val skip = VendorDB(
						 vendorId,
						 cursor.getString(1),
						 cursor.getString(2),
						 cursor.getDouble(3),
						 cursor.getDouble(4),
						 cursor.getDouble(18),
						 if (cursor.isNull(5)) null else cursor.getString(5),
						 if (cursor.isNull(6)) null else cursor.getString(6),
						 cursor.getLong(7),
						 if (cursor.isNull(8)) null else cursor.getString(8),
						 cursor.getLong(9),
						 cursor.getLong(10),
						 cursor.getLong(11),
						 cursor.getLong(12),
						 cursor.getBlob(16)?.let { userId ->
							when (userId.size) {
								// For the optional UUID columns, a blob of the wrong size gives
								// null rather than UUID(0, 0).
								16 -> UUIDx.fromBytes(userId)
								else -> null
							}
						 },
						 cursor.getBlob(13)?.let { userId ->
							when (userId.size) {
								16 -> UUIDx.fromBytes(userId)
								else -> null
							}
						 },
						 cursor.getBlob(14)?.let { userId ->
							when (userId.size) {
								16 -> UUIDx.fromBytes(userId)
								else -> null
							}
						 },
						 cursor.getBlob(15)?.let { userId ->
							when (userId.size) {
								16 -> UUIDx.fromBytes(userId)
								else -> null
						     } },
						 if (cursor.isNull(17)) null else cursor.getString(17))

					 it[vendorId] = skip
				 }
				 cursor.close()
   			}
	}
}

/**
 * Writes a lazy vendor list in chunks, merging each vendor with its stored row. With
 * archiveOtherVendors set, it then archives unchanged, non-lead vendors that are missing from the
 * list. An empty list with archiveOtherVendors false returns without touching the database.
 */
fun RDatabase.saveVendorsNew(list: List<RestControl.VendorLazy>, archiveOtherVendors: Boolean) {
	if (!archiveOtherVendors && list.isEmpty()) return

	// радиус вендора по умолчанию
	val minRadius = Tariff.dbGetDefaultVendorRadiusOr50()

	// сохранение чанками по 31 вендору
	var idx = 0
	while (idx <= list.lastIndex) {
		// Example: 70 vendors give the ranges 0..30, 31..61 and 62..69. Each chunk does its own
		// read through getVendors and its own write transaction.
		val chunkEnd = (idx + 30).coerceAtMost(list.lastIndex)

		list.saveRange(
			this,
			archiveOtherVendors = archiveOtherVendors,
			defaultRadius = minRadius,
			range = IntRange(idx, chunkEnd)
		)

		idx = chunkEnd + 1
	}

	if (archiveOtherVendors) {
		// Ids for the archive step come from the whole list, not from a single chunk.
		val listOfVendorIds = list.map { item ->
			item.idB64.toUUIDFromBase64().toSQLiteString()
		}.joinToString(separator = ",")

		// With an empty list no NOT IN clause is added, so every unchanged non-lead vendor is
		// archived.
		val andVendorNotIn = when (listOfVendorIds.isEmpty()) {
			true -> ""
			else -> "AND id NOT IN ($listOfVendorIds)"
		}

		RDatabase.getInstance(MainApplication.context)
			.transaction {
				// Vendors with changed = 0 are the only ones touched, and lead <> 1 keeps lead
				// vendors out of the archive step.
				execSQL("UPDATE Vendors SET changed = 0, archive = 1 WHERE changed = 0 AND lead <> 1 $andVendorNotIn")
			}
	}
}

/**
 * Writes the vendors at the indexes in range. Their stored rows are read in one query first, then
 * each Vendors row is built from server fields merged with local ones. Name and address follow
 * FL_CHANGED_MAIN. Phone, comments, contacts, changed, syncError, classifier ids, image and
 * timeSaveDebug are always taken from the stored row, or null or 0 for a vendor not yet stored.
 */
private fun List<RestControl.VendorLazy>.saveRange(
	database: RDatabase,
	archiveOtherVendors: Boolean,
	defaultRadius: Double,
	range: IntRange,
) {
	var listOfVendorIds = ""
	for (idx in range) {
		// Builds the IN list for getVendors. For example, three vendors give "a,b,c", where each
		// item is a toSQLiteString literal.
		this[ idx ].idB64.toUUIDFromBase64().toSQLiteString().let {
			listOfVendorIds = if (listOfVendorIds.isEmpty()) {
				it
			} else {
				"$listOfVendorIds,$it"
			}
		}
	}

	val fromDB = database.getVendors(listOfVendorIds)

	database.transaction {
		// Compiled once per chunk and rebound for every vendor. All 19 parameters are bound on
		// each pass, so no value carries over from the previous vendor.
		val saveEntity = compileStatement("INSERT OR REPLACE INTO Vendors (id, name, address, lat, lon, archive, lead, phone, comments, contacts, changed, syncError, distributorCode, enCategory, enFormat, enState, imageDefault, timeSaveDebug, areaRadius) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")

		for (idx in range) {
			val vendorRest = this@saveRange[idx]

			val vendorId = vendorRest.idB64.toUUIDFromBase64()

			val vendor = fromDB[vendorId]

			with(vendorRest) {
				// основные данные изменены на устройстве
				val changedMain = vendor != null && (vendor.changed and Vendor.FL_CHANGED_MAIN.toLong()) != 0L

				saveEntity.bindUUID(1, vendorId)
				// changedMain can be true only when vendor is non-null, so the !! here and on the
				// address never meets null.
				saveEntity.bindString(2, if (changedMain) vendor!!.name else name)

                saveEntity.bindString(3, if (changedMain) vendor!!.address else address)

				// Coordinates: the server pair when both values are non-null and non-zero,
				// otherwise the stored pair when both are non-zero, otherwise 0.0, 0.0. For
				// example, a server lat of 55.7 with lon 0.0 falls back to the stored point.
				if (lat != null && lat != 0.0 && lon != null && lon != 0.0) {
					saveEntity.bindDouble(4, lat!!)
					saveEntity.bindDouble(5, lon!!)
				} else if (vendor != null && vendor.lat != 0.0 && vendor.lon != 0.0) {
					saveEntity.bindDouble(4, vendor.lat)
					saveEntity.bindDouble(5, vendor.lon)
				} else {
					saveEntity.bindDouble(4, 0.0)
					saveEntity.bindDouble(5, 0.0)
				}

				// Archive flag: without archiveOtherVendors, a server true archives the vendor and
				// anything else keeps the stored flag (0 for a new vendor). With
				// archiveOtherVendors, the server flag alone decides, and null counts as 0.
				saveEntity.bindLong(6, when {
					!archiveOtherVendors -> when (archive) {
						true -> 1L
						else -> vendor?.archive ?: 0L
					}

					archive == true -> 1L
                    else -> 0L
				})

				saveEntity.bindLong(7, lead.toLong())
				saveEntity.bindStringOrNull(8, vendor?.phone)
				saveEntity.bindStringOrNull(9, vendor?.comments)
				saveEntity.bindStringOrNull(10, vendor?.contacts)
				saveEntity.bindLong(11, vendor?.changed ?: 0L)
				saveEntity.bindLong(12, vendor?.syncError ?: 0L)
                // A non-zero server distributorCode wins; a server code of 0 keeps the stored
                // code, or 0.
                saveEntity.bindLong(13, when {
                    distributorCode == 0L -> vendor?.distributorCode ?: 0L
                    else -> distributorCode
                })

				saveEntity.bindUUIDOrNull(14, vendor?.enCategory)
				saveEntity.bindUUIDOrNull(15, vendor?.enFormat)
				saveEntity.bindUUIDOrNull(16, vendor?.enState)
				saveEntity.bindUUIDOrNull(17, vendor?.imageDefaultId)

                saveEntity.bindStringOrNull(18, vendor?.timeSaveDebug)

				// Radius order: the server value if non-null and non-zero, then the stored value
				// if non-zero, then defaultRadius from the tariff.
				saveEntity.bindDouble(19, when {
					this.areaRadius != null && this.areaRadius != 0.0 -> this.areaRadius!!
					vendor != null && vendor.areaRadius != 0.0 -> vendor.areaRadius!!
					else -> defaultRadius
				})

				saveEntity.executeInsert()
			}
		}
	}
}

/**
 * Merges one detailed vendor from the server with its stored row, then syncs the vendor's photo
 * list. Unlike saveRange, phone, comments, category, format, state and image come from the server
 * unless FL_CHANGED_MAIN is set. Contacts come from the server unless FL_CHANGED_CONTACTS is set.
 * A non-zero stored distributorCode beats the server's.
 */
fun RDatabase.saveVendorNew(vendorRest: RestControl.VendorDetailed) {
	// радиус вендора по умолчанию
	val minRadius = Tariff.dbGetDefaultVendorRadiusOr50()
	val vendorId = vendorRest.idB64.toUUIDFromBase64()

	val vendors = getVendors(vendorId.toSQLiteString())
	val vendor = if (vendors.isEmpty()) null else vendors[vendorId]

	// изменения на устройстве: 2 - основные данные, 4 - контакты (флаги Vendor)
	val changedMain = vendor != null && (vendor.changed and Vendor.FL_CHANGED_MAIN.toLong()) != 0L
    val changedContacts = vendor != null && (vendor.changed and Vendor.FL_CHANGED_CONTACTS.toLong()) != 0L

	// With both flags set nothing is written. Because this returns from the function, the photo
	// sync below is skipped as well.
	if ( changedMain && changedContacts ) return

    transaction {
		with (compileStatement("INSERT OR REPLACE INTO Vendors (id, name, address, lat, lon, archive, lead, phone, comments, contacts, changed, syncError, distributorCode, enCategory, enFormat, enState, imageDefault, timeSaveDebug, areaRadius) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			with(vendorRest) {
				bindUUID(1, vendorId)

				bindString(2, when {
					changedMain -> vendor!!.name
					else -> name
                })

                bindString(3, when {
					changedMain -> vendor!!.address
					else -> address
				})

				if (lat != null && lat != 0.0 && lon != null && lon != 0.0) {
					bindDouble(4, lat!!)
					bindDouble(5, lon!!)
				} else if (vendor != null && vendor.lat != 0.0 && vendor.lon != 0.0) {
					bindDouble(4, vendor.lat)
					bindDouble(5, vendor.lon)
				} else {
					bindDouble(4, 0.0)
					bindDouble(5, 0.0)
				}

				// A server true archives the vendor; anything else keeps the stored flag. This
				// path therefore never clears a stored archive flag, and a new vendor gets 0.
				bindLong(6, when {
					archive == true -> 1L

					else -> vendor?.archive ?: 0L
                })

				bindLong(7, lead.toLong())

                bindStringOrNull(8, when {
					changedMain -> vendor!!.phone

					else -> phone
                })

                bindStringOrNull(9, when {
					changedMain -> vendor!!.comments

					else -> comments
                })

                // Contacts follow bit 4, while phone and comments follow bit 2.
                bindStringOrNull(10, when {
					changedContacts -> vendor!!.contacts

					else -> contacts?.stringOrNull
                })

                bindLong(11, vendor?.changed ?: 0L)

				bindLong(12, vendor?.syncError ?: 0L)

                bindLong(13, when {
					vendor != null && vendor.distributorCode != 0L -> vendor.distributorCode

					else -> distributorCode
                })

				bindUUIDOrNull(14, when {
					changedMain -> vendor!!.enCategory

					else -> category?.idB64?.toUUIDFromBase64()
                })

				bindUUIDOrNull(15, when {
					changedMain -> vendor!!.enFormat

					else -> format?.idB64?.toUUIDFromBase64()
                })

				bindUUIDOrNull(16, when {
					changedMain -> vendor!!.enState

					else -> state?.idB64?.toUUIDFromBase64()
                })

				bindUUIDOrNull(17, when {
					changedMain -> vendor!!.imageDefaultId

					else -> imageDefaultIdB64?.toUUIDFromBase64()
                })

                bindStringOrNull(18, vendor?.timeSaveDebug)

				bindDouble(19, when {
					areaRadius != null && areaRadius != 0.0 -> areaRadius!!

					vendor != null && vendor.areaRadius != 0.0 -> vendor.areaRadius!!

					else -> minRadius
				})

				executeInsert()
			}
		}
	}

	// Фотографии
	vendorRest
		.images
		?.let { photosFromServer ->
			if (photosFromServer.isNotEmpty()) {
				// The server sent photos, so this vendor's stored photo ids are loaded to match
				// each server photo against them.
				val query ="SELECT photoId FROM VendorsPhotos WHERE vendorId = ${vendorId.toSQLiteString()}"
				val photoIds = mutableListOf<UUID>()
				use {
					val cursor = rawQuery(query, null)
					while (cursor.moveToNext()) {
						val photoId = cursor.getBlob(0)?.let {
							when (it.size) {
								// A stored blob of the wrong size enters the list as UUID(0, 0).
								16 -> UUIDx.fromBytes(it)
								else -> UUID(0, 0)
							}
						} ?: UUID(0, 0)

						photoIds += photoId
					}
					cursor.close()
				}

				transaction {
					val photoStatement = compileStatement("INSERT OR REPLACE INTO VendorsPhotos (vendorId, distributorCode, photoId, time, timeStr, fileName, archive, changed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")
					vendorRest.images?.forEach {
						vendorPhoto ->

						val photoId = vendorPhoto.idB64.toUUIDFromBase64()

						// Example: stored {A, B, C} and server {B, D}. D is inserted, B is removed
						// from the list and its row kept as is, and A and C remain in the list for
						// deletion below.
						photoIds.indexOf(photoId).let {
							when (it) {
								-1 -> {
									// A new photo row starts with distributorCode 0, an empty
									// fileName, archive 0 and changed 0. Its time comes from the
									// server's created string.
									photoStatement.bindUUID(1, vendorId)
									photoStatement.bindLong(2, 0)

									photoStatement.bindUUID(3, photoId)

									val time = RTime.getFromRFC3339(vendorPhoto.created)

									photoStatement.bindLong(4, time)
									photoStatement.bindString(5, RTime.getDtz(time))
									photoStatement.bindString(6, "")
									photoStatement.bindLong(7, 0)

									photoStatement.bindLong(8, 0)

									photoStatement.executeInsert()
								}

								else -> photoIds.removeAt(it)
							}
						}
					}

					// оставшиеся  photoIds надо удалить
					if (photoIds.isNotEmpty()) {
						val listOfPhotoIds =
							photoIds
								.map {
									uuid -> uuid.toSQLiteString()
								}.joinToString(",")

						// Only rows with changed = 0 are deleted, so locally changed photos
						// survive even when the server no longer lists them.
						execSQL("DELETE FROM VendorsPhotos WHERE vendorId = ${vendorId.toSQLiteString()} AND changed = 0 AND photoId IN ($listOfPhotoIds)")
					}
				}
				// Returns so that the delete-all step below runs only when images is null or
				// empty.
				return
			}
		}

	transaction {
		// The server sent no photos, so every unchanged photo of this vendor is removed.
		execSQL("DELETE FROM VendorsPhotos WHERE vendorId = ${vendorId.toSQLiteString()} AND changed = 0")
	}
}

//region Tasks

fun RDatabase.fixTableTasksDone() {
	// Counts tasks with done = -1. A null result from useSelect counts as 0, and a count of 0 ends
	// the call without a write.
	val wrongTasksNumber = RDatabase
		.getInstance(MainApplication.context)
		.useSelect("SELECT count(*) FROM Tasks WHERE done = -1") {
			it.getInt(0)
		} ?: 0

	if (wrongTasksNumber == 0) return

	Logs.i(RDatabase.LOG_TAG, "fixTaskDone: found wrong tasks number = $wrongTasksNumber")

	RDatabase.getInstance(MainApplication.context).transaction {
		// All such tasks are reset to done = 0 with one UPDATE.
		execSQL("UPDATE Tasks SET done = 0 WHERE done = -1")
	}
}

/**
 * Upserts server tasks, then their events, in two passes. A task or event that is not archived and
 * has changed <> 0 locally is skipped, so local edits are not overwritten. Visit-plan tasks get
 * source 2 and keep a stored non-zero vpTaskTime. Each pass reads its skip set before opening its
 * transaction block.
 */
fun RDatabase.saveTasksAndEventsNew(list: List<RestControl.Task>) {
	val changedTasks = mutableListOf<UUID>()
	RDatabase
		.getInstance(MainApplication.context)
		.use {
			val cursor = rawQuery("SELECT id FROM Tasks WHERE changed <> 0 AND archive <> 1", null)
			while (cursor.moveToNext()) {
				val taskId = cursor.getBlob(0)?.let {
					userId ->
					when (userId.size) {
						16 -> UUIDx.fromBytes(userId)
						else -> UUID(0, 0)
					}
				} ?: UUID(0, 0)

				changedTasks += taskId
			}
			cursor.close()
		}

	// Sorted with UUID.compareTo, the same comparison the binarySearch below uses; the search only
	// works on a list in this order.
	changedTasks.sortWith {
		chId1, chId2 ->
		chId1.compareTo(chId2)
	}

	Logs.i(RDatabase.LOG_TAG, "saveTasksAndEventsNew() - changed tasks: ${changedTasks.size}")

	// Collects the ids of server tasks that carry vpTaskIdB64, then reads their stored non-zero
	// vpTaskTime values. The result is null when no such task has an id; otherwise it is a list
	// sorted by id for binarySearch.
	val visitPlanTasks = run {
		var listOfVisitPlanTaskIds = ""
		for (task in list) {
			if (task.vpTaskIdB64.isNullOrEmpty()) continue

			// Tasks without an id are left out of the IN list.
			val id = task.idB64?.toUUIDFromBase64()?.toSQLiteString() ?: continue

			listOfVisitPlanTaskIds = when {
				listOfVisitPlanTaskIds == "" -> id
				else -> "$listOfVisitPlanTaskIds,$id"
			}
		}

		listOfVisitPlanTaskIds.ifEmpty { null }
		?.let {
			listOfTaskIds ->
			val tasks = mutableListOf<Pair<UUID, Long>>()
			RDatabase
				.getInstance(MainApplication.context)
				.use {
					val cursor = rawQuery(
						"SELECT id, vpTaskTime FROM Tasks WHERE vpTaskTime <> 0 AND id IN ($listOfTaskIds)",
						null
					)
					while (cursor.moveToNext()) {
						val taskId = cursor.getBlob(0)?.let { userId ->
							when (userId.size) {
								16 -> UUIDx.fromBytes(userId)
								else -> UUID(0, 0)
							}
						} ?: UUID(0, 0)

						val taskVpTaskTime = cursor.getLong(1)

						tasks += taskId to taskVpTaskTime
					}
					cursor.close()
				}
			tasks.sortWith { first, second -> first.first.compareTo(second.first) }
			tasks
		}
	}

	if (visitPlanTasks != null && visitPlanTasks.isNotEmpty()) {
		Logs.i(RDatabase.LOG_TAG, "saveTasksAndEventsNew() - visit plan tasks in DB: ${visitPlanTasks.size}")
	}

	RDatabase.getInstance(MainApplication.context).transaction {
		val taskStatement = compileStatement("INSERT OR REPLACE INTO Tasks (id, time, duration, vendorId, name, done, source, archive, changed, syncError, routeId, typeId, vpTaskId, vpTaskTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
		for (taskRest in list) {
			val updateTask = taskRest.idB64?.toUUIDFromBase64() ?: continue
			// A found index (>= 0) means the task was edited locally and is not archived, so the
			// server version is skipped.
			val changedIndex = changedTasks.binarySearch { it.compareTo(updateTask) }
			// Если задача есть в списке изменений (changed <> 0) - не обновляем задачу, берем из базы
			if (changedIndex >= 0) {
				continue
			}

			taskStatement.bindUUID(1, updateTask)
			taskStatement.bindLong(2, RTime.getFromRFC3339(taskRest.timeStr))
			taskStatement.bindLong(3, taskRest.duration.toLong())
			taskStatement.bindUUID(4, taskRest.vendorIdB64?.toUUIDFromBase64() ?: UUID(0, 0))
			taskStatement.bindString(5, taskRest.name)
			// A missing doneCode is stored as 0.
			taskStatement.bindLong(6, taskRest.doneCode?.toLong() ?: 0L)
			taskStatement.bindLong(7, taskRest.source.toLong())
			taskStatement.bindLong(8, if (taskRest.archived) 1L else 0L)
			// changed and syncError are written as 0 for every task taken from the server.
			taskStatement.bindLong(9, 0)
			taskStatement.bindLong(10, 0)
			taskStatement.bindUUID(11, taskRest.routeIdB64?.toUUIDFromBase64() ?: UUID(0, 0))
			taskStatement.bindUUIDOrNull(12, taskRest.typeIdB64?.toUUIDFromBase64())
			taskStatement.bindUUIDOrNull(13,
				taskRest.vpTaskIdB64?.toUUIDFromBase64())

			// With vpTaskIdB64 null or empty, vpTaskTime is 0. Otherwise parameter 7 is rebound
			// from taskRest.source to 2. vpTaskTime then stays 0 unless the id is found in
			// visitPlanTasks, in which case its stored non-zero time is kept.
			when (taskRest.vpTaskIdB64) {
				null,
				"" -> {
					taskStatement.bindLong(14, 0)
				}

				else -> {
					// задача из плана визитов
					taskStatement.bindLong(7, 2)
					taskStatement.bindLong(14, 0)

					if (visitPlanTasks != null) {
						// Uses the same id ordering as the sort applied to visitPlanTasks.
						val visitPlanTaskIndex = visitPlanTasks.binarySearch { it.first.compareTo(updateTask) }
						if (visitPlanTaskIndex >= 0) {
							taskStatement.bindLong(14, visitPlanTasks[visitPlanTaskIndex].second)
						}
					}
				}
			}

			taskStatement.executeInsert()
		}
	}

	//region Events

	val changedEvents = mutableListOf<UUID>()
	RDatabase
		.getInstance(MainApplication.context)
		.use {
			val cursor = rawQuery("SELECT id FROM Events WHERE changed <> 0 AND archive <> 1", null)
			while (cursor.moveToNext()) {
				val eventId = cursor.getBlob(0)?.let {
						userId ->
					when (userId.size) {
						16 -> UUIDx.fromBytes(userId)
						else -> UUID(0, 0)
					}
				} ?: UUID(0, 0)

				changedEvents += eventId
			}
			cursor.close()
		}

	changedEvents.sort()

	Logs.i(RDatabase.LOG_TAG, "saveTasksAndEventsNew() - changed events: ${changedEvents.size}")

	RDatabase.getInstance(MainApplication.context).transaction {
		val eventStatement = compileStatement("INSERT OR REPLACE INTO Events (id, taskId, time, duration, lat, lon, checkin, distance, objectId, objectType, comments, typeId, archive, changed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
		for (task in list) {
			// A task without an id cannot link an event, so it is logged and skipped; the task
			// pass above skipped such tasks silently.
			if (task.idB64 == null) {
				Logs.e(RDatabase.LOG_TAG, "saveTasksAndEventsNew() - empty task id! Task: $task")
				continue
			}

			task.event?.let {
				val updateEvent = it.idB64.toUUIDFromBase64()
				// Если события нет в списке изменений (changed = 0) - обновляем событие
				if (changedEvents.indexOf(updateEvent) == -1) {
					eventStatement.bindUUID(1, updateEvent)
					eventStatement.bindUUID(2,  task.idB64!!.toUUIDFromBase64())

					val eventTime = RTime.getFromRFC3339(it.timeStr)

					eventStatement.bindLong(3, eventTime)
					eventStatement.bindLong(4, it.duration.toLong())
					// Missing coordinates are stored as 0.0; checkin and distance are copied as
					// given.
					eventStatement.bindDouble(5, it.lat ?: 0.0)
					eventStatement.bindDouble(6, it.lon ?: 0.0)
					eventStatement.bindDouble(7, it.checkin)
					eventStatement.bindDouble(8, it.distance)
					// Without an event object, objectId and objectType are both NULL; otherwise
					// they hold the decoded id and the type string.
					when (val eventObject = it.eventObject) {
						null -> {
							eventStatement.bindNull(9)
							eventStatement.bindNull(10)
						}

						else -> {
							eventStatement.bindUUID(9, eventObject.idB64.toUUIDFromBase64())
							eventStatement.bindString(10, eventObject.type)
						}
					}
					// Null comments are stored as ''. A null typeIdB64 gives NULL, and archive and
					// changed start at 0.
					eventStatement.bindString(11, it.comments ?: "")
					when (it.typeIdB64) {
						null -> eventStatement.bindNull(12)
						else -> {
							eventStatement.bindUUID(12, it.typeIdB64!!.toUUIDFromBase64())
						}
					}
					eventStatement.bindLong(13, 0)
					eventStatement.bindLong(14, 0)

					eventStatement.executeInsert()
				}
			}
		}
	}

	//endregion Events
}

//endregion Tasks

//region Вызова

fun RDatabase.saveVisitPlan(since: TimeX, till: TimeX, data: RestControl.GVisitPlan) {
	// Syncs the visit plans between since and till with the server. The fold splits server plans
	// into those to rewrite and those to keep. Plans to rewrite are deleted together with their
	// tasks, then re-inserted. VPlan.dbDeleteExceptIds finally receives every server plan id.
	val changedData = VPlan.dbGetChangedTime(since, till)
	// Returns at once when no local plan in the range has a recorded change time and the server
	// sent neither plans nor tasks.
	if (changedData.isEmpty() && data.plans.isNullOrEmpty() && data.tasks.isNullOrEmpty()) return

	// Планы, время изменения которых совпадает с локальным, не обновляются (notChangedPlanIds).
	// Остальные Планы попадают в plansToSave: их и их задачи TasksOfVisitPlan сначала удаляем.

	val notChangedPlanIds = mutableSetOf<UUID>()
	val plansToSave = data
		.plans
		?.fold("") {
			// Example: server plans P1 (time T1) and P2 (time T2), with local P1 at T1 and P2 at
			// T0. P1 goes to notChangedPlanIds and the accumulator becomes P2's literal. Plans
			// without an id leave the accumulator unchanged.
			deletePlansWithTaskQuery, remotePlan ->

			val remotePlanId = remotePlan.idB64?.toUUIDFromBase64() ?: return@fold deletePlansWithTaskQuery

			// A missing changedStr counts as 0, so such a plan matches only a stored change time
			// of 0.
			val remotePlanChangedTime = remotePlan.changedStr?.let {
				RTime.getFromRFC3339(it)
			} ?: 0L

			val localPlan = changedData.find { it.id == remotePlanId }

			// если на устройстве такого плана нет или время изменения другое - удалить
			if (localPlan == null || localPlan.changedTime != remotePlanChangedTime) {
				when {
					deletePlansWithTaskQuery.isEmpty() -> remotePlanId.toSQLiteString()

					else -> "$deletePlansWithTaskQuery,${remotePlanId.toSQLiteString()}"
				}
			} else {
				notChangedPlanIds += remotePlanId // не менялся

				deletePlansWithTaskQuery
			}
		}
		.orEmpty()

	// Every server plan id, changed or not, is kept for the final dbDeleteExceptIds call.
	val serverPlanIds = mutableListOf<UUID>()
	data.plans?.forEach {
		it
			.idB64
			?.toUUIDFromBase64()
			?.let { id -> serverPlanIds += id }
	}

	// When no plan needs replacing, including when the server sent no plans, the function ends
	// here after the final cleanup by server ids.
	if (plansToSave.isEmpty()) {
		VPlan.dbDeleteExceptIds(since, till, serverPlanIds)
		return
	}

	//	plansToSave - список Id тех активных Планов, которые надо сначала удалить...
	RDatabase
		.getInstance(MainApplication.context)
		.transaction {
			// plansToSave is a comma-separated list of SQL literals. The plans and their
			// TasksOfVisitPlan rows are deleted in one transaction block; the inserts follow in a
			// separate one.
			execSQL("DELETE FROM VisitPlan WHERE id IN ($plansToSave)")
			execSQL("DELETE FROM TasksOfVisitPlan WHERE planId IN ($plansToSave)")
	}

	//	... а потом записать сами

	RDatabase
		.getInstance(MainApplication.context)
		.transaction {
			if (!data.plans.isNullOrEmpty()) {
				val plansStatement = compileStatement("INSERT OR REPLACE INTO VisitPlan (id, name, comments, days, since, till, periodStr, changed, archive) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")
				data.plans?.forEach {
					plan ->

					val updateVisitPlan =
						plan
							.idB64
							?.toUUIDFromBase64()
							?: UUID(0, 0)

					// Unchanged plans were not deleted above, so skipping them leaves their stored
					// rows as they were.
					if (updateVisitPlan in notChangedPlanIds) {
						Logs.i(RDatabase.LOG_TAG, "saveVisitPlan() - skip plan (not changed): id=${plan.idB64}, comments: ${plan.comments}")
						return@forEach
					}

					if ( updateVisitPlan.isEmpty() ) {
						Logs.e(RDatabase.LOG_TAG, "saveVisitPlan() - empty task id! Task: $plan")
						return@forEach
					}

					with (plansStatement) {
						bindUUID(1, updateVisitPlan) // id
						bindString(2, plan.name) // name
						bindString(3, plan.comments ?: "") // comments
						bindLong(4, plan.days.toLong()) // days

						// When parseFromDate gives null, since becomes TimeX.empty; till comes
						// from parseFromDateOrMax. periodFlexToZ builds the periodStr text from
						// the pair.
						val timeSince = TimeX.parseFromDate(plan.sinceStr) ?: TimeX.empty
						val timeTill = TimeX.parseFromDateOrMax(plan.tillStr)

						bindTimeX(5, timeSince) // since
						bindTimeX(6, timeTill) // till
						bindString(7, timeSince.periodFlexToZ(timeTill)) // period
						bindLong(8, RTime.getFromRFC3339(plan.changedStr ?: "")) // changed
						bindLong(9, 0) // archive

						executeInsert()
					}
				}
			}

			if (!data.tasks.isNullOrEmpty()) {
				val tasksStatement = compileStatement("INSERT OR REPLACE INTO TasksOfVisitPlan (id, planId, vendorId, timeShift, timeStr, comments) VALUES (?, ?, ?, ?, ?, ?)")
				data.tasks?.forEach {
					task ->
					val updateVisitPlan =
						task
							.planIdB64
							?.toUUIDFromBase64()
							?: UUID(0, 0)

					if (task.idB64 == null) {
						Logs.e(RDatabase.LOG_TAG, "saveVisitPlan() - empty task id! Task: $task")
						return@forEach
					} else if (updateVisitPlan.isEmpty()) {
						Logs.e(RDatabase.LOG_TAG, "saveVisitPlan() - empty plan id! Task: $task")
						return@forEach
					}

					// Если план изменился - обновляем задачу плана
					if (updateVisitPlan !in notChangedPlanIds ) {
						val taskId = task.idB64?.toUUIDFromBase64() ?: return@forEach

						// plannedAt - в минутах, day - с единицы
						val planTime =
							(task.plannedAt ?: 0) * 60000L + ((task.day ?: 1) - 1) * 86400000L

						with (tasksStatement) {
							bindUUID(1, taskId) // id
							bindUUID(2, updateVisitPlan) // planId
							bindUUID(3, task.vendorIdB64?.toUUIDFromBase64() ?: UUID(0, 0)) // vendorId
							bindLong(4, planTime) // timeShift
							// dhms formats the same millisecond offset as text for timeStr.
							bindString(5, planTime.dhms) // timeStr
							bindString(6, task.comments ?: "") // comments

							executeInsert()
						}
					}
				}
			}
		}

	// Ну и грохнуть все старые
	VPlan.dbDeleteExceptIds(since, till, serverPlanIds)
}

/**
 * Deletes tasks and events older than the cut-off from firstDateInPreviousMonthInMillisFromServer.
 * A result of 0 stops the call.
 */
fun RDatabase.deleteOldTasksAndEvents() {
	val tillTime = RTime.firstDateInPreviousMonthInMillisFromServer()
	if (tillTime == 0L) return

	// Existence probes with LIMIT 1 and false as the default. The delete runs only if either table
	// has an older row, and then it clears old rows from both tables.
	val deleteFromTasks =
		RDatabase
			.getInstance(MainApplication.context)
			.useSelectDef(false, "SELECT rowid FROM Tasks WHERE time < $tillTime LIMIT 1") {
				true
			}

	when {
		RDatabase
			.getInstance(MainApplication.context)
			.useSelectDef(false, "SELECT rowid FROM Events WHERE time < $tillTime LIMIT 1") {
				true
			} || deleteFromTasks -> {
			// The delete uses the receiver's transaction, while the probes go through
			// RDatabase.getInstance.
			transaction {
				execSQL("DELETE FROM Tasks WHERE time < $tillTime")
				execSQL("DELETE FROM Events WHERE time < $tillTime")
			}
		}
	}
}
//endregion

//region ТЕСТЫ

fun RDatabase.saveTestData() {
	// Fills Vendors and Tasks with fixed test vendors and random tasks spread around the current
	// time, and calls Provider.testUpdateTrackingSchedule between the two steps.
	data class VendorTest(val id: UUID, val name: String, val address: String, val lead: Int = 0)

	class Event(val vendorId: UUID, val checkIn: Float, val name: String, val comments: String)

	val mVendors = arrayOf(
		VendorTest(UUID(1, 1), "Магазин 'Продукты 24/7'", "г. Москва, ул. Онежская 19", 1),
		VendorTest(UUID(1, 2), "Магазин 'Рог изобилия'", "г. Москва, ул. Советской армии 7"),
		VendorTest(UUID(1, 3), "Магазин 'Колос'", "г. Москва, ул. Октябрьская 7"),
		VendorTest(UUID(1, 4), "Магазин 'Голливуд'", "г. Москва, ул. Селезневская 34к3"),
		VendorTest(UUID(1, 5), "Кафе 'Сытый лис'", "г. Москва, ул. Кирова 34", 1),
		VendorTest(UUID(1, 6), "Ресторан 'Панорама'", "г. Москва, Столешников пер. 12"),
		VendorTest(UUID(1, 7), "Магазин 'Артель'", "г. Москва, ул. Рокосовского 55"),
		VendorTest(UUID(1, 8), "Магазин 'Надежда'", "г. Москва, проспект Вернадского 125"),
		VendorTest(UUID(1, 9), "Магазин 'Михайловский'", "г. Москва, ул. Беломорская 29"),
		VendorTest(UUID(1, 10), "Закусочная 'Яблоко'", "г. Москва, ул. Смольная 121"),
		VendorTest(UUID(1, 11), "Магазин 'Шоп N1'", "г. Москва, ул. Селигерская 57"),
		VendorTest(UUID(1, 12), "Бар 'Аптека пива'", "г. Москва, ул. Дмитровская 11"),
		VendorTest(UUID(1, 13), "Магазин разливного пива 'Бавария'", "г. Москва, ул. Ляпидевского 15"),
		VendorTest(UUID(1, 14), "Кафе 'Бургерная'", "г. Москва, ул. Новослободская 98"),
		VendorTest(UUID(1, 15), "Ресторан 'Рога и копыта'", "г. Москва, ул. Таганская 129")
	)

	transaction {
		mVendors.forEach {
			// Vendors get ids UUID(1, 1) to UUID(1, 15), stored as byte arrays, with archive and
			// changed at 0. lead is 1 only where the entry sets it.
			execSQL("INSERT OR REPLACE INTO Vendors (id, name, address, lead, archive, changed) VALUES (?, ?, ?, ?, ?, ?)", arrayOf(it.id.toByteArray(), it.name, it.address, it.lead, 0, 0))
		}
	}

	Provider.testUpdateTrackingSchedule("test")

	transaction {
		val timeNow = RTime.exact
		var taskIdCounter = 0L
		// 2 недели задач
		for (daysOffset in (-6L .. 6L)) {
			// Thirteen offsets from -6 to 6. Each offset moves the base by whole days of 86400000
			// ms from the current moment.
			val taskTimeStart = daysOffset * 86400000L + timeNow
			// Tasks take vendors from the front of the shuffled array, so a single day never
			// repeats a vendor while the order varies between days.
			mVendors.shuffle()
			// от 0 до mVendors.size задач в день, с 8:00 через 5 минут
			val tasksNumber = (0..mVendors.size).random()
			for (taskNumber in 1..tasksNumber) {
				// Example: task 3 of a day lands at 28800000 + 2 × 300000 = 29400000 ms, i.e. 8 h
				// 10 min after that day's base time. Ids come from one Long counter shared by all
				// days.
				execSQL("INSERT OR REPLACE INTO Tasks (id, time, vendorId, source, name) VALUES (?, ?, ?, ?, ?)", arrayOf(++taskIdCounter, taskTimeStart + 28800000L + (taskNumber - 1) * 300000L, mVendors[taskNumber - 1].id.toByteArray(), 0, "Посетить")
				)
			}
		}
	}

	transaction {
		val realTaskTime = RTime.exact
		var taskNumber = 0L

		for (daysOffset in -6L..6L) {
			val eventsCount = (0..35).random()
			for (eventsNumber in 0..eventsCount) {
				val vendor = mVendors[(0..mVendors.lastIndex).random()]
				val itemsCount = (1..3).random()
				for (itemNumber in 0..itemsCount) {
					Event(
						vendorId = vendor.id,
						checkIn = if ((0..1).random() == 0) 0F else 1F,
						name = "Event $taskNumber",
						comments = "Event $taskNumber value! Full description."
					)
					taskNumber++
				}
			}
		}
	}
}

/**
 * Returns the i-th fixed UUID from the list below. i must be a valid index into the list,
 * otherwise the array access throws.
 */
fun RDatabase.newUUID(i: Int): UUID {
	val list = arrayOf(
		"c7d662f6-d4c7-49dc-8138-bd5a28230025",
		"b5aa2811-4902-4ff8-8ecb-54b7672245db", "0bf210ae-9c3b-4e6a-bafc-4c9e1dbe68ca",
		"998d8b09-888c-4b14-b6c5-88be989f7b6c", "93ca27b3-9fdf-46f4-86a4-86e32df0ca9d",
		"7354e65d-0a31-401d-9ebb-153337944a6b", "b4376cbb-e852-4ace-8dc1-2ff55487e72d",
		"d4e188ba-34c9-41c8-b7c8-23e4ecf82a74", "093a3659-3fe1-44b8-b366-0055ae2d9543",
		"14ebb834-e653-4b2c-aee9-41d30fe91fbd", "b6562c76-517d-4a7a-a7c6-0812801afd3b",
		"ca01f70f-8532-47df-88ce-b36cff8394e9", "267e26c4-c66d-4941-b734-0690a850f214",
		"3a8e81a1-bd1a-4f8f-859c-76ec8f6981fd", "12b2ed8b-abd6-43ea-acad-b53d5cc9edb0",
		"d4f73bdf-1488-431a-87e6-0880cfe37888", "af656936-8310-4e54-9926-b6d160f8fdd1",
		"7cbbd59b-ea20-4e17-9838-c35884f39c55", "fb117bb0-913b-4ba6-bb6b-27157f59319f",
		"9f4ba51c-8b03-4c32-ba02-0a901b803fa4", "c51d1937-a441-4078-bbea-179cac22285a",
		"e7a63293-ab5f-4e76-b224-20cff6e33772", "5a86719d-8bbc-4889-96d8-752f27c7279c",
		"dd94e344-4b8f-43d8-a6e3-99c6157ed7b8", "1d9fcd96-83c7-4ef6-92f1-37e2c1c91ae0",
		"ce14adf6-1c61-4df7-bc13-49b8480eb637", "6337a9d3-5244-4b74-9919-0d0dfcfaa230",
		"f27fc658-9d0f-4951-837b-7f82ff5c5833", "5047bc17-1dae-49c5-b2fb-a83b2be7818f",
		"d7f7be5c-9f92-4917-a803-68266a51b8c8", "4a9394a5-8083-46a2-8e0e-a5d92e95b3ef",
		"903d8293-5bf8-4813-b44e-7e9a25b26eac", "75a703b1-818b-441b-a8e4-16ebc4c8df4b",
		"4263c724-6c73-46ab-be06-ea1d6f258783", "efe24cea-b31f-4d3b-a356-21d40785e7ae",
		"ce4332a8-5910-41e2-9f56-18ed7632b1a2", "3ade4bff-8697-4dcd-9b62-3e45cb167406",
		"caefe4aa-db8e-4c9d-aa9e-667b240e036e", "c23edbbe-de85-4852-bf90-7edb3830e00d",
		"30ae29aa-7374-4b6e-84a6-1138348c6199", "8997f8a2-82ca-4e6a-9817-421a98d2d17c",
		"13f7172a-90ca-429c-9c16-94ae33ce1f2c", "597f661d-a385-4386-bc67-5d07243b9f34",
		"7d46cda9-0918-4107-8bab-582cd71d2e50", "c23b223b-6e12-4576-8e2c-53913ae73bfb",
		"ce7649e5-c234-454e-85dc-4477d96796c2", "d4a8215b-3e69-4b60-abed-a80d04cb81da",
		"0e388b42-d545-4bf9-af71-a5455b4221ea", "10e7f0ed-8ec2-408f-8f84-507cb67648ba",
		"533f22cf-2b83-491c-a7cb-daa336a17ed8", "f50749c2-520d-4379-8dae-7096f8e7de63",
		"14c4f8f1-b609-4387-805e-e5ac2b73f343", "3c3b56b3-6b38-46b0-b401-e373bb056d75",
		"db1aa0d5-6905-4108-adc5-4a00b71b86e4", "073fde19-21da-4171-b412-f5bc5551ef19",
		"1a85c736-ba28-4077-9a1d-f38e3b038466", "6edf36f9-6b0c-4c41-a70e-557d08db0d52",
		"4854cd2c-a2d9-416d-819e-cc66c276d0c0", "107b8240-deb9-4eda-b6d8-177c0b3d67ac",
		"06b1139f-bd40-44df-ba88-522afa5e6247", "6d7d5bb1-299c-46ad-89dc-dd9511cdd29a",
		"c908365f-9320-4370-ab44-98d8140173d4", "d2dbcef6-7f2a-4af1-a5cf-b711911cbc73",
		"75d63a9f-bfeb-4e9e-a43d-8fa5aac076a5", "e5d9ebed-a03b-4df7-a178-cdbc61629a19",
		"1c60678f-f250-4517-b4c4-c9b40fd82678", "117694a7-b02d-4204-a675-cc0d1a06c900",
		"925abec6-24eb-4db2-8b92-30a9a54e10f8", "c9e27d87-3aa8-494f-b7ce-421a2527594f",
		"70f7bda3-ad98-4943-9fd4-74a322d3ef9c", "65c52740-e711-4fae-bd29-ec3fbd3914da",
		"7192ad1b-856b-4ad1-8fd5-88a478201bc3", "6425a314-fe67-4c36-bd95-e88883a0bcca",
		"5ba80dc1-0402-4a28-83ec-27ca1f6031e8", "512532b3-d1af-422c-b5a4-d8f7c1094d6f",
		"935a3301-4dc0-41bb-9dd7-a5b3cb84508c", "b20128d6-5e8c-4d87-bf06-e6e22a1c8fd8",
		"23511185-1983-4f2c-b99e-c35261d46fd0", "14f05e96-9e25-4b21-84a1-038f93a17d95",
		"f00884c9-8d87-482f-9c6e-321d7e86c7ee", "bef50e91-bb9e-44db-a1b3-5e0af2404390",
		"81044d53-96df-4776-9efe-9fffa3cbf1fc", "0696b721-7465-45e4-b1ac-ef02a22e36ac",
		"2273f8ac-7e11-4bc2-a086-399b92410c53", "abb9d1bf-b602-44eb-b80d-cf43e1fc6056",
		"f9004a2d-61d3-4146-b861-c6ce5619ae80", "b5920408-baaf-4dcd-81e4-2359f7c2ad3d",
		"09d5f141-13cb-4f05-8dcd-2c063e8330e6", "1a75c429-0cfa-4f2f-8ab8-17906971f690",
		"6d365e0a-9425-4086-a359-7852e5c6a6b7", "61f66eb4-6b15-4e92-b6fc-3795d9d25b0b",
		"013b502f-f55f-4b42-8f7a-18d7b9a2adf6", "486bf61f-1dbd-4936-848e-83959a56751c",
		"ae1b280c-7647-46d5-97dd-2d27cf47bc0d", "903dc2b6-f8fa-4366-bf3b-6d5d6f59551b",
		"31453da2-7b24-4ad4-8939-b5f0f90614d7", "e0a57796-e61d-46f5-8e56-fd0adf9fc71c",
		"9a733d3b-8f11-4f78-91c5-c1365bc361e9", "0aefcf62-8aa8-4f8b-8489-ddec834bbcd2",
		"ed459baf-4d1a-4bc6-93af-eefa5a0d8d4f"
	)
	return UUID.fromString(list[i])
}

private data class TestVendorPhoto(val vendorId: UUID, val distributorCode: Int = 0, val id: UUID, val time: Long, val archive: Int, val fileName: String)

/**
 * Returns UUID(1, n), where n is the counter's current value, and then post-increments the
 * counter. Ref.LongRef lets the caller's counter advance across calls; a counter at 5 gives
 * UUID(1, 5) and is left at 6.
 */
private fun id(idCounter: Ref.LongRef): UUID {
	return UUID(1, idCounter.element++)
}

/**
 * Each photo advances timeCounter by 60000 ms before use, so consecutive photos are one minute
 * apart, the first one minute after the counter's starting value.
 */
private fun newPhoto(timeCounter: Ref.LongRef, photoIdCounter: Ref.LongRef, vendorId: UUID, archive: Int, fileName: String): TestVendorPhoto {
	timeCounter.element += 60000L
	return TestVendorPhoto(vendorId, id = id(photoIdCounter), time = timeCounter.element, archive = archive, fileName = fileName)
}

/**
 * Replaces the three vendor classifier tables with fixed test entries. newUUID indexes 0–2, 3–9
 * and 10–15 keep the ids distinct across tables. Each delete and its inserts run in separate
 * transaction blocks.
 */
fun RDatabase.saveTestClassifiers() {
	data class Category(val id: UUID, val name: String)

	val categories = arrayOf(
		Category(newUUID(0), "Регулярные поставки"),
		Category(newUUID(1), "Разовые поставки"),
		Category(newUUID(2), "Долгосрочный контракт")
	)

	transaction {
		execSQL("DELETE FROM VendorsCategories")
	}

	transaction {
		categories.forEach {
			execSQL("INSERT OR REPLACE INTO VendorsCategories (id, name) VALUES (?, ?)", arrayOf(it.id.toByteArray(), it.name))
		}
	}

	val formats = arrayOf(
		Category(newUUID(3), "Строительство / объект КМС"),
		Category(newUUID(4), "Строительство / реставрация"),
		Category(newUUID(5), "Строительство / промышленный объект"),
		Category(newUUID(6), "Опт / Розничный магазин"),
		Category(newUUID(7), "Опт / строительная база"),
		Category(newUUID(8), "Опт / рынок стройматериалов"),
		Category(newUUID(9), "Опт / склад стройматериалов")
	)

	transaction {
		execSQL("DELETE FROM VendorsFormats")
	}

	transaction {
		formats.forEach {
			execSQL("INSERT OR REPLACE INTO VendorsFormats (id, name) VALUES (?, ?)", arrayOf(it.id.toByteArray(), it.name))
		}
	}

	val states = arrayOf(
		Category(newUUID(10), "Новый клиент"),
		Category(newUUID(11), "Потенциальный клиент"),
		Category(newUUID(12), "Временно недоступен"),
		Category(newUUID(13), "Закрыто / ликвидировался"),
		Category(newUUID(14), "Строительтво завершено"),
		Category(newUUID(15), "Клиент конкурента")
	)

	transaction {
		execSQL("DELETE FROM VendorsStates")
	}

	transaction {
		states.forEach {
			execSQL("INSERT OR REPLACE INTO VendorsStates (id, name) VALUES (?, ?)", arrayOf(it.id.toByteArray(), it.name))
		}
	}
}

//endregion
