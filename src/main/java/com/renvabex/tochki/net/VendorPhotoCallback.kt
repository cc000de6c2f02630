/*
 * Downloads one vendor photo and gives the handler either its bytes or an error string. A 404 is
 * checked before Net.check and reported as "NOT_FOUND_404". An accepted response is read into a
 * byte array and logged with the vendor id, photo id and size. Other codes produce "Failure
 * funName - response error: N", and transport failures pass the throwable's message.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.util.log.Logs
import java.util.UUID
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VendorPhotoCallback (private val funName: String,
                           private val handler: (data: ByteArray?, error: String?) -> Unit,
                           private val vendorId: UUID,
                           private val photoId: UUID
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        when {
            response.code() == 404 -> {
                Log.e(LOG_TAG, "Failure $funName - photo not found (code 404)")
                handler(null, "NOT_FOUND_404")
            }
            Net.check(response,funName) -> {
                response.body()?.let{
                    // bytes() reads the whole response body into memory at once.
                    val bytes = it.bytes()
                    Logs.d(LOG_TAG, "$funName: loaded image, vendorId = $vendorId, photoId = $photoId, size: ${bytes.size}")
                    handler(bytes, null)
                }
            }
            else -> {
                response.apply{
                    val error = "Failure $funName - response error: ${response.code()}"
                    Log.e(LOG_TAG, error)
                    handler(null,error)
                }
            }
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        handler(null, t.message ?: t.toString())
    }
}
