/*
 * Merges token refresh requests from several callers into at most one pending request. Each caller
 * stores a handler under its name, and a new request is sent only if none was started within the
 * last 5 s. When the refresh ends, or fails before sending, callHandlers passes null or an error
 * text to every stored handler and clears them. On success the new tokens are saved for the
 * current uid, and Net is switched to work mode before handlers run.
 */
package com.renvabex.tochki.net

import android.os.SystemClock
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.log.Logs

class JWTUpdateWrapper {
    companion object {
        internal val LOG_TAG = className(Companion)
    }

    /**
     * time is the elapsedRealtime at registration; callHandlers uses it to drop handlers older
     * than two minutes.
     */
    data class HandlerEntry(val time: Long, val handler: StringHandler)
    
    /**
     * Keyed by caller, so a second call from the same caller before the result replaces its
     * earlier handler and only the latest is notified.
     */
    private val mHandlers = mutableMapOf<String, HandlerEntry>()
    /**
     * Stays 0 while no refresh is pending.
     */
    private var mTimeOfStartWaitingJWTRefresh = 0L
    
    
    fun requestAndUpdateTokens(caller: String, handler: StringHandler) {
        val now = SystemClock.elapsedRealtime()
        mHandlers.put(caller, HandlerEntry(now, handler))         
            
        // A refresh still pending and started less than 5 s ago is not repeated; the handler stored
        // above waits for that pending result. The start time begins at 0 and returns to 0 when a
        // result arrives, so the first call always sends a request.
        if (now - mTimeOfStartWaitingJWTRefresh < 5000L)
            Logs.i(LOG_TAG, "$caller - requestNewTokensAndUpdate(): waiting new JWT...")
        else {
            val locationUrl = Settings.Server.urlAuth
            if (locationUrl.isEmpty())
                // An early failure notifies every stored handler, including those of other callers
                // still waiting.
                Logs.e(LOG_TAG, "$caller - requestNewTokensAndUpdate(): empty Settings.Server.urlControlLocation!") . run { callHandlers("Empty locationUrl!") }
            else {
                val (oldJWT, oldRefresh) = Settings.Account.run { Pair(jwt, jwtRequest) }
                if (oldJWT.isEmpty() || oldRefresh.isEmpty())
                    Logs.e(LOG_TAG, "$caller - requestNewTokensAndUpdate(): no or empty tokens in DB!") . run { callHandlers("Empty tokens in DB!") }
                else {
                    Net.initRestAuth(oldJWT, locationUrl)
                    
                    // Set just before sending, so calls arriving in the next 5 s only add their
                    // handler.
                    mTimeOfStartWaitingJWTRefresh = SystemClock.elapsedRealtime()
                    Net.requestRefreshingTokens(oldRefresh, oldJWT) { newJWT, newRefresh, strError ->
                        mTimeOfStartWaitingJWTRefresh = 0L
                        when (strError) {
                            null -> {
                                // Current uid must not change when refreshing tokens 
                                val uid = Settings.Account.uid                                                               
                                UserAccount.updateTokens(uid, newJWT, newRefresh)
                                
                                Logs.i(LOG_TAG, "$caller - requestNewTokensAndUpdate(): token updated successfully.")
                                // Handlers get null only when a current account exists in the DB;
                                // otherwise they stay stored until the next callHandlers.
                                UserAccount.dbGetCurrent() ?. run { Net.setRestControlToWorkMode() . run { callHandlers(null) } }
                            }
                            else -> callHandlers(strError)
                        }
                    }
                }
            }
        }
    }
    
    
    internal fun callHandlers(strError: String?) {
        // Snapshot and clear first, so a handler that calls requestAndUpdateTokens again registers
        // into an empty map and is kept for the next result.
        val handlers = mHandlers.values.toList() . also { mHandlers.clear() }
        val now = SystemClock.elapsedRealtime()
        handlers.forEach {
            // Handlers older than two minutes are dropped
            if (now - it.time < 2*60_000L)
                it.handler(strError)
        }
    }
}
