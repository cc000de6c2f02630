/*
 * Tracks hash codes that count as present until a deadline on the uptime clock. add puts a new
 * code at the front or refreshes an existing one in place. At MAX_SIZE it first drops the last
 * entry. Expired entries are removed lazily by contains and remove; nothing else prunes them.
 */
package com.renvabex.tochki.util

import android.os.SystemClock
import android.util.Log

object HashTempSet {
    private const val LOG_TAG = "HashTempSet"

    private const val MAX_SIZE = 10

    /**
     * lifeTimeUpTo is an absolute SystemClock.uptimeMillis deadline, not a duration.
     */
    data class Item(val hashCode: Int, val lifeTimeUpTo: Long)

    private val mList = mutableListOf<Item>()

    /**
     * An expired entry found here is removed and reported as absent.
     */
    fun contains(hashCode: Int): Boolean {
        val index = mList.indexOfFirst { it.hashCode == hashCode }
        Log.i(LOG_TAG, "hashCode=$hashCode, index=$index, size=${mList.size}")
        if (index == -1) return false
        return try {
            val item = mList[index]
            if (item.lifeTimeUpTo > SystemClock.uptimeMillis()) {
                Log.i(
                    LOG_TAG,
                    "contains! hashCode=$hashCode, timeLife=${item.lifeTimeUpTo - SystemClock.uptimeMillis()}"
                )
                true
            } else {
                mList.removeAt(index)
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Example: add at uptime 1000 with the default 300 makes contains true through 1299.
     */
    fun add(hashCode: Int, duration: Long = 300L) {
        val index = mList.indexOfFirst { it.hashCode == hashCode }
        if (index != -1) mList[index] =
            Item(hashCode, SystemClock.uptimeMillis() + duration)
        else {
            try {
                if (mList.size >= MAX_SIZE) removeAt(mList.lastIndex)
            } catch (e: Exception) {
            }
            mList.add(0, Item(hashCode, SystemClock.uptimeMillis() + duration))
        }
    }

    private fun removeAt(index: Int) {
        try {
            mList.removeAt(index)
        } catch (e: Exception) {
        }
    }

    /**
     * Without force only an already expired entry is removed; a live one stays.
     */
    fun remove(hashCode: Int, force: Boolean = false) {
        val index = mList.indexOfFirst { it.hashCode == hashCode }
        if (index != -1) {
            if (force) removeAt(index)
            else {
                val item = mList[index]
                if (item.lifeTimeUpTo <= SystemClock.uptimeMillis())
                    removeAt(index)
            }
        }
    }

}
