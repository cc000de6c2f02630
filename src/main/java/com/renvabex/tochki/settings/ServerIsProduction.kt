/*
 * Reads connection_environment on every call and logs the result; when the key is unset it reads
 * 0, so the answer is production.
 */
package com.renvabex.tochki.settings

import android.util.Log

internal object ServerIsProduction : () -> Boolean {

    override fun invoke(): Boolean {
        val value = Settings.sPreferences.getInt("connection_environment", 0)
        // Any value other than 987 means the production server
        val isUsingProduction = value != 987
        Log.d(Settings.LOG_TAG, "IS_USING_PRODUCTION_SERVER lazy read value=$value - $isUsingProduction")
        return isUsingProduction
    }
}
