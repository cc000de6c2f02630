/*
 * Records the current build (code 1034104) in the VersionsJournal table, and reads back its
 * install time and the newest earlier journal entry. saveVersionInJournal looks for an existing
 * row with that code and skips the insert if one is found.
 */
package com.renvabex.tochki.app

import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.util.RTime

object AppVersions {
    fun saveVersionInJournal() {
        val code = RDatabase.getInstance(MainApplication.context).useSelect("SELECT code FROM VersionsJournal WHERE code = 1034104") {
            true
        }

        // Comparing with == true means any other result, null included, lets the insert go ahead.
        if (code == true) {
            return
        }

        RDatabase.getInstance(MainApplication.context).transaction {

            execSQL("INSERT INTO VersionsJournal (code, version, timeInstall) \n" +
                    "                        VALUES (1034104, '1.3.41.4', '${RTime.getDtz(RTime.exact)}')")
        }
    }

    fun timeOfInstallCurrent() : String? {
        return RDatabase.getInstance(MainApplication.context).useSelect("SELECT timeInstall FROM VersionsJournal WHERE code = 1034104") {
            it.getString(0)
        }
    }

    fun prevVersionInfo() : Pair<String, String>? {
        // Taking codes below the current one in descending order with LIMIT 1 picks the newest
        // earlier version; with journal codes 1034000 and 1033900 it returns the 1034000 entry.
        return RDatabase.getInstance(MainApplication.context).useSelect("SELECT version, timeInstall FROM VersionsJournal WHERE code < 1034104 ORDER BY code DESC LIMIT 1") {
            Pair(it.getString(0), it.getString(1))
        }
    }
}
