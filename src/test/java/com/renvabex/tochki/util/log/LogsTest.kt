/*
 * Checks that lines logged through Logs reach FLog's file with their level marker, and that
 * detailed lines depend on the debugIsDetailedLog setting. Each test calls eSave before reading
 * FLog.file, and the file is deleted after every test so no lines carry over.
 */
package com.renvabex.tochki.util.log

import com.renvabex.tochki.settings.Settings
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.renvabex.tochki.host.AppRunner

@RunWith(AppRunner::class)
class LogsTest {
    /** Without mounted external storage (Robolectric's default) FLog writes in the working dir. */
    @After
    fun removeLogFile() {
        FLog.file.delete()
    }

    @Test
    fun linesReachTheDayFileThroughFLog() {
        Logs.i("LogsTest", "first line")
        Logs.w("LogsTest", "second line")
        // eSave writes the buffered lines at once
        Logs.eSave("LogsTest", "saved line")

        val text = FLog.file.readText()
        assertTrue(text.contains("\tI\tLogsTest: first line"))
        assertTrue(text.contains("\tW!\tLogsTest: second line"))
        assertTrue(text.contains("\tE!\tLogsTest: saved line"))
    }

    @Test
    fun detailedLinesOnlyWhileDetailedLogIsOn() {
        // The setting is off for the first call and on for the second, so only the second line may
        // appear.
        Settings.Main.debugIsDetailedLog.setValue(false)
        Logs.iIfDetailed("LogsTest", "hidden detail")
        Settings.Main.debugIsDetailedLog.setValue(true)
        Logs.iIfDetailed("LogsTest", "shown detail")
        Logs.eSave("LogsTest", "flush")

        val text = FLog.file.readText()
        assertTrue(text.contains("LogsTest: shown detail"))
        assertFalse(text.contains("LogsTest: hidden detail"))
    }
}
