/*
 * Turns an incoming broadcast into a geo event. The JSON in the "event" extra is checked for an
 * integer "eventType" and logged. It is then parsed again with Gson into IncomingServiceEvent or
 * IncomingObjectEvent and handed to the matching EventHandler method. A payload without the key,
 * or with any other type value, is only logged.
 */
package com.renvabex.tochki.broadcastReceivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.geoEvents.IncomingObjectEvent
import com.renvabex.tochki.geoEvents.IncomingServiceEvent
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.maxWithEllipsis
import org.json.JSONObject

class OnEventFiredReceiver : BroadcastReceiver() {

    companion object {
        private const val LOG_TAG = "OnEventFiredReceiver"

        /**
         * These are the values of "eventType": 0 routes to processServiceEvent and 1 routes to
         * processObjectEvent.
         */
        private const val EVENT_TYPE_SERVICE = 0
        private const val EVENT_TYPE_OBJECT = 1
    }

    override fun onReceive(context: Context, intent: Intent) {

        val eventJsonString = intent.getStringExtra("event") ?: ""

        val eventJson = JSONObject(eventJsonString)

        // This check runs before getInt, which throws JSONException when the key is missing.
        if (!eventJson.has("eventType")) {
            Logs.e(LOG_TAG, "Absent key 'eventType' in event JSON string: $eventJsonString")
            return
        }

        val eventType = eventJson.getInt("eventType")

        Logs.ni(LOG_TAG, "Received eventType = $eventType, serverTime: ${TimeX.exact.flexDtz}, value: ${eventJsonString.maxWithEllipsis(512)}")

        when (eventType) {

            EVENT_TYPE_SERVICE -> {
                val eventObj = Gson().fromJson(eventJsonString, IncomingServiceEvent::class.java)
                EventHandler.processServiceEvent(eventObj)
            }

            EVENT_TYPE_OBJECT -> {
                val eventObj = Gson().fromJson(eventJsonString, IncomingObjectEvent::class.java)
                EventHandler.processObjectEvent(eventObj)
            }

            else -> {
                Logs.ne(LOG_TAG, "Unknown eventType = $eventType")
            }
        }

    }
}
