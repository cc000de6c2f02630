/*
 * Wraps one boolean SharedPreferences entry with an in-memory cache. The first read loads from
 * storage, and writes update both cache and storage. reset drops the cache so the next read
 * reloads.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences
import com.renvabex.tochki.util.edit

class PrefBoolean(key: String, defValue: Boolean, pref: SharedPreferences) {

    private val mDefValue: Boolean
    private val mKey: String
    private val mPref: SharedPreferences
    /**
     * Null means not loaded yet.
     */
    private var _valueCached: Boolean? = null

    init {

        mDefValue = defValue
        mKey = key
        mPref = pref

    }

    fun getValue(): Boolean {

        return _valueCached ?: let {

            val value = mPref.getBoolean(mKey, mDefValue)

            _valueCached = value

            value

        }
    }

    fun setValue(newValue: Boolean) {

        _valueCached = newValue

        mPref.edit { putBoolean(mKey, newValue) }
    }

    /**
     * Call this after the entry changed elsewhere, or reads keep the stale cached value.
     */
    fun reset() {

        _valueCached = null
    }

    fun isOn(): Boolean {

        return getValue()
    }

    fun isTrue(): Boolean {

        return getValue()
    }

    fun isFalse(): Boolean {

        return !getValue()
    }

    /**
     * Example: a stored false becomes true in both cache and storage.
     */
    fun inverse() {

        setValue(!getValue())
    }
}
