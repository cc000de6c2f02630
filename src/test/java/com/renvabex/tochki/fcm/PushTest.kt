/*
 * Feeds push data to FCMService the way Firebase does, as a RemoteMessage with a "push" entry, and
 * checks what the app does with it. The cases are an inbox entry and notification for a text
 * message, a profile reload, token posting, and dropping pushes meant for another uid. The
 * database is deleted before each test and the account and preferences are cleared after it,
 * because both outlive a single test. StandInServer runs for the whole class.
 */
package com.renvabex.tochki.fcm

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.fcm.pushMessages.PushMessage
import com.renvabex.tochki.fcm.pushMessages.PushMessagesActivity
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.entities.user.profile.UserAccount
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/** Pushes delivered as Firebase delivers them: a RemoteMessage with the "push" data handed to the app's FCMService. */
@RunWith(AppRunner::class)
class PushTest {
    companion object {
        private lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() { server = Host.startServer() }

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    /** The database helper is a singleton that outlives one test's app; each test starts with an empty one. */
    @Before
    fun freshDatabase() = RDatabase.deleteDB(MainApplication.context)

    /** Settings keeps its preferences across the tests of this JVM: sign out and drop what the profile stored. */
    @After
    fun signOut() {
        UserAccount.clearEverywhere()
        Settings.sPreferences.edit().clear().commit()
    }

    /**
     * Builds and creates a fresh FCMService for every delivery and passes it a message whose data
     * map holds the JSON under "push".
     */
    private fun deliver(json: String) =
        Robolectric.buildService(FCMService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("push", json).build())

    /**
     * A getter, so each use looks up the NotificationManager shadow again.
     */
    private val notifications get() =
        shadowOf(MainApplication.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun textMessageLandsInInboxWithNotificationAndIsMarkedReadOnLongTap() {
        deliver("""{"id": 0, "type": 12, "message": {"text": "Visit the depot at 10"}}""")

        // A type 12 push with a text becomes one inbox message, makes haveNewMessages true and
        // posts notification 54333.
        assertEquals(listOf("Visit the depot at 10"), PushMessage.getList().map { it.message })
        assertTrue(PushMessage.haveNewMessages())
        assertNotNull(notifications.getNotification(54333))

        val activity = Robolectric.buildActivity(PushMessagesActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvPushMessages)
        // RecyclerView makes no child views until it is measured and laid out, so getChildAt(0)
        // needs these calls.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        // an unread message's time is drawn in the theme's text colour
        assertNotEquals(0, Color.alpha(list.getChildAt(0).findViewById<TextView>(R.id.message_time).currentTextColor))
        // A long tap on the row is what marks the message as viewed.
        list.getChildAt(0).performLongClick()

        assertTrue(PushMessage.getList().single().isViewed)
        assertFalse(PushMessage.haveNewMessages())
    }

    @Test
    fun profilePushReloadsTheProfileFromTheServer() {
        val uid = Host.signIn(server, "ivan@example.com")
        server.markPaid(1)
        server.setTariff(1, "tochki.tasks", true)
        // The tariff flag is set on the server, but the app does not see it before a profile
        // reload.
        assertFalse(Tariff.current.useTasks)

        val id = server.queueCommand(uid, 1)
        // The push carries the queued command's id and the signed-in uid, so the app accepts it as
        // its own.
        deliver("""{"id": $id, "type": 1, "message": {"uid": $uid}}""")

        assertTrue(Host.runUntil { Tariff.current.useTasks })
        // The command must also gain a state on the server, not just change the tariff locally.
        assertTrue(Host.runUntil { server.commandState(uid, id) != null })
    }

    @Test
    fun newTokenIsPostedAndTheSameTokenAgainCountsAsPosted() {
        Host.signIn(server, "ivan@example.com")
        server.markPaid(1)
        val service = Robolectric.buildService(FCMService::class.java).create().get()

        service.onNewToken("token-1")
        // The first post is done once isNeedToPost turns false.
        assertTrue(Host.runUntil { Net.FCM.isNeedToPost == false })
        service.onNewToken("token-1")                       // the server answers 409: already has it
        // Right after onNewToken the flag is already true again, before the server answers.
        assertEquals(true, Net.FCM.isNeedToPost)
        assertTrue(Host.runUntil { Net.FCM.isNeedToPost == false })
    }

    @Test
    fun pushForAnotherUidIsIgnored() {
        deliver("""{"id": 0, "type": 12, "message": {"uid": 987654, "text": "Not for you"}}""")

        assertFalse(PushMessage.haveAnyMessages())
        // Nothing is stored or shown: the inbox stays empty and notification 54333 is never
        // posted.
        assertNull(notifications.getNotification(54333))

        // an ignored profile push leaves the queue, so the pushes after it are not held behind it
        deliver("""{"id": 5, "type": 1, "message": {"uid": 987654}}""")
        // Counts the rows in PushQueue, which must be 0 after the ignored profile push.
        assertEquals(0L, RDatabase.getInstance(MainApplication.context).useSelectCount("PushQueue"))
    }
}
