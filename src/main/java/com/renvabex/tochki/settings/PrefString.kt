/*
 * Caches one string SharedPreferences entry in memory, loading it on first read and writing
 * through on set. reset forces a reload.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences
import com.renvabex.tochki.util.edit

class PrefString(key: String, defValue: String, pref: SharedPreferences) {

    private val mDefValue: String
    private val mKey: String
    private val mPref: SharedPreferences
    private var _valueCached: String? = null

    init {

        mDefValue = defValue
        mKey = key
        mPref = pref
    }

    var value: String
        get() = _valueCached ?: let {

            // getString's result is nullable in Kotlin, so the elvis falls back to the default and
            // keeps value non-null.
            val value = mPref.getString(mKey, mDefValue) ?: mDefValue

            _valueCached = value

            value

        }
        set(newValue) {

            _valueCached = newValue

            mPref.edit { putString(mKey, newValue) }
        }

    /**
     * The next read of value goes back to storage.
     */
    fun reset() {

        _valueCached = null
    }
}
