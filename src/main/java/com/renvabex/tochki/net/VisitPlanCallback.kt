/*
 * Handles the visit plan download for the start–end range and writes it to the local database
 * before reporting. An accepted response with a body is saved for that range, with any vendors it
 * carries saved through saveVendorsNew(…, false). Then VPlan.dbRestoreVPTaskTimeInTasks runs from
 * the start of the day 61 days back, and the handler gets null. A 406 marks the profile locked.
 * Other codes and transport failures hand the handler an error string.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveVisitPlan
import com.renvabex.tochki.data.saveVendorsNew
import com.renvabex.tochki.entities.routes.vplan.VPlan
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.RestControl.GVisitPlan
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.log.Logs
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VisitPlanCallback(private val funName: String,
                        private val handler: (error: String?) -> Unit,
                        private val start: TimeX,
                        private val end: TimeX
                        ) : Callback<GVisitPlan> {

    override fun onResponse(call: Call<GVisitPlan>, response: Response<GVisitPlan>) {
        when {
            Net.check(response, funName, 406) -> {
                response.body()?.let{
                    RDatabase.getInstance(MainApplication.context).saveVisitPlan(start, end, it)
                    val vendors = it.vendors
                    // A plan without vendors is still saved, and only the vendor step is skipped.
                    if(vendors != null)
                        RDatabase.getInstance(MainApplication.context).saveVendorsNew(vendors, false)
                    VPlan.dbRestoreVPTaskTimeInTasks(TimeX.exact.startOfDay.addDay(-61))
                    handler(null)
                }
            }
            response.code() == 406 -> {
                Net.setProfileLocked(true)
                val error = "$funName result code=${response.code()} - user profile is locked"
                Logs.e(LOG_TAG, error)
                handler(error)
            }
            else -> {
                val error = "$funName result code=${response.code()}"
                Logs.e(LOG_TAG, error)
                handler(error)
            }
        }
    }

    override fun onFailure(call: Call<GVisitPlan>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        handler(t.message ?: t.toString())
    }
}
