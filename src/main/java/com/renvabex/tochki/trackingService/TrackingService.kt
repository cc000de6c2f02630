package com.renvabex.tochki.trackingService

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.TrackItem
import com.renvabex.tochki.data.saveTrackItem
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.locationProviders.LocationProvider
import com.renvabex.tochki.trackingService.locationProviders.NotificationUtil
import com.renvabex.tochki.util.ApiCompat
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.geo.isMockExt
import com.renvabex.tochki.util.geo.optimiser.optimiser2.SmoothedTrack
import com.renvabex.tochki.util.geo.optimiser.optimiser2.TrackOptimiser2
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Сервис отслеживания (foreground, тип location).
 * Пока расписание работы (или ручное включение) требует отслеживания, получает точки от
 * навигационного поставщика и пишет их в сырой трек (TrackDebug). Раз в минуту сглаживает
 * сырой трек (TrackOptimiser2), отправляет сглаженный трек и состояние GPS на сервер.
 * Команды приходят в extra COMMAND_FOR_SERVICE.
 */
class TrackingService : Service(), OnLocationReceivedListener {

    enum class Command(val value: Int) {
        /** Проверить расписание: начать или остановить получение точек. */
        HANDLE_SCHEDULE(1),
        /** Перечитать интервал получения точек из настроек. */
        UPDATE_REQUEST_INTERVAL(2);

        companion object {
            fun fromValue(value: Int): Command? = values().firstOrNull { it.value == value }
        }
    }

    private val mHandler = Handler(Looper.getMainLooper())
    private lateinit var mExecutor: ExecutorService
    private lateinit var mLocationProvider: LocationProvider
    private lateinit var mTrackingParams: TrackingParams

    /** Получение точек запрошено у поставщика. */
    private var mIsRequestingPoints = false

    /** elapsedRealtime начала отправки трека, 0 - отправка не идёт. */
    private var mSendingTrackSince = 0L

    /** elapsedRealtime, раньше которого трек не отправляется (сервер просил подождать). */
    private var mSendTrackNotBefore = 0L

