package com.renvabex.tochki.data

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Avatar data as received from server: text, background color and identifier.
 */
data class AvatarOnServer(

        /**
         * Text of this avatar.
         */
        @SerializedName("text")
        val text: String = "",

        /**
         * Background color for the avatar.
         */
        @SerializedName("bgcolor")
        val bgColor: String = "",

        /**
         * Avatar identifier on server.
         */
        @SerializedName("aid")
        val aid: UUID = UUID(0, 0)
)
