package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveTrackFromServerForDay
import com.renvabex.tochki.net.Net.LOG_TAG
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Stores the server track of one day (only its length when onlyLength) and reports the day, the
 * length in meters (null on any error) and whether the stored track changed.
 */
class GetTrackCallback(private val funName: String,
                       private val startOfDay: Long,
                       private val handler: (time: Long, length: Int?, isChanged: Boolean) -> Unit,
                       private val onlyLength: Boolean
) : Callback<RestControl.TrackInfo> {

    override fun onResponse(call: Call<RestControl.TrackInfo>, response: Response<RestControl.TrackInfo>) {
        if (Net.check(response, funName)) {
            response.body()?.let { info ->
                val isChanged = RDatabase.getInstance(MainApplication.context).saveTrackFromServerForDay(startOfDay, info)
                Log.d(LOG_TAG, "$funName: distance = ${info.distance}, onlyLength = $onlyLength, isChanged = $isChanged")
                handler(startOfDay, info.distance.toInt(), isChanged)
            }
        } else {
            Log.d(LOG_TAG, "$funName result code=${response.code()}")
            handler(startOfDay, null, false)
        }
    }

    override fun onFailure(call: Call<RestControl.TrackInfo>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        handler(startOfDay, null, false)
    }
}
