/*
 * Tests that clicking the version header on the settings screen fetches the update info from the
 * test server and ends in an install intent for the downloaded apk. The server is started once for
 * the class and shared by both tests, so a test that changes its minimum version puts it back in a
 * finally block. awaitInstall is the common tail of both tests: it waits for the install intent
 * and compares the saved apk with a fresh copy from the server.
 */
package com.renvabex.tochki.app

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.settings.ui.SettingsActivity
import com.renvabex.tochki.util.FileUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StandInServer
import java.util.zip.ZipInputStream

/** App update from the settings version header, against the stand-in server's info.json and apk. */
@RunWith(AppRunner::class)
class AppUpdaterTest {
    companion object {
        lateinit var server: StandInServer
        @JvmStatic @BeforeClass fun start() { server = Host.startServer() }
        @JvmStatic @AfterClass fun stop() { server.shutdown(); System.clearProperty("tochki.server") }
    }

    /**
     * Lazy, so the activity is created on first use; JUnit makes a new instance of the class for
     * each test, so every test gets its own SettingsActivity.
     */
    private val settings by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }

    private fun clickVersionHeader() {
        val list = settings.findViewById<RecyclerView>(R.id.rvSettingsList)
        // The list is measured and laid out by hand so that it binds view holders; without a
        // layout pass findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
    }

    /** Runs until the install intent is started; checks it holds the downloaded apk through the FileProvider. */
    private fun awaitInstall() {
        var install: Intent? = null
        // nextStartedActivity consumes what it returns, so the first non-null intent is kept in
        // install for the checks below.
        Host.runUntil(15_000) { install = shadowOf(settings).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        // The apk is handed to the installer as a content URI from the app's FileProvider
        // authority, not as a file path.
        assertEquals("com.renvabex.tochki.provider", install!!.data!!.authority)
        assertEquals("tochki.apk", install!!.data!!.lastPathSegment)
        // The stand-in's apk is a zip made per request (entry times differ): its entry is compared
        fun entry(bytes: ByteArray) = ZipInputStream(bytes.inputStream()).use { it.nextEntry; it.readBytes().decodeToString() }
        // Downloads the apk again with a blocking OkHttp call on the test thread, for comparison
        // with the file the app saved.
        val served = OkHttpClient().newCall(Request.Builder().url("${server.url}files/upd/tochki.apk").build()).execute().use { it.body!!.bytes() }
        assertEquals(entry(served), entry(FileUtils.getTemporaryFile("tochki.apk", false).readBytes()))
    }

    @Test
    fun newerVersionIsOfferedAndDownloaded() {
        clickVersionHeader()
        Host.runUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        // The expected text is built from the same string resource and the version given, so the
        // test does not depend on the wording.
        assertEquals(settings.getString(R.string.new_version_app_available, "1.3.42.0"), offer.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitInstall()
    }

    @Test
    fun versionBelowMinimumForcesTheUpdate() {
        // With the minimum version above the installed one, the download starts without an offer.
        server.setMinVersionCode(1034200)
        try {
            clickVersionHeader()
            awaitInstall()
            assertTrue(MainApplication.isForcedUpdate())
            // No offer to decline: the only dialog was the download's
            assertNotNull(ShadowDialog.getShownDialogs().single().findViewById(R.id.pbProgress))
        } finally {
            // Restores the minimum on the shared server so a later test in the class still sees
            // the plain offer.
            server.setMinVersionCode(1034000)
        }
    }
}
