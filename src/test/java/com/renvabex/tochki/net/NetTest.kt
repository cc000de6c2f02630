package com.renvabex.tochki.net

import android.os.Looper
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.settings.Settings
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The control API through Net, against an in-process server that stands in for every host
 * (ServerAddress setting).
 */
@RunWith(RobolectricTestRunner::class)
class NetTest {
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = MockWebServer()
        // An unexpected extra request gets a 404 at once instead of waiting for a response.
        (server.dispatcher as QueueDispatcher).setFailFast(true)
        server.start()
        System.setProperty(ServerAddress.PROPERTY, server.url("/").toString())

        UserAccount(uid = 7L, name = "Agent", jwt = "jwt-1", jwtRequest = "refresh-1").dbSaveNew()
        Settings.Account.appId = "app-1"
        Settings.Server.urlAuth = server.url("/auth/").toString()
        Net.setRestControlToWorkMode()
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(ServerAddress.PROPERTY)
    }

    /** Runs the main looper (where Retrofit delivers callbacks) until done() or 5 s pass. */
    private fun idleUntil(done: () -> Boolean) {
        val till = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < till) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timeout")
    }

    private fun takeRequest(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("no request")

    private fun profile(): MockResponse = MockResponse().setBody(PROFILE_JSON)

    @Test
    fun profileRequestCarriesTheHeadersAndIsSaved() {
        server.enqueue(profile())
        var result: String? = "none"

        Net.getControlProfile { result = it }

        val request = takeRequest()
        assertEquals("GET", request.method)
        assertEquals("/api/profile", request.path)
        assertEquals("Bearer jwt-1", request.getHeader("Authorization"))
        assertEquals("app-1", request.getHeader("X-Client-Fp"))
        assertEquals(8, request.getHeader("X-Request-Id")?.length)
        assertTrue(request.getHeader("User-Agent")!!.startsWith("android-tochki/"))
        idleUntil { result != "none" }
        assertNull(result)
        assertEquals("Agent Smith", Settings.Account.name)
    }

    @Test
    fun unauthorizedRefreshesTheJwtOnceAndRepeatsTheCall() {
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("""{"jwt":"jwt-2"}""").addHeader("Set-Cookie", "refresh=refresh-2; Path=/"))
        server.enqueue(profile())
        var result: String? = "none"

        Net.getControlProfile { result = it }

        assertEquals("Bearer jwt-1", takeRequest().getHeader("Authorization"))
        idleUntil { server.requestCount >= 2 }
        val refresh = takeRequest()
        assertEquals("POST", refresh.method)
        assertEquals("/auth/login/refresh", refresh.path)
        assertEquals("refresh=refresh-1", refresh.getHeader("Cookie"))
        assertEquals("""{"jwt":"jwt-1"}""", refresh.body.readUtf8())
        idleUntil { server.requestCount >= 3 }
        val repeated = takeRequest()
        assertEquals("/api/profile", repeated.path)
        assertEquals("Bearer jwt-2", repeated.getHeader("Authorization"))
        idleUntil { result != "none" }
        assertNull(result)
        assertEquals("jwt-2", Settings.Account.jwt)
        assertEquals("refresh-2", Settings.Account.jwtRequest)
    }

    @Test
    fun paymentRequiredBlocksTheNextCall() {
        server.enqueue(MockResponse().setResponseCode(402))

        Net.getControlProfile { }
        takeRequest()
        idleUntil { Net.isPaymentRequired() }

        assertTrue(Net.isConnectionBlocked())
        assertNotEquals(0L, Settings.Account.paymentRequiredSince)
        var called = false
        Net.getClassifiers { called = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        assertFalse(called)
    }

    @Test
    fun commandQueueHeaderFetchesTheFirstCommand() {
        server.enqueue(profile().addHeader("X-Device-Cmd-Queue", " 17,18"))
        server.enqueue(MockResponse().setBody("""{"id":1,"type":0,"message":""}"""))

        Net.getControlProfile { }
        takeRequest()
        idleUntil { server.requestCount >= 2 }

        val command = takeRequest()
        assertEquals("GET", command.method)
        assertEquals("/api/commands/17", command.path)
        assertEquals("Bearer jwt-1", command.getHeader("Authorization"))
    }

    companion object {
        private const val PROFILE_JSON = """{"id":7,"name":"Agent Smith","type":1,"aid":"AAAAAAAAAAAAAAAAAAAAAA"}"""
    }
}
