/*
 * Keeps received push messages as rows of the PushNotifications table in RDatabase, and each row
 * maps to one PushMessage. tryAddNew drops an id that is already stored, inserts new ones with the
 * current time and isViewed 0, and then increments the counter delegated to visorOnNewMessage.
 * PushMessagesActivity subscribes to that visor to reload its list. getList reads every row back,
 * newest first, and dbSaveIsViewedAndNotifyApp writes one message's flag back and tells
 * MainActivity to refresh.
 */
package com.renvabex.tochki.fcm.pushMessages

import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.RTime.dtz

data class PushMessage(val id: Long, val time: Long, val timeStr: String, val message: String, var isViewed: Boolean)
{
    /**
     * Writes the current isViewed value to the row with this id as 1 or 0, so set isViewed before
     * calling this.
     */
    fun dbSaveIsViewedAndNotifyApp() {
        RDatabase.getInstance(MainApplication.context).transaction {
                    val isViewedVal = if (isViewed) "1" else "0"
                    execSQL("UPDATE PushNotifications SET isViewed = $isViewedVal WHERE id = $id")
                }

        MainActivity.onUpdatePushMessage()                      // to refresh MainActivity UI
    }

    //******************************** Static *********************************

    companion object {
        var visorOnNewMessage = Visor(0)

        private var onNewMessage: Int by visorOnNewMessage

        fun tryAddNew(id: Long, message: String): Boolean {

            // Comparing with true counts any other result, including null, as no matching row. A
            // repeated id therefore returns false and is neither stored again nor counted.
            if (RDatabase.getInstance(MainApplication.context).useSelect("SELECT id from PushNotifications WHERE id = $id") { true } == true)
                return false        // the same message already been received previously

            RDatabase.getInstance(MainApplication.context).transaction {
                val now = RTime.exact
                // The REPLACE branch is not reached for ids found above, because those already
                // returned false.
                val insertStmt = compileStatement("INSERT OR REPLACE INTO PushNotifications (id, time, timeStr, isViewed, message) VALUES (?, ?, ?, ?, ?)")
                insertStmt.bindLong(1, id)
                insertStmt.bindLong(2, now)
                insertStmt.bindString(3, now.dtz)
                // Flags are stored as integers, and getList turns any nonzero value back into
                // true.
                insertStmt.bindLong(4, 0)  // not viewed yet => false
                insertStmt.bindString(5, message)
                insertStmt.executeInsert()
            }

            // Notify UI
            onNewMessage++

            return true
        }

        /**
         * True if at least one message is still unviewed.
         */
        fun haveNewMessages(): Boolean {
            return RDatabase.getInstance(MainApplication.context).useSelect("SELECT id from PushNotifications WHERE isViewed = 0") { true } == true
        }

        fun haveAnyMessages(): Boolean {
            return RDatabase.getInstance(MainApplication.context).useSelect("SELECT id from PushNotifications LIMIT 1") { true } == true
        }

        fun getList(): MutableList<PushMessage> {
            val resultNewElems = mutableListOf<PushMessage>()

            RDatabase.getInstance(MainApplication.context).use {
                // The column order here must match the indexes 0 to 4 read in the loop below.
                val cursor = rawQuery("SELECT id, time, timeStr, isViewed, message FROM PushNotifications ORDER by time DESC", null)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val time = cursor.getLong(1)
                    val timeStr = cursor.getString(2)
                    val isViewed = cursor.getLong(3) != 0L
                    val message = cursor.getString(4)
                    resultNewElems.add(PushMessage(id, time, timeStr, message, isViewed))
                }
                cursor.close()
            }
            return resultNewElems
        }
    }
}
