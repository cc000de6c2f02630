/*
 * User payload for Gson, where aidB64 is written under the key "aid" and avatar under "initials".
 */
package com.renvabex.tochki.data

import com.google.gson.annotations.SerializedName

data class UserToSend(
    @SerializedName("name")
    var name: String,
    @SerializedName("aid")
    var aidB64: String,
    @SerializedName("phone")
    var phone: String,
    @SerializedName("initials")
    var avatar: AvatarOnServer,
) {
}
