/*
 * Checks that sending the log from the settings screen puts the zip into a WebDAV folder on the
 * in-process server, and that a wrong password surfaces the server's error. One server is started
 * for the whole class and shut down after it, and the tochki.server property is then cleared.
 * sendLogWith writes WebDAV settings that point at that server, opens SettingsActivity, runs the
 * send-log menu action, fills the dialog's comment and email, presses OK, and then pumps until the
 * test's condition holds. The success test compares the uploaded bytes with the local zip.
 */
package com.renvabex.tochki.util.log

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.renvabex.tochki.R
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.ui.SettingsActivity
import com.renvabex.tochki.util.FileUtils
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer

/** Send log from the settings menu to the stand-in server's WebDAV folder, with the settings in pref webdav_json. */
@RunWith(AppRunner::class)
class LogSenderWebdavTest {
    companion object {
        lateinit var server: StandInServer
        @JvmStatic @BeforeClass fun start() { server = Host.startServer() }
        @JvmStatic @AfterClass fun stop() { server.shutdown(); System.clearProperty("tochki.server") }
    }

    private fun completed() = RuntimeEnvironment.getApplication().getString(R.string.log_sending_completed)

    /** Sends the log through the settings menu dialog; returns the dialog once [done] holds (or 20 s passed). */
    private fun sendLogWith(password: String, done: (AlertDialog) -> Boolean): AlertDialog {
        // The folder URL is server.url plus webdav/, the same base that logArrivesWhole later
        // reads from.
        Settings.Webdav.settingsJson = """{"host":"${server.url}webdav/","user":"support","pwd":"$password"}"""
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // performIdentifierAction runs the item's handler as a tap would, without the menu being
        // shown.
        activity.findViewById<Toolbar>(R.id.abSettings).menu.performIdentifierAction(R.id.action_send_log, 0)
        // The cast assumes the send-log action opened an AlertDialog and that nothing opened a
        // dialog after it.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etComment)!!.setText("tracks stop at noon")
        dialog.findViewById<EditText>(R.id.etEmail)!!.setText("agent@example.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The upload finishes asynchronously, so the test waits up to 20 000 ms for done. The
        // dialog is returned either way, and the caller's asserts decide the outcome.
        Host.runUntil(20_000) { done(dialog) }
        return dialog
    }

    @Test
    fun logArrivesWhole() {
        // A closed dialog is taken as the end of a successful send.
        sendLogWith("webdav-secret") { !it.isShowing }
        // single throws on zero or several matches, so a logs_*.zip left over in that folder would
        // fail the test.
        val zip = FileUtils.getTemporaryFile("x", false).parentFile!!.listFiles()!!.single { it.name.startsWith("logs_") && it.name.endsWith(".zip") }
        // The path webdav/tochki/logs/<zip name> and the same basic credentials pin where the
        // upload must land.
        val request = Request.Builder().url("${server.url}webdav/tochki/logs/${zip.name}")
            .header("Authorization", Credentials.basic("support", "webdav-secret")).build()
        val arrived = OkHttpClient().newCall(request).execute().use { it.body!!.bytes() }
        assertArrayEquals(zip.readBytes(), arrived)
        assertTrue(ShadowToast.showedToast(completed()))
    }

    @Test
    fun wrongPasswordShowsTheError() {
        // The wait ends as soon as the latest toast mentions Unauthorized.
        val dialog = sendLogWith("wrong") { ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast().contains("Unauthorized") }
        assertTrue(ShadowToast.getTextOfLatestToast().toString(), ShadowToast.getTextOfLatestToast().contains("Unauthorized"))
        assertFalse(ShadowToast.showedToast(completed()))
        // After the failure, the dialog must still be showing.
        assertTrue(dialog.isShowing)
    }
}
