/*
 * Extensions on UUID that write it as 16 big-endian bytes, URL-safe Base64 or uppercase hex, test
 * for the all-zero UUID, and read back the Unix-millisecond time of a version-1 UUID.
 */
@file:JvmName("UUIDxKt")

package com.renvabex.tochki.util

import android.util.Base64
import java.util.UUID

/**
 * Inverse of UUIDx.fromBytes: most significant byte first, so fromBytes(u.toByteArray()) equals u.
 */
fun UUID.toByteArray() = byteArrayOf(
			mostSignificantBits.ushr(56).toByte(),
			mostSignificantBits.ushr(48).toByte(),
			mostSignificantBits.ushr(40).toByte(),
			mostSignificantBits.ushr(32).toByte(),
			mostSignificantBits.ushr(24).toByte(),
			mostSignificantBits.ushr(16).toByte(),
			mostSignificantBits.ushr(8).toByte(),
			mostSignificantBits.toByte(),
			leastSignificantBits.ushr(56).toByte(),
			leastSignificantBits.ushr(48).toByte(),
			leastSignificantBits.ushr(40).toByte(),
			leastSignificantBits.ushr(32).toByte(),
			leastSignificantBits.ushr(24).toByte(),
			leastSignificantBits.ushr(16).toByte(),
			leastSignificantBits.ushr(8).toByte(),
			leastSignificantBits.toByte())

inline val UUID.bytes get() = toByteArray()
inline val UUID.base64 get() = toBase64()
/**
 * Non-version-1 UUIDs give 0 instead of calling timestamp(), which throws for them; for
 * UUIDx.getTimeUUID(m) the division is exact and gives m back.
 */
inline val UUID.time get() = if (version() != 1) 0L else
		(timestamp() - UUIDx.NUM_100NS_INTERVALS_SINCE_UUID_EPOCH).div(10000)
inline val UUID.hash get() = leastSignificantBits + mostSignificantBits

fun UUID.isEmpty() = leastSignificantBits == 0L && mostSignificantBits == 0L
inline val UUID.asString get() = if (isEmpty()) "empty" else toString()
inline val UUID?.isNullOrEmpty get() = this == null || (leastSignificantBits == 0L && mostSignificantBits == 0L)
inline val UUID?.isSpecified get() = this != null && (leastSignificantBits != 0L || mostSignificantBits != 0L)
inline val UUID.isNotEmpty get() = leastSignificantBits != 0L || mostSignificantBits != 0L

inline val UUID.isTimeUUID get() = version() == 1
inline val UUID.isNotTimeUUID get() = version() != 1

/**
 * With no padding and no wrapping the 16 bytes encode to 22 characters, using - and _ in place of
 * + and /.
 */
fun UUID.toBase64(): String = Base64.encodeToString(toByteArray(), UUIDx.Base64UUIDFlags)

/**
 * SQLite blob literal: X, a quote, the 32 hex digits and a closing quote.
 */
inline fun UUID.toSQLiteString() = "X'${toHex()}'"
inline val UUID.sqlString get() = toSQLiteString()

fun UUID.toHex(): String
{
	val result = StringBuffer()
	for (b in toByteArray())
	{
		result.append(UUIDx.HEX_CHARS[(b.toInt() and 0xF0) ushr 4])
		result.append(UUIDx.HEX_CHARS[b.toInt() and 0x0F])
	}
	return result.toString()
}
