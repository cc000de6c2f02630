package com.renvabex.tochki.host

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.entities.user.registration.UserRegistrationActivity
import com.renvabex.tochki.net.ServerAddress
import com.renvabex.tochki.settings.Settings
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import stubs.server.StandInServer
import java.io.File
import java.time.Duration

/** What the app's start and its tests share: the stand-in server and a running main looper. */
object Host {
    /** The registration screen that [requestCode] opened, for [signIn] to destroy once it has finished. */
    private var registration: ActivityController<UserRegistrationActivity>? = null

    /**
     * Starts the stand-in server (stubs/server) on a free loopback port and points the app at it through
     * the address setting. Call it before the app is created (a @BeforeClass, or before Robolectric starts).
     */
    fun startServer(seed: File = File("stubs/server/seed.json")): StandInServer =
        StandInServer(seed).start(0).also { System.setProperty(ServerAddress.PROPERTY, it.url) }

    /**
     * Lets the main looper run, its clock following the real one, so that posted and delayed tasks and
     * the answers of the network threads are handled, until [done] holds or [timeoutMs] passes.
     */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /**
     * Signs in as a user does, through the app's registration screen against the stand-in server ([requestCode]),
     * types the code the server sent and waits until the account is stored and its profile loaded (the screen
     * closes with 1). Returns the uid.
     */
    fun signIn(server: StandInServer, contact: String): Long {
        val activity = requestCode(server, contact)
        activity.findViewById<EditText>(R.id.etPassword).setText(server.codeSentTo(contact))
        check(runUntil { Settings.Account.uid != 0L && activity.isFinishing && shadowOf(activity).resultCode == 1 }) {
            "sign-in of $contact did not finish"
        }
        // A phone destroys a finished activity, which ends the screen's connection poll
        registration?.pause()?.stop()?.destroy()
        return Settings.Account.uid
    }

    /**
     * Opens the registration screen, accepts the GPS notice, enters [contact] (a phone gets the SMS delivery)
     * and asks for the code; returns the screen once it waits for the code the server sent.
     */
    fun requestCode(server: StandInServer, contact: String): UserRegistrationActivity {
        // A phone has been up a while: the screen's 5 s guard between code requests counts from boot time 0
        if (SystemClock.elapsedRealtime() < 60_000) ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        registration = Robolectric.buildActivity(UserRegistrationActivity::class.java).setup()
        val activity = registration!!.get()
        runUntil(2_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        // The contact tab is tapped as a user does: it must be drawn
        val tab = activity.findViewById<View>(if ('@' in contact) R.id.tvSwitchEmail else R.id.tvSwitchPhone)
        check(tab.isShown && tab.width > 0 && tab.height > 0) { "the contact tab can't be seen" }
        tab.performClick()
        if ('@' !in contact) activity.findViewById<RadioButton>(R.id.rbSMS).isChecked = true
        activity.findViewById<EditText>(R.id.etContact).setText(contact)
        activity.findViewById<View>(R.id.btGetPassword).performClick()
        val codeInput = activity.findViewById<EditText>(R.id.etPassword)
        check(runUntil { activity.findViewById<View>(R.id.llCodeAndName).isShown && codeInput.isEnabled && server.codeSentTo(contact) != null }) {
            "no code sent to $contact"
        }
        return activity
    }
}
