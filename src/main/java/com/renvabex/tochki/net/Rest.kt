/*
 * Declares the Retrofit endpoints for server time, the user profile and avatars. Gson fills the
 * nested data classes from the JSON replies, and each call returns a Call that the caller must
 * execute or enqueue.
 */
package com.renvabex.tochki.net

import com.google.gson.annotations.SerializedName
import com.renvabex.tochki.data.RowUser
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface Rest {

    data class ServerTime(var millisecond: Long = 0L, var utc: String = "")

    /**
     * The reply to postNewAvatar: the JSON field aid holds the new avatar's id.
     */
    data class PResponsePostNewAvatar(
            @SerializedName("aid") var aidB64: String // Base64
    )

    data class ProfileToPut(@SerializedName("name") var name: String)

    @GET("time/now")
    fun getServerTime(): Call<ServerTime>

    @GET("profile")
    fun getProfile(): Call<RowUser>

    /**
     * The reply is a raw ResponseBody, not parsed, so the caller reads the image bytes and must
     * close the body.
     */
    @GET("avatars/{aid}")
    fun getAvatar(@Path("aid") aid: String, @Query("type") type: Int): Call<ResponseBody>


    /**
     * The image goes as one multipart part.
     */
    @Multipart
    @POST("avatars")
    fun postNewAvatar(@Part data: MultipartBody.Part): Call<PResponsePostNewAvatar>


}
