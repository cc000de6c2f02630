/*
 * Holds avatar initials text and a background color string read from server JSON.
 */
package com.renvabex.tochki.data

import android.graphics.Color
import com.google.gson.annotations.SerializedName

data class Initials(
        var text: String = "",

        @SerializedName("bgcolor")
        var bgColorStr: String = ""
) {

    /**
     * A string shorter than two characters, such as an empty one, gives 0; any other string goes
     * to Color.parseColor.
     */
    val bgColor: Int
        get() = if (bgColorStr.length > 1)
                    Color.parseColor(bgColorStr)
                else
                    0
}
