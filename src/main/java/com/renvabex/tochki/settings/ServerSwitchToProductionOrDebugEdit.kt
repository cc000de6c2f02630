/*
 * Writes the opposite of Settings.Server.isProduction into connection_environment: 987 when that
 * is true, else 0, under the same 987 rule ServerIsProduction reads.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences
import android.util.Log

internal object ServerSwitchToProductionOrDebugEdit : (SharedPreferences.Editor) -> Unit {
    override fun invoke(editor: SharedPreferences.Editor) {
        val value: Int = if (Settings.Server.isProduction) {
            987
        } else {
            0
        }
        editor.putInt("connection_environment", value)
        // This is computed from the new value, so the log shows the state after the write.
        val isUsingProduction = value != 987
        Log.d(Settings.LOG_TAG, "IS_USING_PRODUCTION_SERVER new value=$value - $isUsingProduction")
    }
}
