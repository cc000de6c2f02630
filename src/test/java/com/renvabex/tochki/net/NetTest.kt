/*
 * Tests Net's control API calls against a MockWebServer that answers each request path from a
 * queue filled by respond(), and returns 404 for any path with nothing queued. setUp points
 * ServerAddress and the auth URL at that server, saves an account whose JWT and refresh value the
 * tests later expect in headers and cookies, and then switches Net to work mode. Each test queues
 * its responses first, calls Net, and then pulls requests with awaitRequest, which runs the main
 * looper between polls so that Retrofit callbacks can fire. Callback results are awaited with
 * idleUntil, and skipped requests collect in seen so a test can count them.
 */
package com.renvabex.tochki.net

import android.os.Looper
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.settings.Settings
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
import com.renvabex.tochki.host.AppRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * The control API through Net, against an in-process server that stands in for every host
 * (ServerAddress setting).
 */
@RunWith(AppRunner::class)
class NetTest {
    /**
     * A new server is made in every setUp, so each test gets a fresh port and an empty request
     * queue.
     */
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = MockWebServer()
        // Answers by path, so requests the app makes on its own take none of them; others get 404.
        server.dispatcher = object : Dispatcher() {
            // This runs on the server's thread, so it takes the same lock as respond().
            // removeFirstOrNull serves each queued response once: with 401 and then a profile
            // queued for /api/profile, the first call gets 401 and the second gets the profile.
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(responses) { responses[request.path]?.removeFirstOrNull() } ?: MockResponse().setResponseCode(404)
        }
        server.start()
        // The property is set after start(), because url() needs the bound port.
        System.setProperty(ServerAddress.PROPERTY, server.url("/").toString())

