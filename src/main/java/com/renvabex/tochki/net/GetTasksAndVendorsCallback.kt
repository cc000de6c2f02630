/*
 * Handles the answer for the tasks, vendors and routes of a period. On success it writes each list
 * that is present to the database: vendors first, then tasks with their events, then routes. After
 * that it calls the handler with null. A 406 answer marks the user profile as locked. Every
 * failure, including 406, reaches the handler as an error text.
 */
package com.renvabex.tochki.net

import android.util.Log
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.saveRoutes
import com.renvabex.tochki.data.saveTasksAndEventsNew
import com.renvabex.tochki.data.saveVendorsNew
import com.renvabex.tochki.net.Net.LOG_TAG
import com.renvabex.tochki.net.RestControl.TasksAndVendors
import com.renvabex.tochki.util.log.Logs
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Stores the vendors, then the tasks with their events, then the routes of the period. The handler
 * gets null on success or an error text.
 */
class GetTasksAndVendorsCallback(private val funName: String,
                                 private val handler: (error: String?) -> Unit
) : Callback<TasksAndVendors> {

    override fun onResponse(call: Call<TasksAndVendors>, response: Response<TasksAndVendors>) {
        when {
            // Net.check also receives 406 here, and a 406 answer is handled by the branch below.
            Net.check(response, funName, 406) -> {
                response.body()?.let {
                    val db = RDatabase.getInstance(MainApplication.context)
                    it.vendors?.let { vendors -> db.saveVendorsNew(vendors, false) }
                    // A list the server omitted is null and its save call is skipped, so it can't
                    // empty what is stored.
                    it.tasks?.let { tasks -> db.saveTasksAndEventsNew(tasks) }
                    it.routes?.let { routes -> db.saveRoutes(routes, true) }
                    handler(null)
                }
            }
            response.code() == 406 -> {
                // The lock flag is set before the handler runs, so the handler already sees the
                // locked state.
                Net.setProfileLocked(true)
                val error = "$funName result code=${response.code()} - user profile is locked"
                Logs.e(LOG_TAG, error)
                handler(error)
            }
            else -> {
                // For example, code 500 gives "<funName> result code=500".
                val error = "$funName result code=${response.code()}"
                Logs.e(LOG_TAG, error)
                handler(error)
            }
        }
    }

    override fun onFailure(call: Call<TasksAndVendors>, t: Throwable) {
        Log.e(LOG_TAG, "Failure $funName: ${t.message}")
        // The message falls back to toString when it is null, so a failure never looks like
        // success to the handler.
        handler(t.message ?: t.toString())
    }
}
