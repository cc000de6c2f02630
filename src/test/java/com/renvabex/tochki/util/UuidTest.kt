package com.renvabex.tochki.util

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import com.renvabex.tochki.host.AppRunner
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(application = android.app.Application::class)
class UuidTest {
    @Test
    fun timeUuidKeepsItsTimeAndSurvivesBase64() {
        val t = 1_712_610_003_191L
        val id = UUIDx.getTimeUUID(t)
        assertEquals(t, id.time)
        assertEquals(id, UUIDx.fromBytes(Base64.decode(id.toBase64(), UUIDx.Base64UUIDFlags)))
        assertEquals("X'${id.toString().replace("-", "").uppercase()}'", id.toSQLiteString())
    }
}
