/*
 * Downloads a file from a full URL given on each call, which replaces the base URL.
 */
package com.renvabex.tochki.net

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface RestAppFileServer {

    @GET
    fun getFile(@Url fileUrl: String): Call<ResponseBody>

    /**
     * Streaming keeps the body out of memory, so progress can be shown while reading.
     */
    @Streaming
    @GET
    fun getFileWithProgress(@Url fileUrl: String): Call<ResponseBody>
    
}
