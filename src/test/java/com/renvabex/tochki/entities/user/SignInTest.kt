package com.renvabex.tochki.entities.user

import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.host.Host
import com.renvabex.tochki.settings.Settings
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.StandInServer

@RunWith(AppRunner::class)
class SignInTest {
    companion object {
        lateinit var server: StandInServer

        @JvmStatic @BeforeClass
        fun startServer() { server = Host.startServer() }

        @JvmStatic @AfterClass
        fun stopServer() = server.shutdown()
    }

    @Test
    fun loginWithTheSentCodeStoresTheAccountAndLoadsTheProfile() {
        val uid = Host.signIn(server, "ivan@example.com")
        assertEquals(101L, uid)
        assertTrue(Settings.Account.jwt.isNotEmpty())
    }
}
