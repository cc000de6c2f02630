/*
 * Builds UUIDs: fromBytes reads 16 big-endian bytes, and getTimeUUID turns Unix milliseconds into
 * a 100-nanosecond Gregorian count, packs it in version-1 field order and pairs it with one cached
 * clock-sequence-and-node word, so all its UUIDs share their low 64 bits.
 */
package com.renvabex.tochki.util

import android.util.Base64
import java.util.Random
import java.util.UUID

object UUIDx
{
	private var staticClockSeqAndNode = 0L
	const val Base64UUIDFlags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

	// Throws IllegalArgumentException unless given exactly 16 bytes; bytes 0 and 8 need no 0xff
	// mask because the shift by 56 pushes their sign-extension bits out.
	fun fromBytes(data: ByteArray) : UUID
	{
		if (data.size != 16)
			throw IllegalArgumentException("Wrong ByteArray size: ${data.size} (size should be 16)!")

		return UUID(
			data[0].toLong() shl 56 or
					(data[1].toLong() and 0xff shl 48) or
					(data[2].toLong() and 0xff shl 40) or
					(data[3].toLong() and 0xff shl 32) or
					(data[4].toLong() and 0xff shl 24) or
					(data[5].toLong() and 0xff shl 16) or
					(data[6].toLong() and 0xff shl 8) or
					(data[7].toLong() and 0xff),

			data[8].toLong() shl 56 or
					(data[9].toLong() and 0xff shl 48) or
					(data[10].toLong() and 0xff shl 40) or
					(data[11].toLong() and 0xff shl 32) or
					(data[12].toLong() and 0xff shl 24) or
					(data[13].toLong() and 0xff shl 16) or
					(data[14].toLong() and 0xff shl 8) or
					(data[15].toLong() and 0xff))
	}

	val epoch1970 : UUID get() = UUID(
		1405474927960789426L, -4780008054500360192L)

	val epoch2000 : UUID get() = UUID(
		7183241408874942931L, -5694801728809992192L)

	val empty : UUID get() = UUID(0, 0)

	// Null and the all-zero UUID both give null here, and isEmpty treats null as empty.
	fun toNullIfEmpty(u: UUID?) = u?.let { if (it.isEmpty()) null else it }
	fun isEmpty(u: UUID?) = u?.isEmpty() ?: true

	fun getTimeUUID(millisUnix: Long) : UUID
	{
		return UUID(createTime(fromUnixTimestamp(millisUnix)), getClockSeqAndNode())
	}

	private fun getClockSeqAndNode() : Long
	{
		// makeClockSeqAndNode always sets bits 63 and 0, so its result is never 0 and this runs
		// only once.
		if (staticClockSeqAndNode == 0L)
			staticClockSeqAndNode = makeClockSeqAndNode()

		return staticClockSeqAndNode
	}

	// Bit 63 gives the variant and 14 random bits fill bits 48 to 61.
	private fun makeClockSeqAndNode() = 0x8000000000000001uL.toLong() or
							((Random(System.currentTimeMillis()).nextLong() and 0x3FFF) shl 48)

	private fun createTime(nanosSince: Long) : Long
	{
		// Count bits 48 and up go to 0..15, bits 0..31 to 32..63 and bits 32..47 to 16..31, giving
		// time_low, time_mid, time_hi order.
		var time = nanosSince and 0xFFFFFFFFFFFF.inv() ushr 48
		time = time or (nanosSince and 0xFFFFFFFF shl 32)
		time = time or (nanosSince and 0xFFFF00000000 ushr 16)
		time = time or 0x1000 // Version 1

		return time
	}

	/**
	 * @param millisUnix The time in system milliseconds (e.g. as returned by
	 * {@link System#currentTimeMillis()})
	 * @param nanosIntoMilli Adjustment added to the 100-nanosecond count.
	 * @return 100-nanosecond intervals since the Gregorian calendar epoch
	 */
	private fun fromUnixTimestamp(millisUnix: Long, nanosIntoMilli: Long = 0L) : Long
	{
		// For millisUnix 0 this gives 12219292800000 ms, times 10000 is 122192928000000000, which
		// equals NUM_100NS_INTERVALS_SINCE_UUID_EPOCH.
		val milliSince = millisUnix - START_EPOCH_GREGORIAN_CALENDAR
		return milliSince * 10000 + nanosIntoMilli
	}

	private const val START_EPOCH_GREGORIAN_CALENDAR = -12219292800000L
	const val NUM_100NS_INTERVALS_SINCE_UUID_EPOCH = 0x01B21DD213814000L

	internal val HEX_CHARS = "0123456789ABCDEF".toCharArray()
}
