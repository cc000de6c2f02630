/*
 * Keeps the app's persistent settings in the default SharedPreferences and groups them into nested
 * objects for account, update server, tasks, GPS, user experience, main screen, server, webdav and
 * app version. Most accessors read or write the single lazily created sPreferences instance
 * directly. Many keep a private in-memory copy that the setter updates together with the stored
 * value. That copy goes stale if the preference is written another way, until a matching reset
 * function or Main.update clears it. Integer settings are stored as strings and go through
 * getIntValue/setIntValue, which take defaults from GPS.defStringValue and then
 * Tasks.defStringValue. onCreateMainApplication only stamps the stored settings version through
 * updateForVersion.
 */
package com.renvabex.tochki.settings

import android.content.SharedPreferences
import android.graphics.Color
import android.provider.Settings.Global
import android.util.Log
import androidx.preference.PreferenceManager
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.SysValues
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.user.registration.UserRegistrationActivity
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.Visor
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.edit
import com.renvabex.tochki.util.fixLikeInt
import com.renvabex.tochki.net.ServerAddress
import com.renvabex.tochki.util.trailingSlash
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.toIntSafe
import com.renvabex.tochki.workSchedule.WorkSchedule
import kotlin.system.exitProcess

/**
 * Each nested object is initialised on first access, and several of them read preferences or
 * string resources while initialising, so MainApplication.context must already be available by
 * then.
 */
object Settings {

    private const val KEY_SETTINGS_VERSION = "pref_version"
    private const val KEY_SERVER_URL_AUTH_FULL_PATH = "server_control_full_path"

    // при сохранённой версии ниже этой настройки обновляются при старте
    private const val SETTINGS_VERSION = 17

