package com.renvabex.tochki.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.util.emptyOrSet
import com.renvabex.tochki.util.log.Logs

/**
 * Otherwise known as Firebase Cloud Messaging (FCM).
 */

class FCMService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        Logs.i(LOG_TAG, "onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logs.i(LOG_TAG, "onDestroy()")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage )
    {
        Logs.i(LOG_TAG, "onMessageReceived from: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Logs.i(LOG_TAG, "Message data payload keys: " + remoteMessage.data.keys)
            handleNow(remoteMessage.data)
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            // The notification payload is only logged; nothing else is done with it.
            Logs.i(LOG_TAG, "FCM message notification body: " + remoteMessage.notification!!.body)
        }

}

    /**
     * Only the value under the "push" key is passed on; data payloads without that key are logged
     * above and otherwise dropped.
     */
    private fun handleNow( remoteMessageData: Map<String, String> )
    {
        val msg = remoteMessageData[APP_SERVER_FCM_MESSAGE_KEY]
        if (msg != null)
            PushHandler.handleNow(msg)
    }

    /**
     * Called if the FCM registration token is updated. Note that this is also called when the FCM
     * registration token is initially generated.
    */
    override fun onNewToken(token: String) {
        Logs.i(LOG_TAG, "onNewToken: "+token.emptyOrSet)
        // The callback is empty, so the outcome of posting the token is not acted on here.
        Net.postFCMToken(token){}
    }

    companion object {
        private const val LOG_TAG = "FCMService"
        private const val APP_SERVER_FCM_MESSAGE_KEY			= "push"			// <K>/<V> to be found in the FCM HTTP message from server
    }
}
