/*
 * Acts as the app's single network gateway. It builds three Retrofit clients: a base service, a
 * control API client tied to the current JWT, and an auth client. It exposes one method per server
 * call and keeps a bit-flag connection state that readiness checks and error handling read and
 * write. Most request methods first run isNotReady, then enqueue an asynchronous call whose
 * callback object receives the caller's handler. check is the public entry point that turns an
 * HTTP response into flag changes. The clients must be built before use, and helpers at the end
 * store sync results in the local database and turn error texts into numeric codes.
 */
package com.renvabex.tochki.net

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.SystemState
import com.renvabex.tochki.broadcastReceivers.OnTimeChangeReceiver
import com.renvabex.tochki.data.FCMToken
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.entities.avatar.Avatar
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.Rand
import com.renvabex.tochki.util.Signal
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.bindUUID
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.round6
import com.renvabex.tochki.util.trailingSlash
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.onlyDigits
import com.renvabex.tochki.util.setBits
import com.renvabex.tochki.util.toBase64
import com.renvabex.tochki.util.toIntSafe
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.toStringFromBase64
import com.renvabex.tochki.util.toUUIDFromBase64
import com.renvabex.tochki.util.geo.optimiser.optimiser2.Anomaly
import com.renvabex.tochki.util.geo.optimiser.optimiser2.Track
import com.renvabex.tochki.util.log.Logs
import java.io.File
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_PAYMENT_REQUIRED
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.toHexString
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A process-wide singleton, so every client, flag and cached id below is shared by all callers. A
 * state of null means no server answer has been judged yet, and 0 means no problem flag is set.
 */
@SuppressLint("StaticFieldLeak")
object Net {
    /**
     * Groups the observable values of this object; connectionState starts as null until the first
     * state change.
     */
    data class Visors(
        val connectionState: Visor<Int?> = Visor(null)
    )
    internal val jwtUpdate = JWTUpdateWrapper()
    val signalUserProfileUpdateCounter = Signal(0)
    val v = Visors()

    /**
     * Delegates to the Visor in v, so each write here is a write to v.connectionState that other
     * parts of the app can observe.
     */
    private var mConnectionState by v.connectionState

    /**
     * Counts requests by HTTP method; only the control client's interceptor adds to it.
     */
    val mNetStat = NetStatistics()
    internal val LOG_TAG = className(this)

    /**
     * HTTP 418 is treated by check as a signal that this app version must be updated.
     */
    private const val HTTP_I_AM_A_TEAPOT = 418

    internal const val UNAUTHORIZED = "UNAUTHORIZED"
    internal const val BAD_REQUEST = "BAD_REQUEST"
    const val NOT_FOUND_404 = "NOT_FOUND_404"
    internal const val NOT_READY = "NOT_READY"

    /**
     * These two values are passed in the same vararg as HTTP codes to check; they are small enough
     * never to collide with a real HTTP status.
     */
    internal const val SKIP_AUTHORISATION_STATE_CHANGE = 1
    internal const val SKIP_NO_CONTENT  = 2

    /**
     * Error texts handed to handlers; ERROR_TRACK_SEND_PERIOD_TOO_OLD is public so code outside
     * this object can compare against it.
     */
    const val ERROR_SYNC = "ERROR_SYNC"
    internal const val ERROR_SYNC_VENDORS = "ERROR_SYNC_VENDORS"
    const val ERROR_TRACK_SEND_PERIOD_TOO_OLD = "ERROR_TRACK_SEND_PERIOD_TOO_OLD"

    // Request and response headers
    private const val HEADER_AUTHORIZATION = "Authorization"
    /**
     * Header names used when building requests or reading responses; X-Device-Cmd-Queue is read
     * from responses in tryProcessPushCommandsInHeaders, and X-Track-Modify carries the rewrite
     * interval of a track upload.
     */
    private const val HEADER_CODE_DELIVERY = "X-Code-Delivery"
    private const val HEADER_DEVICE_CMD_QUEUE = "X-Device-Cmd-Queue"
    private const val HEADER_DEVICE_STATE = "X-Device-State"
    private const val HEADER_IF_MODIFIED_SINCE = "If-Modified-Since"
    private const val HEADER_MODIFY_TRACK_INTERVAL = "X-Track-Modify"
    const val HEADER_REQUEST_CLIENT_ID = "X-Client-Fp"
    private const val HEADER_REQUEST_ID = "X-Request-Id"
    private const val HEADER_USER_AGENT = "User-Agent"

    /**
     * Length of the random X-Request-Id value generated for every request, so one request can be
     * found in both client and server logs.
     */
    private const val REQUEST_ID_LENGTH = 8

    /**
     * Backing fields for the three Retrofit services; each stays null until its init method runs.
     */
    private var mRest: Rest? = null
    private var mRestControl: RestControl? = null
    private var mRestAuth: RestAuth? = null

    /**
     * elapsedRealtime stamp of the last sendTasks call; 0 means no send is pending, and
     * canSendTasks reads it.
     */
    internal var mTimeOfWaitSendTasksResponse: Long = 0

    /**
     * These getters throw with a named message instead of returning null, so a request made before
     * initialization fails at once.
     */
    private val rest: Rest get() = mRest ?: throw NullPointerException("Object Net: mRest is null!")
    private val restControl: RestControl get() = mRestControl ?: throw NullPointerException("Object Net: mRestControl is null!")
    private val restAuth: RestAuth get() = mRestAuth ?: throw NullPointerException("Object Net: mRestAuth is null!")

    // Connection state flags
    private const val CONNECTION_STATE_NO_INTERNET =        1
    /**
     * Each problem gets its own bit, so several can be active together; for example forbidden plus
     * payment required is 8 or 32 = 40, and 0 means all clear.
     */
    private const val CONNECTION_STATE_UNAUTHORIZED =       1 shl 1
    private const val CONNECTION_STATE_DEVICE_CONFLICT =    1 shl 2
    private const val CONNECTION_STATE_FORBIDDEN =          1 shl 3
    private const val CONNECTION_STATE_APP_UPDATE_FORCED =  1 shl 4
    private const val CONNECTION_STATE_PAYMENT_REQUIRED =   1 shl 5
    private const val CONNECTION_STATE_PROFILE_LOCKED =     1 shl 6

    // Error State values
    private const val ERROR_CODE_TIMEOUT = 1
    /**
     * Built-in error codes 1 to 4 lie below any HTTP status, so getErrorCode and isNeedTryLater
     * can mix them with HTTP codes in one integer.
     */
    private const val ERROR_NO_CONNECTION = 2
    private const val ERROR_NOT_READY = 3
    private const val ERROR_INTERVAL_TRY_LATER_MAX = 4


    val connectionState get() = mConnectionState

    /**
     * Three-valued: null before any state was set, true only when no flag bit is set.
     */
    fun isAllOk() = connectionState?.let { it == 0 }

    /**
     * Builds a human-readable summary of the current flags, using localized strings when an
     * application context exists and English fallbacks otherwise.
     */
    fun getConnectionStateString(): String {
        val app = MainApplication.contextNullable

        // A null state gives the "not set" text rather than "Ok", because no server answer has
        // been judged yet.
        if (mConnectionState == null) {
            val getStringNullable = fun(n: Int) = app?.getString(n)
            val str = getStringNullable(R.string.connection_state_not_set)
            return str ?: "not set!"
        }
        if (mConnectionState == 0) return "Ok"

        mConnectionState?.let { state ->
            val l = mutableListOf<String>()
            if (state and CONNECTION_STATE_NO_INTERNET != 0) {
                val str = app?.getString(R.string.connection_state_no_internet)
                l.add(str ?: "no Internet")
            }
            if (state and CONNECTION_STATE_UNAUTHORIZED != 0) {
                val str = app?.getString(R.string.connection_state_unauthorized)
                l.add(str ?: "unauthorized")
            }
            if (state and CONNECTION_STATE_FORBIDDEN != 0) {
                val str = app?.getString(R.string.connection_state_forbidden)
                l.add(str ?: "forbidden")
            }
            if (state and CONNECTION_STATE_DEVICE_CONFLICT != 0) {
                val str = app?.getString(R.string.connection_state_device_conflict)
                l.add(str ?: "device conflict")
            }
            if (state and CONNECTION_STATE_APP_UPDATE_FORCED != 0) {
                val str = app?.getString(R.string.connection_state_app_update_forced)
                l.add(str ?: "need app update")
            }
            if (state and CONNECTION_STATE_PAYMENT_REQUIRED != 0) {
                val str = app?.getString(R.string.connection_state_payment_required)
                l.add(str ?: "payment required")
            }
            if (state and CONNECTION_STATE_PROFILE_LOCKED != 0) {
                val str = app?.getString(R.string.connection_state_profile_locked)
                l.add(str ?: "profile locked")
            }

            // Texts are joined in the order of the checks above, using joinToString's default ", "
            // separator and mapping each item through ConnectionStateItemText; for state 1 or 8 =
            // 9 the result combines the no-Internet text and the forbidden text.
            return l.joinToString(transform = ConnectionStateItemText)
        }
        return "null"
    }