    private val mPeriodicTask = object : Runnable {
        override fun run() {
            handleSchedule("periodic")
            processTrack()
            mHandler.postDelayed(this, mTrackingParams.sendingInterval)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Logs.i(LOG_TAG, "TSv9Life: onCreate")
        startInForeground()

        mExecutor = Executors.newSingleThreadExecutor()
        mTrackingParams = TrackingParams(receivingIntervalMillisFromSettings(), SENDING_INTERVAL_MILLIS)
        mLocationProvider = LocationProvider.new(this, mTrackingParams) { isCancelled ->
            // Без разрешения или с выключенным GPS запрос не выполнен; следующая проверка
            // расписания повторит его.
            if (isCancelled) mIsRequestingPoints = false
        }
        sLocationProviderName = mLocationProvider.name
        sTrackingParams = mTrackingParams

        mHandler.postDelayed(mPeriodicTask, mTrackingParams.sendingInterval)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground each time.
        startInForeground()

        val command = intent?.getIntExtra(COMMAND_FOR_SERVICE, 0)?.let { Command.fromValue(it) }
        Logs.i(LOG_TAG, "TSv9Life: onStartCommand, command = $command")

        when (command) {
            Command.UPDATE_REQUEST_INTERVAL -> updateRequestInterval()
            Command.HANDLE_SCHEDULE, null -> handleSchedule("onStartCommand")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        Logs.i(LOG_TAG, "TSv9Life: onDestroy")
        mHandler.removeCallbacks(mPeriodicTask)
        stopRequestingPoints()
        mExecutor.shutdown()
        sTrackingParams = null
        super.onDestroy()
    }

    override fun onLocationReceived(trackItem: TrackItem) {
        // A fix that arrives once work time is over is not taken.
        if (!isTrackingShouldNowBeRunning()) {
            Logs.i(LOG_TAG, "onLocationReceived: tracking should not run now, point skipped")
            handleSchedule("onLocationReceived")
            return
        }
        RDatabase.getInstance(this).saveTrackItem(trackItem)
        MainApplication.gpsStateTrySaveOk()
    }

    private fun startInForeground() {
        val notification = NotificationUtil.getNotification(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** Начинает или останавливает получение точек по расписанию. */
    private fun handleSchedule(from: String) {
        val shouldRun = isTrackingShouldNowBeRunning()
        Logs.i(LOG_TAG, "handleSchedule($from): shouldRun = $shouldRun, requesting = $mIsRequestingPoints")

        if (shouldRun && !mIsRequestingPoints) {
            mIsRequestingPoints = true
            mLocationProvider.requestPoints(this)
            startInForeground()
        } else if (!shouldRun && mIsRequestingPoints) {
            stopRequestingPoints()
            startInForeground()
            // The rest of the day's track is smoothed and sent at once.
            processTrack()
        }
    }

    private fun stopRequestingPoints() {
        if (!mIsRequestingPoints) return
        mIsRequestingPoints = false
        mLocationProvider.stop()
    }

    private fun updateRequestInterval() {
        val interval = receivingIntervalMillisFromSettings()
        Logs.i(LOG_TAG, "updateRequestInterval: ${mTrackingParams.receivingInterval} -> $interval")
        if (interval == mTrackingParams.receivingInterval) return

        mLocationProvider.setTrackingParams(TrackingParams(interval, mTrackingParams.sendingInterval))
        // Providers apply a new interval only to the next request.
        if (mIsRequestingPoints) {
            stopRequestingPoints()
        }
        handleSchedule("updateRequestInterval")
    }

    /** Сглаживает сырой трек и отправляет сглаженный трек и состояние GPS (в фоновом потоке). */
    private fun processTrack() {
        if (mExecutor.isShutdown) return
        mExecutor.execute {
            try {
                TrackOptimiser2.optimizePart()
            } catch (e: Exception) {
                Logs.e(LOG_TAG, "processTrack: optimizePart: $e")
            }
            mHandler.post {
                sendTrack()
                GPSState.sendNext()
            }
        }
    }

    private fun sendTrack() {
        val now = SystemClock.elapsedRealtime()
        // A send without an answer (the request was not made, or a conflict) blocks the next one
        // only for a while.
        if (mSendingTrackSince != 0L && now - mSendingTrackSince < SENDING_TIMEOUT_MILLIS) return
        if (now < mSendTrackNotBefore) return

        val period = SmoothedTrack.SendHelper.getPeriodForSend(LOG_TAG) ?: return
        val track = SmoothedTrack.dbLoad(period.first, period.second)
        if (track.isEmpty) {
            Logs.i(LOG_TAG, "sendTrack: no points in ${period.first.periodTo(period.second)}")
            return
        }
        track.addFirstPointIfRequired()

        mSendingTrackSince = now
        Net.sendTrackNew(track, true) { error, retryAfterMillis ->
            mSendingTrackSince = 0L
            when {
                error == null -> SmoothedTrack.SendHelper.dbUpdateSendPeriod(period.first, period.second)

                error == ERROR_TRACK_SEND_PERIOD_TOO_OLD -> {
                    // The server takes no more points for that day: earlier days are not offered again.
                    Logs.w(LOG_TAG, "sendTrack: $error for ${period.first.periodTo(period.second)}")
                    SmoothedTrack.SendHelper.setMinStartOfDayFrom(period.first.time + RTime.NUMBER_OF_MILLIS_IN_DAY)
                }

                else -> {
                    Logs.e(LOG_TAG, "sendTrack: $error, retry after $retryAfterMillis ms")
                    if (retryAfterMillis > 0) mSendTrackNotBefore = SystemClock.elapsedRealtime() + retryAfterMillis
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "TrackingService"
        private const val COMMAND_FOR_SERVICE = "COMMAND_FOR_SERVICE"
        private const val NOTIFICATION_ID = 54321
        private const val SENDING_INTERVAL_MILLIS = 60 * 1000L
        private const val SENDING_TIMEOUT_MILLIS = 2 * 60 * 1000L
        private const val ERROR_TRACK_SEND_PERIOD_TOO_OLD = "ERROR_TRACK_SEND_PERIOD_TOO_OLD"

        /** Интервал получения точек по умолчанию, секунды (строка: так хранится настройка). */
        const val sReceivingLocationIntervalInSecondsDef = "30"

        /** Имя навигационного поставщика работающего сервиса; пусто, пока сервис не создан. */
        var sLocationProviderName: String = ""
            private set

        private var sTrackingParams: TrackingParams? = null

        private fun receivingIntervalMillisFromSettings(): Long =
            Settings.GPS.coordinateRequestIntervalInSeconds * 1000L

        /** Интервал получения точек работающего сервиса, мс; 0 - сервис не работает. */
        fun currentReceivingIntervalMillisDebug(): Long = sTrackingParams?.receivingInterval ?: 0L

        /** Должно ли отслеживание работать сейчас: по расписанию или, без него, по ручному включению. */
        fun isTrackingShouldNowBeRunning(): Boolean = WorkSchedule.isWorkTimeNow(LOG_TAG)

        /** Получение координат запрещено: нет разрешения на местоположение. */
        fun isBlockedLocation(from: String = ""): Boolean {
            val context: Context = MainApplication.contextNullable ?: return true
            val isBlocked =
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            if (isBlocked) Logs.w(LOG_TAG, "isBlockedLocation($from): no location permission")
            return isBlocked
        }

        /** Текущее состояние GPS. */
        fun gpsState(): GPSState.State {
            if (!LocationProvider.isGPSSwitchOn()) return GPSState.State.Off
            if (!isTrackingShouldNowBeRunning()) return GPSState.State.AppIsIdle

            val now = RTime.exact
            // A fix counts as current for the actuality setting, and at least two receiving
            // intervals.
            val actualityMillis = maxOf(
                Settings.GPS.durationOfCoordinatesActuality * 1000L,
                2 * (sTrackingParams?.receivingInterval ?: receivingIntervalMillisFromSettings()))

            val last = LocationProvider.lastLocation()
            val lastTime = last.time
            if (lastTime != null && now - lastTime <= actualityMillis) {
                return if (last.location?.isMockExt() == true) GPSState.State.Fake else GPSState.State.Ok
            }
            val lastBadTime = LocationProvider.lastBadLocation().time
            if (lastBadTime != null && now - lastBadTime <= actualityMillis) return GPSState.State.LowQuality

            return GPSState.State.WaitSignal
        }
    }
}
