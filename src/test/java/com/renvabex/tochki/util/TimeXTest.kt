/*
 * Checks TimeX and RTime day arithmetic, interval helpers, formatting and parsing in fixed time
 * zones. Each test sets its zone through useZone, which also resets RTime's calendar cache so the
 * old zone is not reused. @After puts back the zone captured when the test instance was built. The
 * dates include Berlin's DST changes, where days are 23 or 25 hours long.
 */
package com.renvabex.tochki.util

import java.time.Instant
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.renvabex.tochki.host.AppRunner
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(application = android.app.Application::class)
class TimeXTest {
    /**
     * JUnit builds a new instance for each test, so this captures the zone before any useZone
     * call.
     */
    private val defaultZone: TimeZone = TimeZone.getDefault()

    private fun useZone(id: String) {
        TimeZone.setDefault(TimeZone.getTimeZone(id))
        // The cache is reset after the default zone changes, so RTime picks up the new zone.
        RTime.resetCalendarCache()
    }

    @After
    fun restoreZone() {
        TimeZone.setDefault(defaultZone)
        RTime.resetCalendarCache()
    }

    @Test
    fun dayBoundariesFollowCalendarDaysAlsoOnDstChanges() {
        useZone("Europe/Berlin")
        val t = TimeX(RTime.timeAt(2024, 5, 14, 15, 30, 20))
        assertEquals(RTime.timeAt(2024, 5, 14), t.startOfDay.time)
        assertTrue(t.startOfDay.isStartOfDay)
        assertFalse(t.isStartOfDay)
        // 15:30:20 is 55 820 s after midnight, which is 55 820 000 ms.
        assertEquals((15 * 3600 + 30 * 60 + 20) * 1000L, t.sinceMidnight)
        val (start, end) = t.startAndEndOfDay()
        assertEquals(RTime.timeAt(2024, 5, 14), start.time)
        assertEquals(RTime.timeAt(2024, 5, 15), end.time)
        // Adding 2 days and 8 hours to 14 May 15:30:20 gives 16 May 23:30:20.
        assertEquals(RTime.timeAt(2024, 5, 16, 23, 30, 20), t.addDHMS(2, 8).time)

        // 27 Oct 2024 has 25 hours in Berlin, 31 Mar 2024 has 23: stepping by days must land on the
        // next and previous midnights, or day-by-day loops stall or skip a day.
        val autumn = TimeX(RTime.timeAt(2024, 10, 27, 12))
        assertEquals(RTime.timeAt(2024, 10, 28), autumn.nextStartOfDay().time)
        assertEquals(RTime.timeAt(2024, 10, 26), autumn.prevStartOfDay().time)
        val spring = TimeX(RTime.timeAt(2024, 3, 31, 12))
        assertEquals(RTime.timeAt(2024, 4, 1), spring.nextStartOfDay().time)
        // addDay keeps the wall-clock time across the 23-hour day, giving 1 Apr 12:00 rather than
        // 13:00.
        assertEquals(RTime.timeAt(2024, 4, 1, 12), spring.addDay().time)

        val since = TimeX(RTime.timeAt(2024, 5, 14, 9))
        val till = TimeX(RTime.timeAt(2024, 5, 14, 18))
        assertTrue(t.isIn(since, till))
        // The next midnight, 15 May 00:00, falls after the 18:00 end of the interval.
        assertFalse(t.nextStartOfDay().isIn(since, till))
        // notLessThan returns the later of the two values: midnight is raised to 09:00, while
        // 15:30:20 stays as it is.
        assertEquals(since, t.startOfDay.notLessThan(since))
        assertEquals(t, t.notLessThan(since))
        // The interval start cuts 15:30:20 down to 15:30.
        assertEquals(RTime.timeAt(2024, 5, 14, 15, 30), t.startOfInterval().time)
    }

    @Test
    fun periodsAndSqlConditions() {
        useZone("Europe/Moscow")
        val since = TimeX(RTime.timeAt(2024, 5, 14, 9, 5))
        val sameDay = TimeX(RTime.timeAt(2024, 5, 14, 17, 30))
        assertEquals("2024-05-14 09:05:00 z3 - 17:30:00", since periodTo sameDay)
        // When the end falls on a later day, its month and day are printed too.
        assertEquals("2024-05-14 09:05:00 z3 - 05-15 17:30:00", since periodTo sameDay.addDay())
        // 17:30 minus 09:05 is 8 h 25 min, in milliseconds.
        assertEquals(8 * 3600_000L + 25 * 60_000L, sameDay - since)

        assertEquals("time >= ${since.time}", TimeX.periodToSql(since, null))
        assertEquals("time >= ${since.time} AND time <= ${sameDay.time}", TimeX.periodToSql(since, sameDay))
        // An empty start gives no SQL condition at all.
        assertNull(TimeX.periodToSql(TimeX.empty, null))
    }

    @Test
    fun timesForTheServerKeepTheirOffsetAndMillisInSummer() {
        useZone("Europe/Berlin")
        val noon = Instant.parse("2024-07-01T12:00:00Z").toEpochMilli()
        assertEquals("2024-07-01T12:00:00Z", RTime.toRFCWithoutMillis(noon))
        // The offset of 7 200 000 ms is 2 h, so 12:00:00.005Z prints as 14:00:00.005 and keeps its
        // milliseconds.
        assertTrue(with(RTime) { (noon + 5).toRFCWithTZ(7_200_000) }.startsWith("2024-07-01T14:00:00.005"))
    }

    @Test
    fun parsingRoundTrips() {
        useZone("Europe/Moscow")
        assertEquals(TimeX(RTime.timeAt(2024, 5, 14)), TimeX.parseFromDate("2024-05-14"))
        assertEquals(Instant.parse("2024-05-14T06:05:07.123Z").toEpochMilli(),
            TimeX.parseFromDate("2024-05-14T09:05:07.123+0300")?.time)
        val t = TimeX(RTime.timeAt(2024, 5, 14, 9, 5, 7))
        assertEquals(t, TimeX.parseFromDate(RTime.toRFCWithoutMillis(t.time)))

        assertNull(TimeX.parseFromDate(null))
        assertNull(TimeX.parseFromDate("14.05.2024"))
        // Empty text parses to Long.MAX_VALUE rather than to null.
        assertEquals(Long.MAX_VALUE, TimeX.parseFromDateOrMax("").time)
    }
}