    /**
     * Like the other isNo... checks, this returns null while the state is unknown, so callers
     * comparing with false do not treat an unknown state as a block.
     */
    fun isAuthorised() = mConnectionState?.let {
        it and CONNECTION_STATE_UNAUTHORIZED == 0
    }

    fun isNoDeviceConflict() = mConnectionState?.let {
        it and CONNECTION_STATE_DEVICE_CONFLICT == 0
    }

    /**
     * Флаг, что доступ к серверу не запрещен
     * @return null - еще не получали ответ от сервера
     * true - доступ не запрещен
     * false - доступ запрещен
     */
    fun isNoForbidden() = mConnectionState?.let {
        it and CONNECTION_STATE_FORBIDDEN == 0
    }

    private fun isForbidden() = (isNoForbidden() == false)

    fun isNoPaymentRequired() = mConnectionState?.let {
        it and CONNECTION_STATE_PAYMENT_REQUIRED == 0
    }

    /**
     * False while the state is null, and true only when the payment bit is known to be set.
     */
    fun isPaymentRequired() = isNoPaymentRequired() == false

    private fun isProfileLocked() = mConnectionState?.let {
        it and CONNECTION_STATE_PROFILE_LOCKED != 0
    }

    /**
     * Unlike its neighbours, this returns true for a null state, because a null from
     * isProfileLocked is not equal to true.
     */
    fun isNoProfileLocked() = isProfileLocked() != true

    /**
     * An unknown state counts as "no forced update" through the trailing false.
     */
    fun isAppUpdateForced() = mConnectionState?.let {
        it and CONNECTION_STATE_APP_UPDATE_FORCED != 0
    } ?: false

    fun isInitialized() = mRestControl != null

    /**
     * Blocks only on flags known to be set: each check compares with false, so a null state never
     * blocks. The no-Internet flag is not part of this test.
     */
    fun isConnectionBlocked(): Boolean {
        return isNoDeviceConflict() == false
                || isNoForbidden() == false
                || isAuthorised() == false
                || isNoPaymentRequired() == false
                || !isNoProfileLocked()
    }

    /**
     * Puts the state back to unknown (null), unlike clearConnectionStateFlags, which sets it to 0
     * (all clear).
     */
    fun resetConnectionState() {
        mConnectionState = null
    }

    /**
     * The flag stores the negation, so setAuthorized(true) clears the unauthorized bit. The
     * compare before assigning writes the observable Visor only when the value really changes; the
     * setters below follow the same pattern.
     */
    private fun setAuthorized(value: Boolean) {
        val newState = mConnectionState.setBits(CONNECTION_STATE_UNAUTHORIZED, !value)
        if (mConnectionState != newState) mConnectionState = newState
    }

    internal fun setDeviceConflict(value: Boolean) {
        val newState = mConnectionState.setBits(CONNECTION_STATE_DEVICE_CONFLICT, value)
        if (mConnectionState != newState) mConnectionState = newState
    }

    private fun setForbidden() {
        val newState = mConnectionState.setBits(CONNECTION_STATE_FORBIDDEN, true)
        if (mConnectionState != newState) mConnectionState = newState
    }
    internal fun setProfileLocked(value: Boolean) {
        val newState = mConnectionState.setBits(CONNECTION_STATE_PROFILE_LOCKED, value)
        if (mConnectionState != newState) mConnectionState = newState
    }

    /**
     * Besides the bit, records when payment first became required and clears that record once a
     * successful response arrives.
     */
    private fun setPaymentRequired(value: Boolean) {
        val newState = mConnectionState.setBits(CONNECTION_STATE_PAYMENT_REQUIRED, value)
        if (mConnectionState != newState) mConnectionState = newState

        // The timestamp is kept from the first 402 only; later 402 answers leave it unchanged
        // while it is nonzero.
        if (value && Settings.Account.paymentRequiredSince == 0L)
            Settings.Account.paymentRequiredSince = RTime.exact
        else if (!value && Settings.Account.paymentRequiredSince != 0L) {
            // Both payment timestamps are reset together, and the log line is written only on the
            // change from required to accepted, not on every successful response.
            Settings.Account.paymentRequiredSince = 0
            Settings.Account.paymentRequiredLastCheckTime = 0
            Logs.i(LOG_TAG, "Payment accepted.")
        }
    }

    fun setAppUpdateForced(value: Boolean) {
        val newState = mConnectionState.setBits(CONNECTION_STATE_APP_UPDATE_FORCED, value)
        if (mConnectionState != newState) mConnectionState = newState
    }

    /**
     * Inverted like setAuthorized: true clears the no-Internet bit.
     */
    fun setInternetConnectionEstablished(value: Boolean) {
        val newState = mConnectionState.setBits(CONNECTION_STATE_NO_INTERNET, !value)
        if (mConnectionState != newState) mConnectionState = newState
    }


    /**
     * Sets the state to 0 (every flag cleared), which also turns an unknown null state into a
     * known all-clear state.
     */
    private fun clearConnectionStateFlags() {
        if (mConnectionState != 0) mConnectionState = 0
    }

    /**
     * The server setting chooses between a TLS-configured builder and a plain OkHttp builder;
     * every client in this object starts here, so the choice applies to all three services.
     */
    private fun okHttpClientBuilder() =
        if (Settings.Server.isUsingSSL()) getOkHttpsClientBuilder()
        else OkHttpClient.Builder()

    /**
     * Builds an OkHttp builder whose socket factory and trust manager come from the platform
     * default trust store.
     */
    @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
    private fun getOkHttpsClientBuilderNew(): OkHttpClient.Builder {
        // Passing a null KeyStore to init makes the factory use the system's default trusted
        // certificates.
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        // Above API 25 the factory's own managers are used; on API 25 and lower
        // DefaultTrustManagersFallback supplies the single manager.
        val trustManagers: Array<TrustManager> = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            trustManagerFactory.trustManagers
        else arrayOf<TrustManager>(DefaultTrustManagersFallback())

        // OkHttp's sslSocketFactory call needs one X509TrustManager, so any other result stops the
        // build with an exception listing what was found.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)
            throw IllegalStateException("Unexpected default trust managers:"
                    + trustManagers.contentToString())
        val tm: X509TrustManager = trustManagers[0] as X509TrustManager
        // Insert additional certificate validation here (e.g. certificate pin).
        val sslContext: SSLContext = SSLContext.getInstance("SSL")
        val trustManagers2 = arrayOf<TrustManager>(tm)
        sslContext.init(null, trustManagers2, null)
        val sslSocketFactory = sslContext.socketFactory

        val builder = OkHttpClient.Builder()
        // OkHttp receives the socket factory together with the same trust manager that initialized
        // the context, so both agree on which certificates are accepted.
        return builder.sslSocketFactory(sslSocketFactory, tm)
    }

