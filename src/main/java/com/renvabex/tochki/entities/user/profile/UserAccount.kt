/*
 * Keeps the signed-in account in two stores that must agree: a one-row Users table in the local
 * database and the Settings.Account values. dbSaveNew writes both together, and dbGetCurrent
 * rebuilds an account from the row plus the tokens in Settings, rejecting a uid mismatch. The
 * companion helpers update tokens, name and initials, and upload the default tracking schedule
 * until a sync time is recorded. saveTrackingSchedule stores a schedule, then tries that upload,
 * refreshes the main screen and signals the tracking service.
 */
package com.renvabex.tochki.entities.user.profile

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.avatar.Avatar
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.util.UUID

data class UserAccount(
    var uid: Long = 0L,
    var name: String = "",
    var jwt: String = "",
    var jwtRequest: String = "",
    var appId: String = "",
    var phone: String? = null,
    var email: String? = null,
    var avatar: Avatar = Avatar()
) {
    /**
     * The Users table is emptied before the insert, so it holds only this account. The avatar
     * columns get a zero UUID, empty initials and color 0, so this object's avatar is not written.
     * The Settings writes run inside the same transaction block as the SQL.
     */
    fun dbSaveNew() {
        // The stored uid is read before the transaction starts. For example, stored 42 and new 42
        // keeps Track, while stored 42 and new 7 deletes it. An empty table reads as 0, so saving
        // any nonzero uid then also clears Track.
        var needToClearTrack = dbGetCurrentUid() != uid

        RDatabase.getInstance(MainApplication.context).transaction {
            if (needToClearTrack)
                execSQL("DELETE FROM Track")
            execSQL("DELETE FROM Users")
            execSQL(
                "INSERT OR REPLACE INTO Users(id, name, aid, initialsText, initialsBgColor, phone, email) VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf(
                    this@UserAccount.uid, this@UserAccount.name, UUID(0L, 0L).toByteArray(), "", 0, this@UserAccount.phone, this@UserAccount.email))
            Settings.Account.saveNew(this@UserAccount)
            Settings.Account.appId = this@UserAccount.appId
        }
    }

    companion object {
        /**
         * Server time is synced only when a context is available. The handler, if given, receives
         * the error string that Net passes to the callback.
         */
        fun netGetProfile(handler: ((netErr: String?)->Unit)? = null) {
            MainApplication.contextNullable?.netSyncWithServerTime()
            Net.getControlProfile {
                handler?.invoke(it)
            }
        }

        fun dbGetCurrent(readAvatar: Boolean = false): UserAccount? {
            // A uid of 0 in Settings means no account, and the database is not queried.
            if (Settings.Account.uid == 0L)
                return null

            val userAccount = if (!readAvatar) {
                RDatabase.getInstance(
                    MainApplication.context
                ).useSelect(
                    "SELECT id, name, email, phone FROM Users"
                ) {
                    UserAccount(
                        uid = it.getLong(0),
                        name = it.getString(1),
                        email = if (it.isNull(2)) null else it.getString(2),
                        phone =  if (it.isNull(3)) null else it.getString(3),
                        jwt = Settings.Account.jwt,
                        jwtRequest = Settings.Account.jwtRequest,
                        appId = Settings.Account.appId
                    )
                }
            } else {
                RDatabase.getInstance(
                    MainApplication.context
                ).useSelect(
                    "SELECT id, name, email, phone, initialsText, initialsBgColor, aid FROM Users"
                ) {
                    // The aid blob is turned into a UUID only when it is exactly 16 bytes long. A
                    // null blob or any other length yields the zero UUID.
                    val avatarAid = it.getBlob(6)
                    UserAccount(
                        uid = it.getLong(0),
                        name = it.getString(1),
                        email = if (it.isNull(2)) null else it.getString(2),
                        phone =  if (it.isNull(3)) null else it.getString(3),
                        avatar = Avatar(
                            text = it.getString(4),
                            bgColor = it.getInt(5),
                            aid = if (avatarAid != null && avatarAid.size == 16)
                                UUIDx.fromBytes(avatarAid)
                                else UUID(0L, 0L),
                        ),
                        jwt = Settings.Account.jwt,
                        jwtRequest = Settings.Account.jwtRequest,
                        appId = Settings.Account.appId
                    )
                }
            }
            if (userAccount == null)
                return null

            // When the row and Settings name different accounts, require throws
            // IllegalArgumentException rather than returning either one.
            require(Settings.Account.uid == userAccount.uid) {
                "UserAccount.dbGetCurrent(): different uids in SharedPreferences and DB! SP: " +
                Settings.Account.uid + ", DB: " + userAccount.uid
            }

            return userAccount
        }

        /**
         * Returns 0 when Users has no row, the same value dbSaveNew compares against.
         */
        fun dbGetCurrentUid(): Long = RDatabase.getInstance(
                MainApplication.context
        ).useSelectDef(
            0L,
            "SELECT id FROM Users"
        ) {
            it.getLong(0)
        }

        fun dbGetUidAndName(): Pair<Long, String>? {
            return RDatabase.getInstance(
                MainApplication.context
            ).useSelect(
                "SELECT id, name FROM Users"
            ) {
                val uid = it.getLong(0)
                // A null name column becomes an empty string, so the pair always has a non-null
                // name.
                val name = it.getString(1) ?: ""
                Pair(uid, name)
            }
        }

        fun clearEverywhere() {
            Settings.Account.clear()
        }

        /**
         * The row is matched by response.id. If no row has that id, the table is left unchanged
         * but Settings is still updated.
         */
        fun updateNameAndInitials(response: RestControl.PResponsePutProfile) {
            RDatabase.getInstance(MainApplication.context).transaction {
                execSQL("UPDATE Users SET name = ?, initialsText = ?, initialsBgColor = ? WHERE id = ?",
                    arrayOf(response.name, response.initials.text, response.initials.bgColor, response.id))
            }
            Settings.Account.name = response.name
            Settings.Account.initialsText = response.initials.text
            Settings.Account.initialsBgColor = response.initials.bgColor
        }

        fun updateTokens(uid: Long, jwt: String, jwtRequest: String) {
            // Settings uid 0 is accepted so tokens can be stored before dbSaveNew saves the
            // account. Any other mismatch makes check throw IllegalStateException.
            check(Settings.Account.uid == 0L || Settings.Account.uid == uid) {
                "updateTokens(): wrong uid in Settings.Account " +
                        "(value: ${Settings.Account.uid}, need: $uid)!"
            }
            Settings.Account.jwt = jwt
            Settings.Account.jwtRequest = jwtRequest
        }

        fun netTryPostTrackingSchedule() {
            // A syncTime of 0 means not yet uploaded. An empty default schedule JSON is never
            // sent.
            if (Net.isInitialized() && Settings.GPS.Schedule.syncTime == 0L) {
                WorkSchedule.defaultJson().takeIf { it.isNotEmpty() }?.let { scheduleJson ->
                    Net.postTrackingSchedule(scheduleJson) { netErr ->
                        netErr ?: run {
                            // This is set only when netErr is null, so a failed upload leaves
                            // syncTime at 0 and the next call tries again.
                            Settings.GPS.Schedule.syncTime = RTime.exact
                        }
                    }
                }
            }
        }

        fun saveTrackingSchedule(trackingSchedule: WorkSchedule,
                                 source: WorkSchedule.Source) {
            Settings.GPS.Schedule.save(
                trackingSchedule, 0L, source)
            // The upload attempt sends WorkSchedule.defaultJson(), not the trackingSchedule
            // argument, and it does nothing once syncTime is nonzero.
            netTryPostTrackingSchedule()
            MainActivity.updateProvidersViewFromDB()
            // This runs after the schedule is saved, so the tracking service handles the schedule
            // that was just stored.
            MainApplication.sendCommandToTrackingService(TrackingService.Command.HANDLE_SCHEDULE)
        }
    }
}