        // uid 7 matches the id in PROFILE_JSON; "jwt-1" and "refresh-1" are what the tests expect
        // as the Bearer token and the refresh cookie.
        UserAccount(uid = 7L, name = "Agent", jwt = "jwt-1", jwtRequest = "refresh-1").dbSaveNew()
        Settings.Account.appId = "app-1"
        Settings.Server.urlAuth = server.url("/auth/").toString()
        // This runs only after the account, appId and auth URL are stored.
        Net.setRestControlToWorkMode()
    }

    @After
    fun tearDown() {
        // Settings keeps the account in memory too; the next test's app start must find none.
        UserAccount.clearEverywhere()
        server.shutdown()
        // Clearing the property lets the next setUp set the new server's address.
        System.clearProperty(ServerAddress.PROPERTY)
    }

    private val responses = mutableMapOf<String, ArrayDeque<MockResponse>>()

    /**
     * Responses are appended in order, so a second call for the same path extends its queue.
     */
    private fun respond(path: String, vararg response: MockResponse) =
        synchronized(responses) { responses.getOrPut(path) { ArrayDeque() }.addAll(response) }

    /** Every request the server got, in order. */
    private val seen = mutableListOf<RecordedRequest>()

    /**
     * Runs the main looper (where Retrofit delivers callbacks) until the server gets a request to
     * path, and returns it; other requests the app makes meanwhile are kept in [seen] only.
     */
    private fun awaitRequest(path: String, timeoutMs: Long = 5000): RecordedRequest? {
        val till = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < till) {
            shadowOf(Looper.getMainLooper()).idle()
            // takeRequest removes the request from the server, so a later awaitRequest never sees
            // it again; seen is the only record it leaves.
            val request = server.takeRequest(10, TimeUnit.MILLISECONDS) ?: continue
            seen += request
            if (request.path == path) return request
        }
        // A null result is how tests assert that no request was made within the timeout.
        return null
    }

    /**
     * Unlike awaitRequest, this takes no requests from the server; it throws after 5 s of
     * wall-clock time.
     */
    private fun idleUntil(done: () -> Boolean) {
        val till = System.currentTimeMillis() + 5000
        while (!done()) {
            if (System.currentTimeMillis() > till) throw AssertionError("timeout")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * A fresh response is built on each call, because a queued MockResponse is served only once.
     */
    private fun profile(): MockResponse = MockResponse().setBody(PROFILE_JSON)

    @Test
    fun profileRequestCarriesTheHeadersAndIsSaved() {
        respond("/api/profile", profile())
        // "none" tells "callback not yet called" apart from the null that this test expects on
        // success.
        var result: String? = "none"

        Net.getControlProfile { result = it }

        val request = awaitRequest("/api/profile")!!
        assertEquals("GET", request.method)
        assertEquals("Bearer jwt-1", request.getHeader("Authorization"))
        assertEquals("app-1", request.getHeader("X-Client-Fp"))
        // Only the length of the id is checked, not its value.
        assertEquals(8, request.getHeader("X-Request-Id")?.length)
        assertTrue(request.getHeader("User-Agent")!!.startsWith("android-tochki/"))
        idleUntil { result != "none" }
        assertNull(result)
        // "Agent Smith" comes from PROFILE_JSON and replaces the "Agent" saved in setUp, which
        // proves the response was stored.
        assertEquals("Agent Smith", Settings.Account.name)
    }

    @Test
    fun unauthorizedRefreshesTheJwtOnceAndRepeatsTheCall() {
        respond("/api/profile", MockResponse().setResponseCode(401), profile())
        // The new JWT comes in the body and the new refresh value in Set-Cookie.
        respond("/auth/login/refresh", MockResponse().setBody("""{"jwt":"jwt-2"}""").addHeader("Set-Cookie", "refresh=refresh-2; Path=/"))
        var result: String? = "none"

        // A refresh started less than 5 s (of uptime) ago is joined rather than repeated.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        Net.getControlProfile { result = it }

        // The order is: first profile call with the old JWT, then a refresh POST carrying the old
        // refresh cookie and the old JWT, then the repeated call with jwt-2.
        assertEquals("Bearer jwt-1", awaitRequest("/api/profile")!!.getHeader("Authorization"))
        val refresh = awaitRequest("/auth/login/refresh")!!
        assertEquals("POST", refresh.method)
        assertEquals("refresh=refresh-1", refresh.getHeader("Cookie"))
        assertEquals("""{"jwt":"jwt-1"}""", refresh.body.readUtf8())
        val repeated = awaitRequest("/api/profile")!!
        assertEquals("Bearer jwt-2", repeated.getHeader("Authorization"))
        idleUntil { result != "none" }
        assertNull(result)
        assertEquals("jwt-2", Settings.Account.jwt)
        assertEquals("refresh-2", Settings.Account.jwtRequest)
        // This waits 300 ms for any second refresh; the count over seen confirms there was exactly
        // one.
        assertNull(awaitRequest("/auth/login/refresh", 300))
        assertEquals(1, seen.count { it.path == "/auth/login/refresh" })
    }

    @Test
    fun paymentRequiredBlocksTheNextCall() {
        respond("/api/profile", MockResponse().setResponseCode(402))

        Net.getControlProfile { }
        awaitRequest("/api/profile")!!
        idleUntil { Net.isPaymentRequired() }

        assertTrue(Net.isConnectionBlocked())
        assertNotEquals(0L, Settings.Account.paymentRequiredSince)
        var called = false
        // No response is queued for classifiers, so a request would still reach the server as a
        // 404; a null from awaitRequest shows none was sent, and called shows the callback never
        // ran.
        Net.getClassifiers { called = true }
        assertNull(awaitRequest("/api/classifiers", 300))
        assertFalse(called)
    }

    @Test
    fun commandQueueHeaderFetchesTheFirstCommand() {
        // The header value has a leading space and two ids; only the first, 17, is awaited.
        respond("/api/profile", profile().addHeader("X-Device-Cmd-Queue", " 17,18"))
        respond("/api/commands/17", MockResponse().setBody("""{"id":1,"type":0,"message":""}"""))

        Net.getControlProfile { }

        // awaitRequest passes over the profile request on its way to the command request.
        val command = awaitRequest("/api/commands/17")!!
        assertEquals("GET", command.method)
        assertEquals("Bearer jwt-1", command.getHeader("Authorization"))
    }

    companion object {
        private const val PROFILE_JSON = """{"id":7,"name":"Agent Smith","type":1,"aid":"AAAAAAAAAAAAAAAAAAAAAA"}"""
    }
}
