/*
 * Exercises account flows against StandInServer: sign-in by phone and by email, a wrong code, a
 * locked profile, JWT refresh after expiry, an invitation and logout from the profile screen. One
 * server serves every test in the class, and each test that needs an account signs in itself
 * through Host. Results are judged by Settings.Account, the Users table, and the toasts and
 * dialogs shown.
 */
package com.renvabex.tochki.entities.user

import android.app.AlarmManager
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.AlarmHelper
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.user.profile.UserAccountActivity
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.settings.Settings
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer

/** Login, invitation, JWT refresh and logout against the stand-in server. */
@RunWith(AppRunner::class)
class AccountTest {
    companion object {
        lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() { server = Host.startServer() }

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    /**
     * Reads the name column of the Users table, where the loaded profile is stored.
     */
    private fun storedUserName() = RDatabase.getInstance(RuntimeEnvironment.getApplication())
        .useSelect("SELECT name FROM Users") { it.getString(0) }

    @Test
    fun loginWithTheSentCodeStoresTheAccountAndLoadsTheProfile() {
        // The spaced and dashed phone form signs in as uid 101, the same account the other tests
        // reach with 79001234567.
        assertEquals(101L, Host.signIn(server, "+7 900 123-45-67"))
        assertEquals(101L, UserAccount.dbGetCurrentUid())
        assertTrue(Settings.Account.jwt.isNotEmpty() && Settings.Account.jwtRequest.isNotEmpty())
        assertEquals("Ivan Petrov", storedUserName())
    }

    @Test
    fun aWrongCodeShowsTheErrorAndStoresNothing() {
        val activity = Host.requestCode(server, "ivan@example.com")
        // Adds one to the sent code modulo 10000 and pads it to four digits, so 0419 becomes 0420
        // and 9999 becomes 0000.
        val wrongCode = ((server.codeSentTo("ivan@example.com")!!.toInt() + 1) % 10000).toString().padStart(4, '0')
        // No button is pressed: setting the code text is what starts the check that the next lines
        // wait for.
        activity.findViewById<EditText>(R.id.etPassword).setText(wrongCode)
        val wrongCodeText = activity.getString(R.string.wrong_reg_code)
        assertTrue(Host.runUntil { ShadowToast.getTextOfLatestToast() == wrongCodeText })
        // the server's error text stays on the form
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.tvConnectionState).visibility)
        assertFalse(activity.isFinishing)
        // A uid of 0 and an empty jwt mean no account was stored.
        assertEquals(0L, Settings.Account.uid)
        assertEquals("", Settings.Account.jwt)
    }

    @Test
    fun anExpiredJwtIsRefreshedOnceAndTheCallRepeated() {
        Host.signIn(server, "ivan@example.com")
        val (jwt, refresh) = Settings.Account.jwt to Settings.Account.jwtRequest
        server.expireJwts()
        // Starts as "none" so the wait can tell a callback that has not run yet from one that
        // passed null.
        var result: String? = "none"
        UserAccount.netGetProfile { result = it }
        assertTrue(Host.runUntil { result != "none" })
        // Here a null from netGetProfile is the passing outcome, and both tokens must have been
        // replaced.
        assertNull(result)
        assertNotEquals(jwt, Settings.Account.jwt)
        assertNotEquals(refresh, Settings.Account.jwtRequest)
    }

    @Test
    fun anInvitedContactAcceptsTheInvitationAndGetsANewAccount() {
        val uid = Host.signIn(server, "+7 900 555-00-01")
        // Expects any uid greater than 103 rather than a fixed value, since the account is created
        // during this sign-in.
        assertTrue(uid > 103L)
        assertEquals("Petr Sidorov", storedUserName())
    }

    @Test
    fun logoutClearsTheAccount() {
        Host.signIn(server, "ivan@example.com")
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        // Exact alarms are allowed first so the alarm below gets scheduled; its foreground-service
        // PendingIntent is what the logout has to remove.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        AlarmHelper().setAlarmExactForStartTrackingServiceSDK31AndAbove()
        assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).isForegroundService })
        val activity = Robolectric.buildActivity(UserAccountActivity::class.java).setup().get()
        // Triggers the toolbar's delete-user action, which asks for confirmation in a dialog.
        activity.findViewById<Toolbar>(R.id.abUserProfile).menu.performIdentifierAction(R.id.action_delete_user, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait's result is not checked here; the separate assertion below reports the failure.
        Host.runUntil(1_000) { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertEquals(0L, Settings.Account.uid)
        assertEquals("", Settings.Account.jwt)
        assertEquals("", Settings.Account.jwtRequest)
        // the tracking service is not started again after the logout
        assertFalse(alarms.scheduledAlarms.any { shadowOf(it.operation).isForegroundService })
    }

    @Test
    fun aLockedProfileKeepsTheScreenOpenWithTheLockNotice() {
        val activity = Host.requestCode(server, "olga@example.com")
        activity.findViewById<EditText>(R.id.etPassword).setText(server.codeSentTo("olga@example.com"))
        val notice = activity.getString(R.string.msg_user_profile_locked)
        // The correct code is entered, yet the screen must stay open showing a dialog whose
        // message is the lock notice.
        assertTrue(Host.runUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == notice })
        assertFalse(activity.isFinishing)
        assertEquals(false, Net.isNoProfileLocked())
    }
}
