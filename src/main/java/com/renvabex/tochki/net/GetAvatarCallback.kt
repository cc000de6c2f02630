/*
 * Downloads one avatar image, stores its raw bytes in the local database under uid, aid and type,
 * and then notifies the optional handler with an Avatar.NetGetResponse. The third argument is an
 * empty string on success and an error text otherwise. A null handler still lets the bytes be
 * stored.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.entities.avatar.Avatar
import java.net.HttpURLConnection.HTTP_NOT_FOUND
import java.util.UUID
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetAvatarCallback(private val handler: ((response: Avatar.NetGetResponse) -> Unit)?, private val uid: Long, private val aid: UUID, private val type: Int) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A 404 is tested before Net.check, so a missing avatar gets its own logged message, for
        // example "avatar not found (code 404)".
        if (response.code() == HTTP_NOT_FOUND) {
            val errStr = "Failure getAvatar - avatar not found (code $HTTP_NOT_FOUND)"
            Log.e(Net.LOG_TAG, errStr)
            handler?.invoke(Avatar.NetGetResponse(uid, aid, errStr))
        } else if (Net.check(response, "getAvatar")) {
            response.body()?.let {
                // bytes() reads the whole body into memory before it is written, and the handler
                // is told only after the write returns.
                Avatar.dbWriteBitmapAsBytes(uid, aid, type, it.bytes())
                handler?.invoke(Avatar.NetGetResponse(uid, aid, ""))
            }
        } else {
            handler?.invoke(Avatar.NetGetResponse(uid, aid, "Failure getAvatar (code ${response.code()})"))
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.e(Net.LOG_TAG, "Failure getAvatar: ${t.message}")
        handler?.invoke(Avatar.NetGetResponse(uid, aid, "Failure getAvatar: ${t.message}"))
    }
}
