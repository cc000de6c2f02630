/*
 * Returns the stored http-client-name, creating and storing one on first use so that later calls
 * get the same name.
 */
package com.renvabex.tochki.settings

import com.renvabex.tochki.util.Rand
import com.renvabex.tochki.util.edit

internal object ServerHttpClientName : () -> String {

        override fun invoke(): String {
            var httpClientName = Settings.sPreferences.getString("http-client-name", "") ?: ""

            // Missing, null or whitespace-only names all count as unset here.
            if (httpClientName.isBlank()) {
                httpClientName = "android-tochki-${Rand.string(4)}"
                Settings.sPreferences.edit(ServerHttpClientNameEdit(httpClientName))
            }

            return httpClientName
        }

}