    /**
     * Created on first use from MainApplication.context, so every reader shares one
     * SharedPreferences instance.
     */
    internal val sPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(MainApplication.context)
    }
    internal val LOG_TAG = className(this)

    //region account
    object Account {
        private const val KEY_UID = "account_uid"
        private const val KEY_NAME = "account_name"
        private const val KEY_INITIALS_TEXT = "account_initials_text"
        private const val KEY_INITIALS_BG_COLOR = "account_initials_bg_color"

        private const val KEY_JWT = "account_jwt"
        private const val KEY_JWT_REQUEST = "account_jwt_request"
        private const val KEY_APP_ID = "account_app_id"

        private const val KEY_PAYMENT_REQUIRED_SINCE = "account_payment_required_since"

        // Only uid, name and both tokens are replaced in one edit. Initials, appId and
        // paymentRequiredSince keep whatever the previous account left unless clear() ran first.
        fun saveNew(account: UserAccount) {
            sPreferences.edit {
                putLong(KEY_UID, account.uid)
                putString(KEY_NAME, account.name)
                putString(KEY_JWT, account.jwt)
                putString(KEY_JWT_REQUEST, account.jwtRequest)
            }
            // при сохранении новых данных авторизации сразу подставляем их в кэш
            JWTCache.setNew(account.jwt, account.jwtRequest)
        }

        // Removes all eight account keys in one edit. It then resets the token cache and
        // initialisedState so the next isInitialised call checks the database again.
        fun clear() {
            sPreferences.edit {
                remove(KEY_UID)
                remove(KEY_NAME)
                remove(KEY_INITIALS_TEXT)
                remove(KEY_INITIALS_BG_COLOR)
                remove(KEY_JWT)
                remove(KEY_JWT_REQUEST)
                remove(KEY_APP_ID)
                remove(KEY_PAYMENT_REQUIRED_SINCE)
            }
            // при очистке авторизации помечаем аккаунт неинициализированным
            JWTCache.setNew("", "")
            initialisedState = null
        }

        // 0 is the stored default and is treated by isInitialised as "no account".
        var uid: Long
            get() = sPreferences.getLong(KEY_UID, 0)
            set(value) {
                sPreferences.edit { putLong(KEY_UID, value) }
            }

        // Masks long ids, e.g. 123456789 becomes "123x789", while an id of six digits or fewer
        // such as 123456 is returned unchanged.
        val shortUid: String
            get() {
                val uidStr = this.uid.toString()
                return if (uidStr.length > 6)
                    uidStr.take(3) + "x" + uidStr.takeLast(3)
                else uidStr
            }

        var name: String
            get() = sPreferences.getString(KEY_NAME, "") ?: ""
            set(value) {
                sPreferences.edit { putString(KEY_NAME, value) }
            }

        var initialsText: String
            get() = sPreferences.getString(KEY_INITIALS_TEXT, "") ?: ""
            set(value) {
                sPreferences.edit { putString(KEY_INITIALS_TEXT, value) }
            }

        // Defaults to Color.TRANSPARENT when no colour was ever saved.
        var initialsBgColor: Int
            get() = sPreferences.getInt(KEY_INITIALS_BG_COLOR, Color.TRANSPARENT)
            set(value) {
                sPreferences.edit { putInt(KEY_INITIALS_BG_COLOR, value) }
            }

        // A null cache means "not read yet". After clear() the cache holds "", so the getter
        // returns "" without touching preferences.
        var jwt: String
            get() {
                // отдаем закэшированное значение, если оно уже было ранее получено
                if (JWTCache.jwt == null)
                    JWTCache.jwt = sPreferences.getString(KEY_JWT, "") ?: ""
                return JWTCache.jwt!!
            }
            set(value) {
                // сразу закэшируем новое значение
                JWTCache.jwt = value
                // запишем значение в перманентные настройки
                sPreferences.edit { putString(KEY_JWT, value) }
            }

        var jwtRequest: String
            get() {
                // отдаем закэшированное значение, если оно уже было ранее получено
                if (JWTCache.jwtRequest == null)
                    JWTCache.jwtRequest = sPreferences.getString(KEY_JWT_REQUEST, "") ?: ""
                return JWTCache.jwtRequest!!
            }
            set(value) {
                // сразу закэшируем новое значение
                JWTCache.jwtRequest = value
                // запишем значение в перманентные настройки
                sPreferences.edit { putString(KEY_JWT_REQUEST, value) }
            }

        // Empty string when absent; saveNew never writes it, only this setter does.
        var appId: String
            get() = sPreferences.getString(KEY_APP_ID, "") ?: ""
            set(value) {
                sPreferences.edit { putString(KEY_APP_ID, value) }
            }

        // кэш признака инициализации текущего юзера
        private var initialisedState: Boolean? = null

        // аккаунт считается инициализированным, когда uid в настройках совпадает с uid в базе
        fun isInitialised(): Boolean {
            // Traced cases: prefs uid 42 and database uid 42 give true, which stays cached until
            // clear(). Prefs 42 with database 7 give false. Prefs 0 with database 0 leave the
            // state null or false, so the result is false. Reaching past the first line always
            // means the cached state was not true, so an unmatched case returns false.
            if (initialisedState == true) return true

            val accountUid = uid
            if (accountUid == 0L) {
                initialisedState = false
            }

            // спрашиваем у базы, кто здесь залогинен (или 0L, если никто)
            val uidInMobileDB = UserAccount.dbGetCurrentUid()

            if (uidInMobileDB != 0L && uidInMobileDB != accountUid) {
                // в базе залогинен другой пользователь
                initialisedState = false
            } else if (uidInMobileDB != 0L && uidInMobileDB == accountUid) {
                // uid в настройках совпадает с базой
                initialisedState = true
            }

            return initialisedState == true
        }

        // Null until the first read; the stored default is 0.
        internal var paymentRequiredSinceCached: Long? = null
        // Held only in memory, so it starts at 0 in every new process.
        var paymentRequiredLastCheckTime = 0L
        var paymentRequiredSince: Long
            get() {
                if (paymentRequiredSinceCached == null)
                    paymentRequiredSinceCached = sPreferences.getLong(KEY_PAYMENT_REQUIRED_SINCE, 0)

                return paymentRequiredSinceCached!!
            }
            set(value) {
                // The cache is updated inside the edit block, before the value is put, so readers
                // see the new value even before the write is applied.
                sPreferences.edit {
                    paymentRequiredSinceCached = value
                    putLong(KEY_PAYMENT_REQUIRED_SINCE, value)
                }
            }

        // кэш jwt, чтобы не читать его из настроек при каждом запросе
        private object JWTCache {
            var jwt: String? = null
            var jwtRequest: String? = null

            /**
             * Used by saveNew and clear, so both tokens in memory always change together.
             */
            fun setNew(newJwt: String, newJwtRequest: String) {
                jwt = newJwt
                jwtRequest = newJwtRequest
            }
        }
    }
    //endregion

    //region app update server
    object AppUpdateServer {
        private const val KEY_SERVER = "app_update_server_url"
        private const val DEF_SERVER_URL = "https://updates.example/files/upd/"

        /**
         * The built-in default URL is returned both when the key is missing and when a null string
         * is stored.
         */
        var url: String
            get() = sPreferences.getString(KEY_SERVER, DEF_SERVER_URL) ?: DEF_SERVER_URL
            set(value) {
                sPreferences.edit { putString(KEY_SERVER, value) }
            }
    }
    //endregion

    //region tasks
    object Tasks {
        /**
         * Its key comes from a string resource and its default from defBooleanValue, which gives
         * false for this key.
         */
        private val useTasks = MainApplication.context.getString(R.string.key_tasks_mode).let {
            PrefBoolean(it, defBooleanValue(it), sPreferences)
        }

        fun use(value: Boolean) {
            useTasks.setValue(value)
        }

        fun isUse() = useTasks.getValue()

        /**
         * These keys are literal names rather than resource strings; each PrefBoolean gets its
         * default here.
         */
        val ignoreTariff = PrefBoolean("tasks_ignore_tariff_key", false, sPreferences)
        val groupByClient = PrefBoolean("tasks_group_by_clients_key", true, sPreferences)
        val showPlannedTrack = PrefBoolean("tasks_show_planned_track", false, sPreferences)
        val sortMode = PrefString("tasks_sort_mode_key", "plan", sPreferences)

        /**
         * Shared lookup for boolean defaults by resource key, also used by Photos and Main. Any
         * key not listed throws IllegalArgumentException, so a new boolean setting built with it
         * must be added here first.
         */
        fun defBooleanValue(keyName: String): Boolean {
            val context = MainApplication.context
            return when (keyName) {
                context.getString(R.string.key_tasks_mode) -> false
                context.getString(R.string.key_provider_visibility) -> true
                context.getString(R.string.key_menu_web_tochki_sv_visibility),
                context.getString(R.string.key_new_photos_only_from_camera) -> false
                else -> throw IllegalArgumentException("Unknown keyName=$keyName!")
            }
        }

        /**
         * Only the months-ahead key has a default ("6"). Null for other keys lets getIntValue fall
         * through to its error.
         */
        fun defStringValue(keyName: String): String? =
            if (keyName == MainApplication.context.getString(R.string.key_tasks_can_create_months_ahead)) "6" else null

        const val MAP_TRACK_SHOWING_MODE_TRACK = 1
        const val MAP_TRACK_SHOWING_MODE_ALL = 0
        /**
         * The getter's literal key and MAP_TRACK_SHOWING_MODE_KEY must stay equal, or reads and
         * writes would use different entries. The default is MAP_TRACK_SHOWING_MODE_ALL (0).
         */
        var mapTrackShowingMode: Int
            get() = sPreferences.getInt("map_track_showing_mode", MAP_TRACK_SHOWING_MODE_ALL)
            set(value) {
                sPreferences.edit { putInt(MAP_TRACK_SHOWING_MODE_KEY, value) }
            }

        private const val MAP_TRACK_SHOWING_MODE_KEY = "map_track_showing_mode"

        private var maxMonthsAheadForCreateOrViewCached: Int? = null
        /**
         * Reads once through getIntValue, so an unset key yields 6 via defStringValue.
         */
        var maxMonthsAheadForCreateOrView: Int
            get() {
                if (maxMonthsAheadForCreateOrViewCached == null)
                    maxMonthsAheadForCreateOrViewCached = getIntValue(R.string.key_tasks_can_create_months_ahead)
                return maxMonthsAheadForCreateOrViewCached!!
            }
            set(value) {
                setIntValue(R.string.key_tasks_can_create_months_ahead, value)
                maxMonthsAheadForCreateOrViewCached = value
            }

        /**
         * Drops the cached value so the next read reloads it from preferences.
         */
        fun maxMonthsAheadForCreateOrViewReset() {
            maxMonthsAheadForCreateOrViewCached = null
        }

        object Photos {
            /**
             * Default comes from Tasks.defBooleanValue, which returns false for this key.
             */
            val newPhotosOnlyFromCamera = MainApplication.context.getString(R.string.key_new_photos_only_from_camera).let {
                PrefBoolean(it, Tasks.defBooleanValue(it), sPreferences)
            }

            val useInVendors = PrefBoolean(MainApplication.context.getString(R.string.key_tasks_vendors_photo_use), false, sPreferences)
            val useInEvents = PrefBoolean(MainApplication.context.getString(R.string.key_events_photo_use), false, sPreferences)
        }

        object Vendors {
            /**
             * Defaults: changing coordinates and creating vendors are allowed, initialising
             * coordinates is not.
             */
            val canChangeCoordinates = PrefBoolean(MainApplication.context.getString(R.string.key_tasks_can_change_coordinates_in_vendors), true, sPreferences)
            val canInitCoordinates = PrefBoolean(MainApplication.context.getString(R.string.key_tasks_can_init_coordinates_in_vendors), false, sPreferences)
            val canCreateVendors = PrefBoolean(MainApplication.context.getString(R.string.key_tasks_can_create_vendors), true, sPreferences)
            val sortMode = PrefString("vendors_sort_mode_key", "name", sPreferences)
        }
    }
    //endregion

    //region gps
    object GPS {
        private var durationOfCoordinatesActualityCached: Int? = null
        /**
         * Read once through getIntValue with default "60". Only this setter refreshes the cached
         * value afterwards.
         */
        var durationOfCoordinatesActuality: Int
            get() {
                if (durationOfCoordinatesActualityCached == null)
                    durationOfCoordinatesActualityCached = getIntValue(R.string.key_gps_duration_of_coordinates_actuality)
                return durationOfCoordinatesActualityCached!!
            }
            set(value) {
                setIntValue(R.string.key_gps_duration_of_coordinates_actuality, value)
                durationOfCoordinatesActualityCached = value
            }

        val ignoreExactCoordinates = PrefBoolean(MainApplication.context.getString(R.string.key_gps_ignore_exact_coordinates), false, sPreferences)

        /**
         * Not cached, so every read parses the stored string again; the default is "50".
         */
        var accuracyOfDeterminingVisit: Int
            get() = getIntValue(R.string.key_gps_accuracy_of_determining_the_visit)
            set(value) {
                setIntValue(R.string.key_gps_accuracy_of_determining_the_visit, value)
            }

        /**
         * Memory-only flags; they reset to their initial values in every new process and are never
         * stored.
         */
        var saveDebugTrack = true

        var debugFakeMode = false

        /**
         * Gives string defaults for GPS keys. Null for other keys sends getIntValue on to
         * Tasks.defStringValue. The schedule-source default is the AnySource enum's name, not its
         * code.
         */
        fun defStringValue(keyName: String): String? {
            val context = MainApplication.context
            return when (keyName) {
                context.getString(R.string.key_gps_duration_of_coordinates_actuality) -> "60"
                context.getString(R.string.key_gps_accuracy_of_determining_the_visit) -> "50"
                context.getString(R.string.key_gps_coordinate_request_interval) -> TrackingService.sReceivingLocationIntervalInSecondsDef
                context.getString(R.string.key_gps_schedule_source_name) -> WorkSchedule.Source.AnySource.toString()
                else -> null
            }
        }

        /**
         * Throws for unlisted keys, like Tasks.defBooleanValue; both tracking flags default to
         * true.
         */
        fun defBooleanValue(keyName: String): Boolean {
            val context = MainApplication.context
            return when (keyName) {
                context.getString(R.string.key_gps_ignore_exact_coordinates) -> false
                context.getString(R.string.key_gps_use_full_smooth_tracking),
                context.getString(R.string.key_gps_alarm_if_gps_is_off) -> true
                else -> throw IllegalArgumentException("Unknown keyName=$keyName!")
            }
        }

        /**
         * Uncached; the default comes from TrackingService.sReceivingLocationIntervalInSecondsDef
         * through defStringValue.
         */
        var coordinateRequestIntervalInSeconds: Int
            get() = getIntValue(R.string.key_gps_coordinate_request_interval)
            set(value) {
                setIntValue(R.string.key_gps_coordinate_request_interval, value)
            }

        /**
         * Clears the cache so the next useFullTrackFix read goes back to preferences.
         */
        fun useFullTrackFixReset() {
            useFullTrackFixCached = null
        }

        private var useFullTrackFixCached: Boolean? = null
        /**
         * The getter's fallback of true matches defBooleanValue for the same key.
         */
        var useFullTrackFix: Boolean
            get() {
                if (useFullTrackFixCached == null)
                    useFullTrackFixCached = sPreferences.getBoolean(MainApplication.context.getString(R.string.key_gps_use_full_smooth_tracking), true)

                return useFullTrackFixCached!!
            }
            set(value) {
                useFullTrackFixCached = value
                sPreferences.edit { putBoolean(MainApplication.context.getString(R.string.key_gps_use_full_smooth_tracking), value) }
            }

        private var alarmIfGPSisOffCached: Boolean? = null
        fun alarmIfGPSisOffReset() {
            alarmIfGPSisOffCached = null
        }

        /**
         * Cached the same way as useFullTrackFix, with its own reset and a default of true.
         */
        var alarmIfGPSisOff: Boolean
            get() {
                if (alarmIfGPSisOffCached == null)
                    alarmIfGPSisOffCached = sPreferences.getBoolean(MainApplication.context.getString(R.string.key_gps_alarm_if_gps_is_off), true)

                return alarmIfGPSisOffCached!!
            }
            set(value) {
                alarmIfGPSisOffCached = value
                sPreferences.edit { putBoolean(MainApplication.context.getString(R.string.key_gps_alarm_if_gps_is_off), value) }
            }

        object Schedule {
            private const val TRACKING_SCHEDULE = "gps_tracking_schedule"
            val value: String get() = sPreferences.getString(TRACKING_SCHEDULE, "") ?: ""

            private const val TRACKING_SCHEDULE_SYNC_TIME = "gps_tracking_schedule_sync_time"

            private const val TRACKING_SCHEDULE_SOURCE = "gps_tracking_schedule_source"
            /**
             * Stored as an integer code; AnySource.code is used when nothing was saved.
             */
            private fun getSource(): Int = sPreferences.getInt(TRACKING_SCHEDULE_SOURCE, WorkSchedule.Source.AnySource.code)
            val sourceName: String get() = WorkSchedule.Source.toStringWithCode(getSource())
            val sourceEnum: WorkSchedule.Source get() = WorkSchedule.Source.toEnum(getSource())

            /**
             * Examples with saved code 1: a new source with code 2 is refused, a new source with
             * code 1 replaces it. Saved code 2 with new code 1 is also replaced. A saved value of
             * 0 or less never blocks. A null schedule is stored as "", and the JSON, source and
             * time are written in one edit.
             */
            fun save(schedule: WorkSchedule?, time: Long, source: WorkSchedule.Source) {
                val savedSource = WorkSchedule.Source.actualise(Schedule.getSource())

                // расписание из источника с бОльшим кодом не заменяет сохранённое из источника с меньшим кодом
                if (savedSource > 0 && savedSource < source.code) {
                    Logs.i(LOG_TAG, "Schedule saving blocked: ${savedSource} < ${source.code} (saved src < new src)")
                    return
                }

                Logs.i(LOG_TAG, "Saving schedule: ${schedule?.toStringView()}")

                sPreferences.edit {
                    putString(TRACKING_SCHEDULE, schedule?.toJson() ?: "")
                    putInt(TRACKING_SCHEDULE_SOURCE, source.code)
                    putLong(TRACKING_SCHEDULE_SYNC_TIME, time)
                }
            }

            /**
             * Defaults to 0 when no schedule was ever saved; save() also writes this key.
             */
            var syncTime: Long
                get() = sPreferences.getLong(TRACKING_SCHEDULE_SYNC_TIME, 0)
                set(value) {
                    sPreferences.edit { putLong(TRACKING_SCHEDULE_SYNC_TIME, value) }
                }

            private const val MANUAL_TRACKING_IS_ON = "manual_tracking_is_on"

            private var isManualTrackingOnCached: Boolean? = null
            /**
             * Cached after the first read; the default is false (manual tracking off).
             */
            var isManualTrackingOn: Boolean
                get() {
                    if (isManualTrackingOnCached == null)
                        isManualTrackingOnCached = sPreferences.getBoolean(MANUAL_TRACKING_IS_ON, false)
                    return isManualTrackingOnCached!!
                }
                set(value) {
                    isManualTrackingOnCached = value
                    sPreferences.edit { putBoolean(MANUAL_TRACKING_IS_ON, value) }
                }
        }
    }
    //endregion

    //region user experience
    object UserExperience {
        private const val PROP_DELIVERY_CODE_BY_CALL = "prop_delivery_code_by_call"
        private const val PROP_IS_USER_KNOWS_HOW_TO_MARK_AS_READ_PUSH_MESSAGES = "is_user_knows_how_to_mark_as_read_push_messages"
        private const val PROP_IS_USER_KNOWS_HOW_TO_OPEN_PUSH_MESSAGES = "is_user_knows_how_to_open_push_messages"

        var knowsHowToMarkAsReadPushMessages: Boolean
            get() = sPreferences.getBoolean(PROP_IS_USER_KNOWS_HOW_TO_MARK_AS_READ_PUSH_MESSAGES, false)
            set(value) {
                sPreferences.edit { putBoolean(PROP_IS_USER_KNOWS_HOW_TO_MARK_AS_READ_PUSH_MESSAGES, value) }
            }

        var knowsHowToOpenPushMessages: Boolean
            get() = sPreferences.getBoolean(PROP_IS_USER_KNOWS_HOW_TO_OPEN_PUSH_MESSAGES, false)
            set(value) {
                sPreferences.edit { putBoolean(PROP_IS_USER_KNOWS_HOW_TO_OPEN_PUSH_MESSAGES, value) }
            }

        /**
         * Resets only the two hint flags; passwordDeliveryType is left as it is.
         */
        fun clear() {
            knowsHowToMarkAsReadPushMessages = false
            knowsHowToOpenPushMessages = false
        }

        /**
         * Stored as the enum's code, with null written as -1; reading maps the stored code back
         * through findByCode.
         */
        var passwordDeliveryType: UserRegistrationActivity.PasswordDeliveryType?
            get() = UserRegistrationActivity.PasswordDeliveryType.findByCode(sPreferences.getInt(PROP_DELIVERY_CODE_BY_CALL, -1))
            set(value) {
                sPreferences.edit { putInt(PROP_DELIVERY_CODE_BY_CALL, value?.code ?: -1) }
            }

        /**
         * Memory-only; both zoom hints start over in each process.
         */
        var knowsHowToZoomPhotoToastCounter = 0

        var knowsHowToZoomPhoto = false
    }
    //endregion

    //region main
    object Main {
        /**
         * Memory-only and false at start.
         */
        var canEditSettings = false

        /**
         * Starts from the stored value when Main is first accessed. showProviderCached delegates
         * to this Visor, so assigning it sets the Visor's value.
         */
        val visorShowProviderInMainWindow: Visor<Boolean> = Visor(getShowProvider())
        private var showProviderCached: Boolean by visorShowProviderInMainWindow

        /**
         * Reads preferences on each call, with the default (true) coming from
         * Tasks.defBooleanValue.
         */
        fun getShowProvider() = sPreferences.getBoolean(
            MainApplication.context.getString(R.string.key_provider_visibility),
            Tasks.defBooleanValue(MainApplication.context.getString(R.string.key_provider_visibility)),
        )

        /**
         * Stores the value first and then pushes it into the Visor through the delegated property.
         */
        fun setShowProvider(value: Boolean) {
            sPreferences.edit { putBoolean(MainApplication.context.getString(R.string.key_provider_visibility), value) }
            showProviderCached = value
        }

        private var showMenuWebTochkiSVCached: Boolean? = null
        /**
         * On a cache miss it stores the read value and calls itself once more, and that second
         * call returns the cache. The default is false.
         */
        fun getShowMenuWebTochkiSV(): Boolean {
            return showMenuWebTochkiSVCached ?: run {
                showMenuWebTochkiSVCached = sPreferences.getBoolean(
                    MainApplication.context.getString(R.string.key_menu_web_tochki_sv_visibility),
                    Tasks.defBooleanValue(MainApplication.context
                    .getString(R.string.key_menu_web_tochki_sv_visibility)),
                )
                getShowMenuWebTochkiSV()
            }
        }
        fun setShowMenuWebTochkiSV(value: Boolean) {
            sPreferences.edit { putBoolean(MainApplication.context.getString(R.string.key_menu_web_tochki_sv_visibility), value) }
            showMenuWebTochkiSVCached = value
        }

        /**
         * Debug switches keyed by literal names; both are off by default.
         */
        val showDebugToasts = PrefBoolean("KEY_DEBUG_SHOW_DEBUG_TOASTS", false, sPreferences)
        val debugIsDetailedLog = PrefBoolean("KEY_DEBUG_IS_DETAILED_LOG", false, sPreferences)

        /**
         * Reloads the provider flag into the Visor and drops the menu cache. Caches in GPS and
         * Tasks are not touched here.
         */
        fun update() {
            showProviderCached = getShowProvider()

            showMenuWebTochkiSVCached = null
        }
    }
    //endregion

    //region server

    object Server {
        const val TYPE_CONTROL = 1
        private const val TYPE_RENVABEX = 0
        /**
         * Memory-only selector for currentUrl; it starts as TYPE_RENVABEX (0).
         */
        var type = TYPE_RENVABEX

        /**
         * Computed once per process: a stored 987 means test, and any other value, including a
         * missing key, means production. Later switches only take effect after a restart.
         */
        val isProduction by lazy {
            sPreferences.getInt(KEY_USE_PRODUCTION_SERVER, 0) != KEY_USE_TEST_SERVER_VALUE
        }
        val currentUrl: String get() = baseUrl(type)

        fun baseUrl(type: Int): String {
            val prefix = when(type) {
                TYPE_RENVABEX -> if (isProduction) "https://api.example" else "https://api-test.example/api/v2"
                TYPE_CONTROL -> if (isProduction) "https://control.example/api" else "https://control-test.example/api"
                else -> throw IllegalArgumentException("Wrong parameter Settings.Server.type = ${this.type}")
            }
            return ServerAddress.of(prefix.trailingSlash)
        }

        /**
         * Only checks whether the current URL text begins with "https".
         */
        fun isUsingSSL() = currentUrl.startsWith("https")

        /**
         * Read once per process; falls back to "android-tochki" when the key is absent.
         */
        val httpClientName: String by lazy {
            sPreferences.getString(KEY_HTTP_CLIENT_NAME, null) ?: HTTP_CLIENT_NAME_PREFIX
        }
        val agentName get() = "$httpClientName/${Ver.getFullName(false)}"

        private const val HTTP_CLIENT_NAME_PREFIX = "android-tochki"
        private const val KEY_USE_PRODUCTION_SERVER = "connection_environment"
        private const val KEY_HTTP_CLIENT_NAME = "http-client-name"
        private const val KEY_USE_TEST_SERVER_VALUE = 987

        // переключает сервер, удаляет данные пользователя и базу, затем закрывает приложение
        fun switchConnectionToProductionOrDebugAndCloseApp() {
            // Flips the stored flag first. Because isProduction is lazy, the running process keeps
            // the old server while user data and the database are removed, and then exits 500 ms
            // later.
            switchConnectionToProductionOrDebug()

            UserAccount.clearEverywhere()
            MainApplication.contextNullable?.let { RDatabase.deleteDB(it) }

            runDelayed(500) { exitProcess(0) }
        }

        /**
         * Writes the opposite of the value cached for this process. Calling it twice before a
         * restart therefore writes the same value twice: when in production, both calls store 987.
         */
        fun switchConnectionToProductionOrDebug() {
            sPreferences.edit {
                putInt(KEY_USE_PRODUCTION_SERVER, if (isProduction) KEY_USE_TEST_SERVER_VALUE else 0)
            }
        }

        /**
         * Uses the top-level KEY_SERVER_URL_AUTH_FULL_PATH key; empty string when unset.
         */
        var urlAuth: String
            get() = sPreferences.getString(KEY_SERVER_URL_AUTH_FULL_PATH, "") ?: ""
            set(value) {
                sPreferences.edit { putString(KEY_SERVER_URL_AUTH_FULL_PATH, value) }
            }
    }
    //endregion

    //region webdav
    object Webdav {
        private const val KEY_WEBDAV_SETTINGS_JSON = "webdav_json"
        /**
         * Writing null through putString removes the key, so the getter returns null again.
         */
        var settingsJson: String?
            get() = sPreferences.getString(KEY_WEBDAV_SETTINGS_JSON, null)
            set(value) {
                sPreferences.edit { putString(KEY_WEBDAV_SETTINGS_JSON, value) }
            }
        /**
         * The whole stored JSON string, or "" when none is stored.
         */
        val address get() = settingsJson ?: ""
    }
    //endregion

    //region app version
    object Ver {
        private const val KEY_CHECK_APP_PATCHES = "check_app_patches"

        /**
         * Loaded from preferences when Ver is first accessed. The setter persists the value and
         * then updates the backing field.
         */
        var checkPatches = sPreferences.getBoolean(KEY_CHECK_APP_PATCHES, false)
            set(value) {
                sPreferences.edit { putBoolean(KEY_CHECK_APP_PATCHES, value) }
                field = value
            }

        fun getFullName(warnIfOld: Boolean, showDate: Boolean = false): String {
            var name = if (showDate) "1.3.41.4 (" + with(RTime) { 1712610003191L.dateShort } + ")" else "1.3.41.4"
            if (!Server.isProduction) {
                name += ", test server"
            }
            if (warnIfOld) {
                val dbVersionCode = SysValues.dbGetVersionCode()
                // база требует версию приложения новее текущей
                if (dbVersionCode > 1034104) {
                    name += ", need ver. ($dbVersionCode)"
                }
            }
            return name
        }

        // "a.b.c.d" -> a*1000000 + b*10000 + c*100 + d
        fun convertToVersionCode(version: String): Int {
            // Fewer than four parts, e.g. "1.3.41", gives 0.
            val verParts = version.split(".")
            if (verParts.size < 4) {
                return 0
            }
            var factor = 1000000
            return verParts.sumOf { chapter ->
                chapter.toIntSafe() * factor.also {
                    factor /= 100
                }
            }
        }
    }
    //endregion

    //region version upgrades
    fun onCreateMainApplication() {
        updateForVersion()
    }

    fun updateForVersion(forced: Boolean = false) {
        // Only records SETTINGS_VERSION when the stored value is lower or forced is set; nothing
        // else is changed here.
        if (sPreferences.getInt(KEY_SETTINGS_VERSION, 0) < SETTINGS_VERSION || forced) {
            sPreferences.edit { putInt(KEY_SETTINGS_VERSION, SETTINGS_VERSION) }
        }
    }
    //endregion

    //region helpers
    // значение хранится строкой; при его отсутствии берётся значение по умолчанию для ключа
    private fun getIntValue(stringResId: Int) = MainApplication.context.getString(stringResId).let { key ->
        val value = sPreferences.getString(key, null)
        // GPS defaults are looked up before Tasks defaults. A key with neither throws even if a
        // value is stored for it.
        val defValue = GPS.defStringValue(key) ?: Tasks.defStringValue(key)
            ?: throw IllegalArgumentException("Unknown keyName=$key!")
        // The stored string and the default go through fixLikeInt, and the result is parsed with
        // toInt.
        value.fixLikeInt(defValue).toInt()
    }
    private fun setIntValue(stringResId: Int, value: Int) {
        // Saves the number as a string so that getIntValue reads the same form back.
        sPreferences.edit { putString(MainApplication.context.getString(stringResId), value.toString()) }
    }

    /**
     * Reads an integer from Settings.Global. Any exception, including the SettingNotFoundException
     * thrown for a missing name, is logged and returns null.
     */
    fun readGlobal(settingsName: String): Int? = try {
        Global.getInt(MainApplication.context.contentResolver, settingsName)
    } catch (exception: Exception) {
        Log.e(LOG_TAG, "getGlobalSettings: error $exception")
        null
    }
    //endregion
}
