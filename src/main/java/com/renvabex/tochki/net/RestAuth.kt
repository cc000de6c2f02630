/*
 * Declares Retrofit calls to request and confirm login and invitation codes and to refresh the
 * session. Calls that grant access answer with a jwt string.
 */
package com.renvabex.tochki.net

import kotlin.Unit
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface RestAuth {

    data class PRefreshTokens(var jwt: String = "")

    data class PResponsePutControlLoginCode(var jwt: String = "")

    data class PResponseRefreshTokens(var jwt: String = "")

    @PUT("login/{code}")
    fun putControlLoginCode(@Path("code") regCode: String, @Header("X-Client-Fp") appId: String) : Call<PResponsePutControlLoginCode?>   // Body may be null

    /**
     * Unit reply: only the HTTP status tells the caller whether a code was sent.
     */
    @POST("login/code")
    fun postControlLoginCode(): Call<Unit>

    @PUT("invitations/{code}")
    fun putInvitationCode(@Path("code") code: String): Call<PResponsePutControlLoginCode?>

    @POST("invitations/code")
    fun postInvitationCode(): Call<Unit>

    /**
     * The caller supplies any extra headers as a map, and the current jwt goes in the JSON body.
     */
    @POST("login/refresh")
    fun postRefreshTokens(
        @HeaderMap headers: Map<String, String>,
        @Body content: PRefreshTokens
    ): Call<PResponseRefreshTokens>

}
