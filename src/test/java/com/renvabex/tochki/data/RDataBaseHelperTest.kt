/*
 * Checks the schema helper on a database that is deleted and then recreated, so each test starts
 * from its creation. The first test expects every listed table and version 49. The second drops
 * one table and sets the recorded version back to 45, then expects clearOrUpgradeIfRequired to
 * recreate the table, record version 49, and note the old version in db_version_info's comment.
 */
package com.renvabex.tochki.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.renvabex.tochki.host.AppRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppRunner::class)
class RDataBaseHelperTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Deleting before getInstance makes the instance open a new file, not the previous test's
     * database.
     */
    private fun freshDatabase(): RDatabase {
        RDatabase.deleteDB(context)
        return RDatabase.getInstance(context)
    }

    @Test
    fun freshDatabaseHasItsTablesAndTheCurrentVersion() {
        val db = freshDatabase()
        for (table in listOf("Users", "Providers", "SysValues", "Vendors", "VendorsPhotos", "Tasks", "Events",
                "EventsPhotos", "PhotosSendingQueue", "Track", "TrackDebug", "TrackSmoothed", "TrackOptimizeReport",
                "TrackSendReport", "GPSStateHistory", "GeoAnomalies", "GeoVandalZones", "VisitPlan", "NetStatistics"))
            assertTrue(table, db.isTableExists(table))
        assertEquals(49, RDataBaseHelper.version(db))
    }

    @Test
    fun upgradeCreatesMissingTablesAndRecordsTheOldVersion() {
        val db = freshDatabase()
        // Both changes are made in one transaction, so the helper sees a version-45 database that
        // lacks a table.
        db.transaction {
            execSQL("DROP TABLE GeoVandalZones")
            execSQL("UPDATE db_version_info SET version = 45")
        }

        RDataBaseHelper.clearOrUpgradeIfRequired(db, context)

        assertTrue(db.isTableExists("GeoVandalZones"))
        assertEquals(49, RDataBaseHelper.version(db))
        val comment = db.useSelect("SELECT comment FROM db_version_info") { it.getString(0) }
        // The old version is appended at the end of the comment, after any other text.
        assertTrue(comment!!.endsWith("(upgrade from 45)"))
    }
}
