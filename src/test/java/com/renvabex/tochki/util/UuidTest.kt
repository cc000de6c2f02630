package com.renvabex.tochki.util

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

    @Test
    fun textThatIsNoUuidOrNumberGivesNullOrTheDefault() {
        // 22 characters, as an id in Base64 has, but only one of them in its alphabet
        assertNull(("A" + "!".repeat(21)).toUUIDOrNullFromBase64())
        // a lone minus, a minus inside digits, and values just past Int's and Long's range
        for (text in listOf("-", "1-2", "2147483648")) assertEquals(7, text.toIntSafe(7))
        assertEquals(7L, "9223372036854775808".toLongSafe(7L))
        assertEquals(-2147483648, "-2147483648".toIntSafe(7))
    }
}