    /**
     * Returns the builder from getOkHttpsClientBuilderNew with strict hostname checking added. Any
     * exception during setup is rethrown wrapped in a RuntimeException, so callers need no
     * checked-exception handling.
     */
    private fun getOkHttpsClientBuilder(): OkHttpClient.Builder {
        val builder =
            try {
                // Create an ssl context with the system trust managers

                val sslContext = SSLContext.getInstance("TLS")
                val trustManager : X509TrustManager

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    sslContext.init(null, null, SecureRandom())
                else {
                    val customSslFactory = CustomTLSSocketFactory()
                    trustManager = customSslFactory.systemDefaultTrustManager
                    val trustManagers = arrayOf<TrustManager>(trustManager)
                    sslContext.init(null, trustManagers, null)
                }

                val sslSocketFactory = sslContext.socketFactory
                val b = getOkHttpsClientBuilderNew()
                // Strict verification requires the certificate's host name to match the requested
                // host exactly, without the looser wildcard matching.
                b.hostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)
                b
            } catch (e: Exception) {
                throw RuntimeException(e)
            }

        return builder

    }

    /**
     * Builds the base service used for avatars and server time. Every request gets the agent name
     * and a new random request id, and bodies are logged in full.
     */
    fun initRestRenvabex() {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        // Установка в header "User-Agent"

        val interceptorRenvabex = { chain: Interceptor.Chain ->
            val requestId = Rand.string(REQUEST_ID_LENGTH)
            Log.d(LOG_TAG, "Will send request Id: $requestId")
            val request = chain.request().newBuilder()
                    .header(HEADER_USER_AGENT, Settings.Server.agentName)
                    .header(HEADER_REQUEST_ID, requestId)
                    .build()
            chain.proceed(request)
        }

        // The header interceptor is added before the logging one; application interceptors run in
        // the order they are added, so the logged request already shows the added headers.
        val httpClient = okHttpClientBuilder()
        httpClient.addInterceptor(interceptorRenvabex)
        httpClient.addInterceptor(logging)

        val client = httpClient.build()
        val gson = GsonBuilder().setLenient().create()
        // Retrofit requires a base URL that ends with a slash, which trailingSlash provides.
        val mainURL = Settings.Server.currentUrl.trailingSlash

        Log.d(LOG_TAG, "initRestRenvabex: connection to $mainURL")

        try {
            // A build failure is logged and rethrown, so mRest keeps its previous value and the
            // caller sees the exception.
            mRest = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(mainURL)
                    .client(client)
                    .build().create(Rest::class.java)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "$e", e)
            throw e
        }
    }

    /** gets device state info for X-Device-State header in API requests */
    private fun getHeaderValueDeviceStateValue() =
                TrackingService.gpsState().code.toString() + "/" + MainApplication.batteryLevel()
                        .toString() + "/" +
                        (if (MainApplication.batteryIsCharging()) "1" else "0") + "/" +
                        MainApplication.deviceModel() + "/" +
                        MainApplication.osInfo() + "/" +
                        SystemState.last()

    /**
     * Builds the control API client. The jwt is captured when this runs, so a new token only takes
     * effect after this method is called again. mAppId is read on each request, so clearAppId
     * affects later requests without a rebuild.
     */
    fun initRestControl(jwt: String) {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        // keep the token out of the log
        logging.redactHeader(HEADER_AUTHORIZATION)

        // Runs for every control request: counts it, adds the bearer token and client id only when
        // they are non-empty, and attaches a slash-separated device-state header of GPS state
        // code, battery level, charging flag as 1 or 0, device model, OS info and the last system
        // state.
        val interceptorControlRest = { chain: Interceptor.Chain ->

            // use request statistics
            mNetStat.add(chain.request().method)

            val requestId = Rand.string(REQUEST_ID_LENGTH)

            Log.d(LOG_TAG, "Will send request Id: $requestId")
            val requestBuilder = chain.request().newBuilder()

            if (jwt.isNotEmpty()) requestBuilder.header(HEADER_AUTHORIZATION, "Bearer $jwt")
            if (mAppId.isNotEmpty()) requestBuilder.header(HEADER_REQUEST_CLIENT_ID, mAppId)

            val request = requestBuilder
                    .header(HEADER_USER_AGENT, Settings.Server.agentName)
                    .header(HEADER_REQUEST_ID, requestId)
                    .header(HEADER_DEVICE_STATE, getHeaderValueDeviceStateValue())
                    .build()

            chain.proceed(request)
        }

        // Header interceptor first, then logging, so the log shows the final headers with
        // Authorization redacted.
        val httpClient = okHttpClientBuilder()
        httpClient.addInterceptor(interceptorControlRest)
        httpClient.addInterceptor(logging)

        val client = httpClient.build()
        val gson = GsonBuilder().setLenient().create()

        // The control client uses the server's versioned base URL from baseUrl(1) rather than
        // currentUrl.
        val url = Settings.Server.baseUrl(1)

        Log.d(LOG_TAG, "initRestControl: connection to $url")

        try {
            mRestControl = Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(url)
                    .client(client)
                    .build().create(RestControl::class.java)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "$e", e)
            throw e
        }
    }

    /**
     * Switches the control client to the signed-in account: it needs a nonzero stored user id,
     * rebuilds the client with the stored jwt, copies the app id and then marks every connection
     * flag as clear.
     */
    fun setRestControlToWorkMode() {
        // Fails before any rebuild, so an account without a user id leaves the current client and
        // state untouched.
        if (Settings.Account.uid == 0L)
            throw IllegalArgumentException("setRestControlToWorkMode(): can't get current user Id!")

        initRestControl(Settings.Account.jwt)
        mAppId = Settings.Account.appId
        Logs.i(LOG_TAG, "setRestControlToWorkMode(), appId: $mAppId")

        // Clearing happens last, so the all-clear state is published only after the new client and
        // app id are in place.
        clearConnectionStateFlags()
    }


    /**
     * JWT for Authorization, passwordDeliveryType is sent in the X-Code-Delivery header
     */
    fun initRestAuth(jwt: String, baseUrl: String, passwordDeliveryType: String? = null) {
        // Builds the auth client used for login codes, invitations and token refresh; besides
        // Authorization, the cookie headers are redacted because the refresh token travels in
        // Cookie.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
            // keep tokens out of the log
            redactHeader("Authorization")
            redactHeader("Cookie")
            redactHeader("Set-Cookie")
        }
        // Same header set as the control client minus the client id, plus X-Code-Delivery when a
        // delivery type was given; the jwt may be empty during login, and then no Authorization
        // header is sent.
        val interceptorLocation = {chain: Interceptor.Chain ->
            val requestId = Rand.string(REQUEST_ID_LENGTH)
            Log.d(LOG_TAG, "Will send request Id: $requestId")
            val requestBuilder = chain.request().newBuilder()
            if (jwt.isNotEmpty()) requestBuilder.header("Authorization", "Bearer $jwt")
            val request = requestBuilder
                .header("User-Agent", Settings.Server.agentName)
                .header("X-Request-Id", requestId)
                .header("X-Device-State", getHeaderValueDeviceStateValue())
                .apply {
                    if (passwordDeliveryType != null) header("X-Code-Delivery", passwordDeliveryType)
                }
                .build()
            chain.proceed(request)
        }
        val httpClient = okHttpClientBuilder().apply {
            addInterceptor(interceptorLocation)
            addInterceptor(logging)
        }
        val client = httpClient.build()
        val gson = GsonBuilder().setLenient().create()
        Log.d(LOG_TAG, "initRestLocation: connection to $baseUrl")
        try {
            // The base URL gets a trailing slash and is passed through ServerAddress.of before
            // Retrofit receives it.
            mRestAuth = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(ServerAddress.of(baseUrl.trailingSlash))
                .client(client)
                .build().create(RestAuth::class.java)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "$e", e)
            throw e
        }
    }

    /**
     * Uploads a bitmap as the new avatar through the base service, encoded as JPEG in a multipart
     * part named "image".
     */
    fun postNewAvatar(bitmap: Bitmap, handler: (UUID, String?) -> Unit) {
        // The readiness check looks only at the control client, the token and the state flags; it
        // does not look at mRest.
        if (isNotReady(funName = PostNewAvatarFunName)) return

        val requestFile = with(Draw) { bitmap.getJPEGBytes() }.toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("image", "image.jpg", requestFile)

        rest.postNewAvatar(body)
                .enqueue(PostNewAvatarCallback("postNewAvatar", handler))
    }

    /**
     * The vendor id goes out in its plain string form while the photo id is Base64-encoded; the
     * callback also receives the photo id.
     */
    fun deleteVendorPhoto(vendorId: UUID, photoId: UUID, handler: (String?) -> Unit) {
        if (isNotReady(funName = DeleteVendorPhotoName("deleteVendorPhoto"))) return

        restControl.deleteVendorPhoto(vendorId.toString(), photoId.toBase64())
            .enqueue(DeleteVendorPhotoCallback("deleteVendorPhoto", photoId, handler))
    }

    fun getVendorPhoto(vendorId: UUID, photoId: UUID, handler: (ByteArray?, String?) -> Unit) {
        if (isNotReady(funName = GetVendorPhotoName("getVendorPhoto"))) return

        restControl.getVendorPhoto(vendorId, photoId)
            .enqueue(VendorPhotoCallback("getVendorPhoto", handler, vendorId, photoId))
    }

    fun getEventPhoto(taskId: UUID, photoId: UUID, handler: (ByteArray?, String?) -> Unit) {
        if (isNotReady(funName = GetEventPhotoName("getEventPhoto"))) return

        restControl.getEventPhoto(taskId, photoId)
            .enqueue(GetEventPhotoCallback("getEventPhoto", handler, taskId, photoId))
    }

    /**
     * The Renvabex service is built on first use if it is missing.
     */
    fun getAvatar(uid: Long, aid: UUID, type: Int, handler: ((Avatar.NetGetResponse) -> Unit)?) {
        // Only the control client and account state are checked here; the base service is then
        // built on demand before the Base64 avatar id is sent.
        if (isNotReady(funName = GetAvatarName)) return
        if (mRest == null) initRestRenvabex()
        val strGuidFile = aid.toBase64()
        rest.getAvatar(strGuidFile, type).enqueue(GetAvatarCallback(handler, uid, aid, type))
    }

    /**
     * Skips silently, without calling the handler, unless both clients exist and the state is not
     * known to be forbidden or payment-required; the token is not checked.
     */
    fun getServerTime(handler: (Rest.ServerTime) -> Unit) {
        if (!isInitialized() || mRest == null || isForbidden() || isPaymentRequired()) return
        rest.getServerTime().enqueue(GetServerTimeCallback("getServerTime", handler))
    }

    /**
     * The login, invitation and profile-update calls below run no readiness check, so the relevant
     * client getter throws if that client was never built.
     */
    fun headControlLogin(handler: (String?, String?) -> Unit) {
        restControl.headControlLogin()
                .enqueue(HeadControlLoginCallback("headControlLogin", handler))
    }

    fun postControlLogin(
            phone: String?, email: String?,
            handler: (RestControl.PResponseControlLogin?, String?) -> Unit
    ) {
        val contact = RestControl.PContact(phone, email)

        restControl.postControlLogin(contact)
                .enqueue(ControlLoginCallback("postControlLogin", handler, contact))
    }

    /**
     * The invitation id is also handed to the callback, together with the handler.
     */
    internal fun acceptInvitation(contact: RestControl.PContact, invitationId: String, handler: (RestControl.PResponseControlLogin?, String?) -> Unit) {
        restControl.postAcceptInvitation(contact, invitationId)
            .enqueue(AcceptInvitationCallback("acceptInvitation", handler, invitationId))
    }
    
    /**
     * Invitation and login codes go through the auth client, whose X-Code-Delivery header was
     * fixed when initRestAuth ran.
     */
    fun postControlInvitationWaitPassword(handler: (String?) -> Unit) {
        restAuth.postInvitationCode()
                .enqueue(InvitationWaitPasswordCallback("postControlInvitationWaitRegCode", handler))
    }

    fun putControlInvitationPassword(password: String, handler: (Long, String?, String?, String?) -> Unit) {
        restAuth.putInvitationCode(password)
                .enqueue(PutControlInvitationPasswordCallback("putControlInvitationRegCode", handler))
    }


    fun postControlLoginWaitPassword(handler: (String?) -> Unit) {
        restAuth.postControlLoginCode()
        .enqueue(LoginWaitPasswordCallback("postControlLoginWaitRegCode", handler))
    }


    /**
     * The app id travels both in the request and to the callback.
     */
    fun putControlLoginByPwd(password: String, appId: String, handler: (Long, String?, String?, String?) -> Unit) {
        restAuth.putControlLoginCode(password, appId)
                .enqueue(PutControlLoginByPwdCallback("putControlLoginByPwd", appId, handler))
    }

    fun postInvitation(invitationId: String, handler: (String?) -> Unit) {
        restControl.postInvitation(invitationId).enqueue(PostInvitationCallback(handler))
    }

    /**
     * Triggers a token refresh with a fixed caller name and TestRequestTokenHandler.
     */
    fun testRequestToken() {
        jwtUpdate.requestAndUpdateTokens("testToken", TestRequestTokenHandler)
    }

    /**
     * The only readiness check here that skips the payment flag, so the profile can still be
     * fetched while payment is required.
     */
    fun getControlProfile(handler: (String?) -> Unit) {
        if (isNotReady(
                skipCheckPayment = true,
                funName = GetControlProfileName("getControlProfile")
            )
        ) return

        restControl.controlUserProfile.enqueue(GetControlProfileCallback("getControlProfile", handler))
    }

    /**
     * Starts a token refresh after a 401. Without retry, the handler is told about the failure at
     * once and the refresh still runs; with retry, the handler is passed to OnUnauthorizedHandler
     * instead.
     */
    internal fun onUnauthorized(funName: String, retry: Boolean, handler: (String?) -> Unit) {
        if (!retry) handler.invoke("Failure $funName: 401")

        Log.d(LOG_TAG, "$funName: need to refresh JWT from server...")

        jwtUpdate.requestAndUpdateTokens(funName, OnUnauthorizedHandler(funName, retry, handler))
    }

    /**
     * Requests the track for one day, starting at startOfDay and ending 86 400 000 ms (24 h)
     * later.
     */
    fun getTrack(startOfDay: Long, onlyLength: Boolean, handler: (Long, Int?, Boolean) -> Unit) {
        if (isNotReady(funName = GetTrackName("getTrack"))) return

        val to = startOfDay + 86400000L

        // The offset is the zone's raw offset in seconds without daylight saving; for UTC+3 it is
        // 10 800 000 / 1000 = 10 800. The last argument requests full data only when more than the
        // length is needed.
        restControl.getTrack(startOfDay, to, TimeZone.getDefault().rawOffset / 1000, !onlyLength)
            .enqueue(GetTrackCallback("getTrack", startOfDay, handler, onlyLength))
    }


    fun putControlProfile(name: String, handler: (RestControl.PResponsePutProfile?, String?) -> Unit) {
        restControl.putProfile(RestControl.PProfile(name))
                .enqueue(PutControlProfileCallback("putControlProfile", handler))
    }

    /**
     * Returns true and logs one error when a request must not be sent. Checks run in a fixed
     * order: missing control client, blank token, forbidden, payment required unless skipped,
     * forced update. Only the first failing reason is logged. funName is a function, called only
     * when an error is logged.
     */
    private fun isNotReady(skipCheckPayment: Boolean = false, funName: () -> String): Boolean {
        fun e(s: String) = Logs.e(LOG_TAG, "${funName()}(): $s")

        if (mRestControl == null) e("mRestControl is null!")
        else if (Settings.Account.jwt.isBlank()) e("jwt is empty!")
        else if (isForbidden()) e("forbidden!")
        else if (isPaymentRequired() && !skipCheckPayment) e("payment required!")
        else if (isAppUpdateForced()) e("app forced update required!")
        else return false

        return true
    }

    /** Retrieve vendors. */
    fun getVendors(handler: (List<RestControl.VendorLazy>?, String?) -> Unit) {
        // Like most fetches here, a not-ready state returns without calling the handler, so
        // callers waiting on the handler get no answer.
        if (isNotReady(funName = GetVendorsFunName("getVendors"))) return

        restControl.vendors.enqueue(VendorsCallback("getVendors", handler))
    }

    /**
     * Получаем vendor по id с детальными данными с сервера
     */
    fun getVendor(vendorId: UUID, handler: (RestControl.VendorDetailed?, String?) -> Unit) {
        if (isNotReady(funName = GetVendorName("getVendor"))) return

        restControl.getVendor(vendorId).enqueue(GetVendorCallback("getVendor", handler))
    }

    /**
     * Converts a track into upload items: coordinates go through round6, times become RFC 3339
     * strings with milliseconds and zone, and two fields are always sent as 0.
     */
    fun sendTrackNew(track: Track, rewrite: Boolean, handler: (String?, Long) -> Unit) {
        if (isNotReady(funName = SendTrackNewName("sendTrackNew"))) return

        val listJSON = track.list.map {
            RestControl.PTrack(
                it.acc,
                0,
                it.lat.round6,
                it.lon.round6,
                it.spd,
                0,
                RTime.dateTimeInRFC3339WithMillisAndTimezone(it.time),
                it.numberOfPoints,
                it.duration
            )
        }

        // With rewrite, the X-Track-Modify value is "start,end" covering the whole track, for
        // example two RFC 3339 times joined by a comma; without it the header is left out.
        val trackModify = if (rewrite) {
            RTime.dateTimeInRFC3339WithMillisAndTimezone(track.timeStart) +
                    "," + RTime.dateTimeInRFC3339WithMillisAndTimezone(track.timeEnd)
        } else {
            Logs.w(LOG_TAG, "sendTrackNew: ignoring rewriting interval!")
            null
        }

        Logs.i(LOG_TAG, "sendTrackNew: track: ${track.periodStr()}, size: ${track.size}")

        // sendTrackItems repeats the readiness check before sending.
        sendTrackItems(listJSON, trackModify, handler)
    }

    /**
     * items must be non-empty, because first() and last() are read for the log line before any
     * other check.
     */
    fun sendGPSStateList(items: List<RestControl.PGPSState>, handler: (String?) -> Unit) {
        Logs.d(LOG_TAG, "sendGPSStateList: period[${items.first().timeStr}, ${items.last().timeStr}], last =${items.last()}")
        if (isNotReady(funName = SendGpsStateListFunName("sendGPSStateList"))) return

        // A plain Gson instance leaves null fields out of the JSON, unlike the serializeNulls
        // builder used for vendors and tasks.
        val listJSON = Gson().toJson(items)

        val body = listJSON.toRequestBody("application/json".toMediaTypeOrNull())

        restControl.postGPSState(body)
            .enqueue(SendGpsStateListCallback("sendGPSStateList", handler))
    }

    /**
     * Reads the command queue header from a response. Only the first comma-separated id is
     * fetched: "17, 18" leads to getCommand(17). A blank header or an id that does not parse as a
     * long fetches nothing.
     */
    internal fun tryProcessPushCommandsInHeaders(responseHeaders: Headers) {
     responseHeaders.get(HEADER_DEVICE_CMD_QUEUE)
        ?.let { if (it.isNotBlank()) { it.split(",").let { cmdId ->
            if (!cmdId.isNullOrEmpty()) {
                var id: Long? = null
                try {
                    // trim removes spaces around the id before parsing; a parse failure is logged
                    // and leaves id null.
                    id = cmdId[0].trim().toLong()
                } catch (err: Exception) {Logs.e(LOG_TAG, "tryProcessPushCommandsInHeaders(): error parsing code in string: '${cmdId}'")}
                id?.let { getCommand(it) }
                }
            }
        }
    }
    }

    /**
     * The command id is sent as its decimal string; the callback needs no handler.
     */
    private fun getCommand(cmdId: Long) {
        if (isNotReady(funName = GetCommandName("getCommand"))) return

        restControl.getCommand(cmdId.toString()).enqueue(GetCommandCallback("getCommand"))
    }

    /**
     * An empty list returns before the readiness check and never calls the handler.
     */
    fun sendTimeJournal(list: List<OnTimeChangeReceiver.Companion.TimeRecord>, handler: (String?) -> Unit) {
        if (list.isEmpty()) return

        if (isNotReady(funName = SendTimeJournalName("sendTimeJournal"))) return

        // ZONE_OFFSET is the current zone's standard offset in milliseconds; it replaces any
        // record whose stored offset is 0.
        val currentTZ = Calendar.getInstance().get(Calendar.ZONE_OFFSET)

        val listPush = mutableListOf<RestControl.PTimeChangeItem>()
        list.forEach {
            val tz = if (it.offsetTZ != 0L) it.offsetTZ.toInt() else currentTZ
            listPush.add(
                RestControl.PTimeChangeItem(
                    timeExact = with(RTime) { it.timeExact.toRFCWithTZ(tz) },
                    timeLocal = with(RTime) { it.timeLocal.toRFCWithTZ(tz) },
                    actionTZ = it.actionTZ,
                    delta = it.delta,
                    flags = it.flags
                )
            )
        }

        // The converted list is sent as a JSON array in a single request.
        val listJSON = Gson().toJson(listPush)
        val body = listJSON.toRequestBody("application/json".toMediaTypeOrNull())

        restControl.postTimeChanges(body)
                .enqueue(SendTimeJournalCallback("sendTimeJournal", handler))
    }

    /**
     * Shared by track uploads: the JSON array goes in the body, and the header map holds
     * X-Track-Modify only when an interval is given.
     */
    private fun sendTrackItems(items: List<RestControl.PTrack>, modifyInterval: String? = null,
                               handler: (String?, Long) -> Unit) {
        if (isNotReady(funName = SendTrackItemsName("sendTrackItems"))) return

        val listJSON = Gson().toJson(items)
        val body = listJSON.toRequestBody("application/json".toMediaTypeOrNull())
        val headers: MutableMap<String, String> = HashMap()
        modifyInterval?.let { headers.put(HEADER_MODIFY_TRACK_INTERVAL, it) }
        restControl.postTrack(headers, body).enqueue(SendTrackItemsCallback("sendTrackItems", handler))
    }

    /**
     * call: new tokens request by Rest API
     */
    fun requestRefreshingTokens(refreshToken: String, jwt: String, handler: (String, String, String?) -> Unit) {
        // Does not use isNotReady, so a refresh can be requested with an empty or stale token;
        // when forbidden or a forced update is flagged, it returns without calling the handler.
        if (isForbidden()) {Logs.e(LOG_TAG, "requestRefreshingTokens: forbidden!"); return}
        if (isAppUpdateForced()) {Logs.e(LOG_TAG, "requestRefreshingTokens: app forced update required!"); return}

        val headers: MutableMap<String, String> = HashMap()
        // The refresh token is sent as the cookie named refresh, while the current jwt goes in the
        // body.
        headers.put("Cookie", "refresh=$refreshToken")

        restAuth.postRefreshTokens(headers, RestAuth.PRefreshTokens(jwt))
                .enqueue(RequestRefreshingTokensCallback("requestRefreshingTokens", handler))
    }

    /**
     * The schedule JSON is sent unchanged as the request body.
     */
    fun postTrackingSchedule(scheduleJson: String, handler: (String?) -> Unit) {
        if (isNotReady(funName = PostTrackingScheduleFunName("postTrackingSchedule"))) return

        val body = scheduleJson.toRequestBody("application/json".toMediaTypeOrNull())

        restControl.postMeta(body).enqueue(PostTrackingScheduleCallback("postTrackingSchedule", handler))
    }

    /**
     * Remembers the last push token and whether it still has to be posted, so it survives calls
     * made before the client was ready.
     */
    object FCM {
        var token: String? = null
        var isNeedToPost: Boolean? = null
    }

    /**
     * Sends the stored token again, if one is stored and non-blank, with RepostFcmTokenHandler.
     */
    fun repostFCMToken() {
        if (FCM.token == null || FCM.token.isNullOrBlank()) return
        postFCMToken(FCM.token, RepostFcmTokenHandler)
    }

    /**
     * The token is stored and the post is marked as needed before the readiness check, so a call
     * made too early still leaves the token for repostFCMToken.
     */
    fun postFCMToken(newToken: String?, handler: (String?) -> Unit) {
        if (FCM.token != newToken) {
            FCM.token = newToken
        }

        FCM.isNeedToPost = true

        if (isNotReady(funName = PostFCMTokenFunName("postFCMToken"))) return

        // A null token is logged and the handler is not called.
        if (FCM.token == null) {Logs.e(LOG_TAG, "postFCMToken - null token!"); return}

        val tokenJSON = FCMToken(FCM.token!!)
        val tokenString = Gson().toJson(tokenJSON)

        val body = tokenString.toRequestBody("application/json".toMediaTypeOrNull())
        restControl.postFCMToken(body).enqueue(FCMTokenCallback("postFCMToken", handler))
    }

    /**
     * Confirms a command by posting an empty state; an id of 0 is logged and skipped without
     * calling the handler.
     */
    fun postConfirmOfCommand(confirmId: Long, handler: (String?) -> Unit) {
        if (confirmId == 0L) {
            Logs.i(LOG_TAG, "postConfirmOfCommand: skip: id = 0")
        } else {
         postOnStateCommand(null, confirmId, handler)
        }
    }

    /**
     * Unlike most senders, a not-ready state reports "NOT_READY" to the handler. A null state is
     * sent as an empty plain-text body.
     */
    fun postOnStateCommand(state: String?, confirmId: Long, handler: (String?) -> Unit) {
        if (isNotReady(funName = PostOnStateCommandFunName("postOnStateCommand"))) {handler("NOT_READY"); return}

        val requestBody = (state ?: "").toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())

        restControl.postState(requestBody, confirmId.toString())
            .enqueue(PostOnStateCommandCallback("postOnStateCommand", handler))
    }

    fun getClassifiers(handler: (String?) -> Unit) {
        if (isNotReady(funName = GetClassifiersName("getClassifiers"))) return

        restControl.classifiers.enqueue(GetClassifiersCallback("getClassifiers", handler))
    }

    /**
     * An empty vendor id is only logged; the upload still goes ahead if the client is ready.
     */
    fun sendVendorsPhoto(vendorId: UUID, file: File, handler: (UUID?, String?) -> Unit) {
        if (vendorId.isEmpty()) Logs.e(LOG_TAG, "sendVendorsPhoto: empty vendor id!")

        // Not ready reports null and "NOT_READY" to the handler; otherwise the file is streamed as
        // image/jpeg in a multipart part named "file".
        if (isNotReady(funName = SendVendorsPhotoName("sendVendorsPhoto"))) {handler(null,"NOT_READY"); return}

            val requestBody = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val fileToUpload = MultipartBody.Part.createFormData("file", file.name, requestBody)

            restControl.postVendorPhoto(vendorId, fileToUpload)
                .enqueue(SendVendorsPhotoCallback("sendVendorsPhoto", handler))
    }

    fun deleteEventPhoto(taskId: UUID, photoId: UUID, handler: (String?) -> Unit) {
        if (isNotReady(funName = DeleteEventPhotoName("deleteEventPhoto"))) return

        // Here both task and photo ids are Base64-encoded, unlike deleteVendorPhoto.
        restControl.deleteTaskPhoto(taskId.toBase64(), photoId.toBase64())
                .enqueue(DeleteEventPhotoCallback("deleteEventPhoto", photoId, handler))
    }

    /**
     * Same flow as sendVendorsPhoto, with the task id Base64-encoded in the request.
     */
    fun sendEventPhoto(taskId: UUID, file: File, handler: (UUID?, String?) -> Unit) {
        if (isNotReady(funName = SendEventPhotoFunName("sendEventPhoto"))) {handler(null,"NOT_READY"); return}

        val requestBody = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val fileToUpload = MultipartBody.Part.createFormData("file", file.name, requestBody)

        restControl.postTaskEventPhoto(taskId.toBase64(), fileToUpload)
                .enqueue(SendEventPhotoCallback("sendEventPhoto", handler))
    }

    /**
     * Runs Vendor's image-id repair with false before sending vendors;
     * SendVendorsAndTasksTaskSender is given as the follow-up step.
     */
    fun sendVendorsAndTasksToServer() {
        Vendor.fixErrorImageDefaultIdNotFoundOnServer(false)

        Vendor.sendVendorsToServer(SendVendorsAndTasksTaskSender)
    }

    fun sendVendors(vendors: List<RestControl.Vendor>, handler: (String?) -> Unit) {
        // An empty list counts as success at once, without a request.
        if (vendors.isEmpty()) {handler(null); return}

        Logs.i(LOG_TAG, "sendVendors: vendors count: ${vendors.size}")

        if (isNotReady(funName = SendVendorsName("sendVendors"))) {handler("NOT_READY"); return}

        // serializeNulls writes every null field as an explicit JSON null instead of leaving it
        // out.
        val listJSON = GsonBuilder().serializeNulls().create().toJson(vendors)

        val body =  listJSON.toRequestBody("application/json".toMediaTypeOrNull())
        restControl.postVendors(body).enqueue(SendVendorsCallback("sendVendors", vendors, handler))
    }

    /**
     * Save bulk of vendors result to local db
     */
    internal fun sendVendorsDbSaveResult(caller: String, sentVendors: List<RestControl.Vendor>,
                                        syncErrors: List<RestControl.SyncError>?) {
        // Marks sent vendors as synced. Without errors every sent id is cleared. With errors, each
        // error's code and message are stored per vendor, then vendors without an error are
        // cleared.
        var list = ""

        if (syncErrors == null) {
            for (item in sentVendors) {
                // Ids with no SQLite form are skipped; the rest are joined with commas into the IN
                // list, for example "a,b".
                val uid = item.id.toSQLiteString() ?: continue
                list = if (list.isEmpty()) uid else "$list,$uid"
            }

            val db = RDatabase.getInstance(MainApplication.context)
            db.transaction { execSQL("UPDATE Vendors SET changed = 0 WHERE id IN ($list)") }

            Logs.i(LOG_TAG, "$caller: dbSaveResult: OK")
        } else {
            val db = RDatabase.getInstance(MainApplication.context)

            db.transaction {
                // A single compiled statement is rebound and executed for each error inside one
                // transaction.
                val stmt = compileStatement("UPDATE Vendors SET syncError = ?, msgError = ? WHERE id = ?")
                syncErrors.forEach {
                    stmt.bindLong(1, it.code.toLong())
                    stmt.bindString(2, it.msgError())
                    stmt.bindUUID(3, it.id.toUUIDFromBase64())
                    stmt.executeUpdateDelete()
                }
            }

            //only successful
            if (sentVendors.size != syncErrors.size)
                // The clearing list is built only when some sent vendors got no error; with 3 sent
                // and 3 errors it stays empty and no clearing update runs.
                for (item in sentVendors) {
                    val uid = item.id.toSQLiteString() ?: continue
                    list = if (list.isEmpty()) uid else "$list,$uid"
                }

            if (list.isNotEmpty())
                db.transaction {
                    // The syncError = 0 condition keeps vendors that just received an error marked
                    // as changed.
                    execSQL("UPDATE Vendors SET changed = 0 WHERE id IN ($list) AND syncError = 0")
                }
        }
    }

    /**
     * Parses the raw sync-error JSON and fills each item's messages from its body. A "text" body
     * that is a string becomes one message. A "json" array is converted element by element. A
     * "json" object contributes its "message" field. The handler receives every parsed error,
     * including those without a body.
     */
    internal fun handleSyncErrors(syncErrorsRaw: String, handlerIdsWithErrorMessage: (List<RestControl.SyncError>) -> Unit) {
        val syncErrors = Gson().fromJson<List<RestControl.SyncError>>(
            syncErrorsRaw, object : TypeToken<List<RestControl.SyncError>>() {}.type
        )

        for (it in syncErrors) {
            if (it.body != null) {

                val errType = it.contentType
                val errMsg = it.body

                if (errType == "text") {
                    it.messages = if (errMsg is String) listOf(RestControl.SyncErrorMessage(errMsg)) else null
                } else
                if (errType == "json") {
                    // Gson parses an untyped JSON array into an ArrayList and an object into a
                    // LinkedTreeMap; this is why the body is tested against those two classes.
                    if (errMsg is ArrayList<*>) {
                        val json = Gson().toJson(errMsg)
                        it.messages = Gson().fromJson(json, object : TypeToken<List<RestControl.SyncErrorMessage>>() {}.type)
                    } else
                    if (errMsg is LinkedTreeMap<*,*>) {
                        // A map without "message" gives the text "null", because toString is
                        // applied to the missing value.
                        val msgFromRawErrMsgArr = (errMsg as Map<String,*>).get("message").toString()
                        it.messages = listOf(RestControl.SyncErrorMessage(msgFromRawErrMsgArr))
                    }
                }
            }
        }

        handlerIdsWithErrorMessage(syncErrors)
    }

    /**
     * True when no send is pending or the last send began more than 45 000 ms ago; a stamp at 100
     * 000 ms checked at 140 000 ms gives 40 000, so the answer is false.
     */
    fun canSendTasks(): Boolean =
            mTimeOfWaitSendTasksResponse == 0L ||
                    SystemClock.elapsedRealtime() - mTimeOfWaitSendTasksResponse > 45_000 // 45 s

    /**
     * An empty list reports success at once. Otherwise it tags the batch with a request id, checks
     * readiness, then posts the tasks with null fields kept.
     */
    fun sendTasks(tasks: List<RestControl.Task>, handler: (String?) -> Unit) {
        if (tasks.isEmpty()) {
            handler(null)
            return
        }

        // The id is "RID" plus elapsedRealtime in hex; at 255 ms it would be "RIDff".
        val requestId = "RID" + SystemClock.elapsedRealtime().toHexString()

        Logs.i(LOG_TAG, "sendTasks: try to send tasks $requestId <${sendTasksInfo(tasks)}>")

        if (isNotReady(funName = SendTasksFunName("sendTasks"))) {
            handler("NOT_READY")
            return
        }

        val listJSON = GsonBuilder().serializeNulls().create().toJson(tasks)

        val body = listJSON.toRequestBody("application/json".toMediaTypeOrNull())
        val request = restControl.postTasks(body)

        // The wait stamp is set only once the request is built and just before enqueueing, so
        // not-ready returns leave canSendTasks unaffected.
        mTimeOfWaitSendTasksResponse = SystemClock.elapsedRealtime()

        request.enqueue(SendTasksCallback("sendTasks", tasks, handler, requestId))
    }

    /**
     * Summarizes a batch for logs by size and first and last item; it expects a non-empty list
     * because first() is always read.
     */
    private fun sendTasksInfo(list: List<RestControl.Task>): String {
        return "size = ${list.size}, ${
            if (list.size == 1) list.first().toLogString() else "[0]:${list.first().toLogString()}" +
                    " .. [${list.lastIndex}]:${list.last().toLogString()}"
        }"
    }

    /**
     * Save bulk of tasks result to local db
     */
    internal fun sendTasksDbSaveResult(caller: String, requestId: String, sentTasks: List<RestControl.Task>,
                                      syncErrors: List<RestControl.SyncError>?) {

        // Same scheme as sendVendorsDbSaveResult for tasks, plus, in the error-free case, clearing
        // the events attached to sent tasks.
        Logs.i(LOG_TAG, "$caller: send tasks OK $requestId <${sendTasksInfo(sentTasks)}>")

        var listTasks = ""
        var listEvents = ""

        // Appends uid to a comma list; an empty s gives just the uid, so "" then "a" then "b"
        // gives "a,b".
        fun mergeWithComma(s: String?, uid: String?): String {
            return if (s?.isEmpty() == true) uid ?: "" else "$s,$uid"
        }

        if (syncErrors == null) {
            for (item in sentTasks) {
                listTasks = mergeWithComma(s = listTasks, uid = item.idUUID.toSQLiteString() ?: continue)
            }

            val db = RDatabase.getInstance(MainApplication.context)
            db.transaction { execSQL("UPDATE Tasks SET changed = 0 WHERE id IN ($listTasks)") }

            for (item in sentTasks) {
                // Tasks without an event, and ids with no SQLite form, are skipped.
                val uid = (item.event?.idUUID ?: continue).toSQLiteString() ?: continue
                listEvents = mergeWithComma(s = listEvents, uid = uid)
            }

            val db2 = RDatabase.getInstance(MainApplication.context)
            // Only events whose changed value has the bit with value 32 clear are reset to 0.
            db2.transaction { execSQL("UPDATE Events SET changed = 0 WHERE id IN ($listEvents) AND changed & 32 = 0") }

        } else {
            val db = RDatabase.getInstance(MainApplication.context)

            db.transaction {
                // With errors, only the error code is stored for tasks; there is no message column
                // as there is for vendors.
                val stmt = compileStatement("UPDATE Tasks SET syncError = ? WHERE id = ?")
                syncErrors.forEach {
                    stmt.bindLong(1, it.code.toLong())
                    stmt.bindUUID(2, it.id.toUUIDFromBase64())
                    stmt.executeUpdateDelete()
                }
            }

            //only successful saved at server set changed = 0, but syncErrors.size != 0
            if (sentTasks.size != syncErrors.size)
                // As with vendors, when every sent task has an error the list stays empty and no
                // task is cleared.
                for (item in sentTasks) {
                    listTasks = mergeWithComma(s = listTasks, uid = item.idUUID.toSQLiteString() ?: continue)
                }

            if (listTasks.isNotEmpty())
                db.transaction {
                    execSQL("UPDATE Tasks SET changed = 0 WHERE id IN ($listTasks) AND syncError = 0")
            }
        }
    }

    /**
     * Fetches event types; like the fetches below, it returns without calling the handler when not
     * ready.
     */
    fun getEventTypes(handler: (String?) -> Unit) {
        Logs.i(LOG_TAG, "call Net.getEventTypes")

        if (isNotReady(funName = GetEventTypesName("getEventTypes"))) return

        restControl.eventTypes.enqueue(GetEventTypesCallback("getEventTypes", handler))
    }

    fun getTaskTypes(handler: (String?) -> Unit) {
        Logs.i(LOG_TAG, "call Net.getTaskTypes - TaskTypesCache***")

        if (isNotReady(funName = GetTaskTypesName("getTaskTypes"))) return

        restControl.taskTypes.enqueue(GetTaskTypesCallback("getTaskTypes", handler))
    }

    /**
     * The range is sent as the two time values in decimal text, plus the raw zone offset in
     * seconds, as in getTrack.
     */
    fun getTasksAndVendors(start: TimeX, end: TimeX, handler: (String?) -> Unit) {
        if (isNotReady(funName = GetTasksAndVendorsName("getTasksAndVendors"))) return

        restControl.getTasksAndVendors(
                start.time.toString(), end.time.toString(),
                TimeZone.getDefault().rawOffset / 1000
        ).enqueue(GetTasksAndVendorsCallback("getTasksAndVendors", handler))
    }

    /**
     * The start and end are also passed to the callback so it knows which period the plan covers.
     */
    fun getVisitPlan(start: TimeX, end: TimeX, handler: (String?) -> Unit) {
        if (isNotReady(funName = GetVisitPlanFunName("getVisitPlan"))) return

        restControl.getVisitPlan(
                start.time.toString(), end.time.toString(),
                TimeZone.getDefault().rawOffset / 1000
        ).enqueue(VisitPlanCallback("getVisitPlan", handler, start, end))
    }

    fun getAnomalies(all: Boolean, handler: (List<RestControl.AnomalyJson>?, String?, String?) -> Unit) {
        Logs.i(LOG_TAG, "call Net.getAnomalies")

        if (isNotReady(funName = GetAnomaliesName("getAnomalies"))) return

        val params: MutableMap<String, String> = HashMap()
        // If-Modified-Since takes the last edit time stored for anomalies; the all flag is passed
        // on to that lookup.
        params.put("If-Modified-Since", Anomaly.dbGetLastEditTimeForNetHeader(all))

        restControl.getAnomalies(params).enqueue(GetAnomaliesCallback("getAnomalies", handler))
    }

    /**
     * Returns the text between the first "name=" and the next ";" or the end of the string; "a=1;
     * refresh=abc; x=2" with refresh gives "abc". The match is a plain substring search, so it can
     * also start inside a longer cookie name.
     */
    internal fun getCookieValueByName(cookie: String, name: String): String? {
        val templateName = "$name="
        val i = cookie.indexOf(templateName)
        if (i == -1) return null
        val startName = i + templateName.length
        val j = cookie.indexOf(";", startName)
        val endName = if (j == -1) cookie.length else j
        return cookie.substring(startName, endName)
    }

    /**
     * Target type for the JWT payload; uid stays 0 when the payload has no uid field.
     */
    data class PayLoad(var uid: Long = 0)

    /** Reads the user id from the JWT payload */
    internal fun getUidFromJWT(jwt: String): Long {
        if (jwt.isNotEmpty()) {
            val payloadEncoded = jwt.split(".")

            // The second dot-separated part of the JWT is the payload; it is decoded from Base64
            // to a JSON string.
            val payload = payloadEncoded[1].toStringFromBase64()
            if (payload.isNotEmpty()) {
                return Gson().fromJson(payload, PayLoad::class.java).uid
            }
        }
        /**
         * An empty token or an empty decoded payload gives 0, the same value the callers use for
         * "no user".
         */
        return 0
    }

    /**
     * Checks the server response, updates the connection state flags and shows the error if needed.
     * @param skipErrorCodesForToast - error codes without error display,
     * also SKIP_AUTHORISATION_STATE_CHANGE and SKIP_NO_CONTENT
     */
    fun check(response: Response<*>, info: String? = null, vararg skipErrorCodesForToast: Int): Boolean = with(response) {
        // Returns true for a usable response. A success marks the user authorized, unless
        // SKIP_AUTHORISATION_STATE_CHANGE is passed, and always clears the payment flag. A failure
        // sets the flag matching 401, 402, 403 or 418, logs it and returns false.
        val skipAuthStateSwitch = skipErrorCodesForToast.contains(SKIP_AUTHORISATION_STATE_CHANGE)

        if (isSuccessful) {
            if (!skipAuthStateSwitch) setAuthorized(true)
            setPaymentRequired(false)

            // A 204 is a success without a body; it counts as usable only when SKIP_NO_CONTENT was
            // passed, for example check(r, "x", SKIP_NO_CONTENT) gives true.
            if (code() == 204) {
                Log.d(LOG_TAG, "Response with no content.")
                return skipErrorCodesForToast.contains(SKIP_NO_CONTENT)
            } else return true

        } else {
            val infoStr = if (!info.isNullOrEmpty()) " ($info)" else ""

            val useToast: Boolean
            when (code()) {
                HTTP_UNAUTHORIZED -> {
                    // A 401 marks the state unauthorized only when no token is stored; with a
                    // stored token it is only logged.
                    if (Settings.Account.jwt.isEmpty()) {
                        setAuthorized(false)
                    } else {
                        Log.e(LOG_TAG, "Server response HTTP_UNAUTHORIZED: used old token!$infoStr")
                    }
                }
                HTTP_FORBIDDEN -> {
                    setForbidden()
                    Logs.e(LOG_TAG, "Server response HTTP_FORBIDDEN: used wrong token!$infoStr")
                }
                HTTP_PAYMENT_REQUIRED -> {
                    setPaymentRequired(true)
                    Logs.e(LOG_TAG, "Server response HTTP_PAYMENT_REQUIRED!$infoStr")
                }
                HTTP_I_AM_A_TEAPOT -> {
                    setAppUpdateForced(true)
                    Logs.e(LOG_TAG, "Server response HTTP_I_AM_A_TEAPOT: used critically old app version!$infoStr")
                }
                else ->
                    Logs.e(LOG_TAG, "Server response " + code() + ": " + message() + infoStr)
            }

            // Any HTTP code listed in skipErrorCodesForToast suppresses the error display for that
            // code.
            useToast = !skipErrorCodesForToast.contains(code())

            showError(info, useToast)
            return false
        }
    }

    /** @return true only if code == 204. */
    fun noContent(response: Response<*>, info: String? = null): Boolean = with(response) {
        // Also marks the user authorized; any other code, including other successes, gives false
        // and changes no flag.
        if (isSuccessful && code() == 204) {
            setAuthorized(true)
            Log.d(LOG_TAG, "Response with no content. " + (info ?: ""))
            return true
        }
        return false
    }

    private fun Response<*>.showError(info: String? = null, useToast: Boolean = false) {
        val code = code()
        val msg = message()
        showError(code, msg, info, useToast)
    }

    private fun showError(code: Int, msg: String, info: String? = null, @Suppress("UNUSED_PARAMETER") useToast: Boolean) {
        // the message is only built, it is neither logged nor displayed
        @Suppress("UNUSED_VARIABLE")
        val messageStringLog = "Server error $code: $msg"
        @Suppress("UNUSED_VARIABLE")
        val hasInfo = !info.isNullOrEmpty()
    }

    /**
     * вернуть описание ошибки в текстовом виде
     */
    fun getErrorDescription(response: Response<*>): String? = with(response) {
        // Without an error body only the code is reported. A 400 body is read as the message.
        // Other codes get the code plus the raw body. string() consumes the body, so this works
        // once per response.
        if (errorBody() == null)
            return "Error HTTP ${code()}"
        else
            when (code()) {
                400 -> {
                    val rawErrorMessage: String? = errorBody()?.string()
                    if (rawErrorMessage != null) {
                        // A body containing "error":" followed by a string is parsed as
                        // ServerErrorDescription; {"error":"x","msg":"Bad"} gives "Bad".
                        if (rawErrorMessage.indexOf("\"error\":\"", 0) >= 0) {
                            val error = Gson().fromJson(
                                rawErrorMessage,
                                ServerErrorDescription::class.java
                            )
                            // An empty msg falls through to the final return null.
                            if (error.msg.isNotEmpty()) return error.msg
                        } else if (rawErrorMessage.indexOf("\"error\":", 0) >= 0)
                            return "error: $rawErrorMessage"
                        else
                            return rawErrorMessage
                    }
                }
                408 -> return "Error HTTP ${code()} timeout, body: ${errorBody()?.string()}"
                else -> return "Error HTTP ${code()}, body: ${errorBody()?.string()}"
            }

        // Reached only for a 400 whose body is null or whose parsed msg is empty.
        return null
    }

    /** Parses the error code from an error message, [defaultCode] if no code is recognized. */
    fun getErrorCode(message: String, defaultCode: Int): Int {
        // Matching ignores case and surrounding spaces. "Error HTTP ..." texts yield the number
        // found by onlyDigits(3), or defaultCode if none is found. "timeout" gives 1, "NOT_READY"
        // gives 3, and host or connect failures give 2.
        val msg = message.trim().lowercase()
        return if (msg.startsWith("error http", ignoreCase = true))
            msg.onlyDigits(3).toIntSafe(defaultCode)
        else
        if (msg == "timeout") ERROR_CODE_TIMEOUT
        else
        if (msg == NOT_READY.lowercase()) ERROR_NOT_READY
        else
        if (msg.contains("unable to resolve host") || msg.contains("failed to connect")) ERROR_NO_CONNECTION
        else defaultCode
    }

    /**
     * Client id sent as X-Client-Fp by the control client when non-empty; set by
     * setRestControlToWorkMode.
     */
    private var mAppId = ""
    val appId get() = mAppId

    fun clearAppId() {
        mAppId = ""
    }

    /**
     * Retry later for server errors (500 and above), any 4xx, and the built-in codes 1 to 4; for
     * example 404 and 3 give true, while 0 and 200 give false.
     */
    fun isNeedTryLater(errorCode: Int): Boolean =
            errorCode >= 500 || // errors from server
                    (errorCode in 400..499) || // abnormal request to server (too)
                    (errorCode in ERROR_CODE_TIMEOUT..ERROR_INTERVAL_TRY_LATER_MAX) // built-in error codes

    @Deprecated("Need be used FCM push notification from server!")
    fun checkDeviceConflict() {
    }

    /**
     * Stages of the initial data load, ordered from NONE to END_INIT.
     */
    enum class InitialLoadStage {
        NONE,
        START_INIT,
        GET_TODO_LIST,
        END_INIT
    }

    /**
     * Error body shape read by getErrorDescription; msg defaults to "" when the body has no msg
     * field.
     */
    data class ServerErrorDescription(val msg: String = "")
}
