/*
 * Builds one settings page from the XML that SettingsHeader picks for the header id, then, for the
 * GPS page (1) or the Tasks page (2), finds each listed preference by its key string and
 * initialises it. Initialising attaches one shared change listener, reads the stored value from
 * the default SharedPreferences with a default taken from Settings, and passes that value straight
 * through the listener so the summary shows at once. The listener sets summaries, passes numeric
 * text through fixLikeInt and calls Settings reset methods for certain keys. For the request
 * interval it also signals TrackingService, but only once the page's mIsInitialised flag is set at
 * the end of onCreatePreferences. Leaving the Tasks page refreshes Tariff and Settings.Main.
 */
package com.renvabex.tochki.settings.ui

import android.os.Bundle
import android.text.InputType
import android.util.Log
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.SettingsHeader
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.fixLikeInt
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.runDelayed

class PreferencePageFragment: PreferenceFragmentCompat() {
    // region FIELDS
    private var mIsInitialised = false
    val mIsCreated get() = mIsInitialised
    /**
     * Stays -1 until onCreatePreferences runs; onDetach uses it to decide whether to refresh.
     */
    var mHeaderId = -1
    // endregion

    companion object {
        /**
         * bindPreferenceSummaryToValue stores a text preference's default under this extras key,
         * and the listener later passes it to fixLikeInt as the fallback.
         */
        private const val DEF_VALUE_PREFERENCE_EXTRA_NAME = "defValue"
        const val ARG_HEADER_ID = "header_id"
        const val LOG_TAG = "PreferencePageFragment"

        /**
         * Shared by every preference on both pages. Besides real edits,
         * bindPreferenceSummaryToValue calls it directly, so the Settings reset calls below also
         * run while the page is being set up.
         */
        private val sBindPreferenceSummaryToValueListener = Preference.OnPreferenceChangeListener { preference, value ->

            if(preference is SwitchPreference) {
                when (preference.key) {
                    preference.context.getString(R.string.key_gps_use_full_smooth_tracking) ->
                        Settings.GPS.useFullTrackFixReset()
                    preference.context.getString(R.string.key_gps_alarm_if_gps_is_off) ->
                        Settings.GPS.alarmIfGPSisOffReset()
                    preference.context.getString(R.string.key_gps_ignore_exact_coordinates) ->
                        Settings.GPS.ignoreExactCoordinates.reset()
                    // The tasks mode switch needs no reset; listing it keeps it out of the
                    // "Unknown preference" log.
                    preference.context.getString(R.string.key_tasks_mode) -> {}
                    preference.context.getString(R.string.key_new_photos_only_from_camera) ->
                        Settings.Tasks.Photos.newPhotosOnlyFromCamera.reset()
                    else ->
                        Log.e(LOG_TAG, "Unknown preference: $preference")
                }
            } else if(preference is EditTextPreference) {
                when(preference.key) {
                    preference.context.getString(R.string.key_gps_duration_of_coordinates_actuality) -> {
                        // The default comes from the extras that bindPreferenceSummaryToValue
                        // filled; if the extra is absent the fallback is "".
                        val defValue = preference.extras.getString(DEF_VALUE_PREFERENCE_EXTRA_NAME, "")
                        val stringValue = fixValueAsInt(value, defValue)
                        preference.summary = stringValue
                    }
                    preference.context.getString(R.string.key_gps_accuracy_of_determining_the_visit) -> {
                        val defValue = preference.extras.getString(DEF_VALUE_PREFERENCE_EXTRA_NAME, "")
                        val stringValue = fixValueAsInt(value, defValue)
                        preference.summary = stringValue
                    }
                    preference.context.getString(R.string.key_gps_coordinate_request_interval) -> {
                        val defValue = preference.extras.getString(DEF_VALUE_PREFERENCE_EXTRA_NAME, "")
                        val stringValue = fixValueAsInt(value, defValue)
                        preference.summary = stringValue

                        // Returns true only after onCreatePreferences has finished, so the first
                        // pass from bindPreferenceSummaryToValue sends no command. null means the
                        // first fragment is not a PreferencePageFragment and is only logged; false
                        // does nothing.
                        when(isInitialised(preference)) {
                            true -> {
                                // The command to TrackingService is posted through runDelayed with
                                // 1000 ms, not sent inside the listener.
                                runDelayed(1000) {
                                    MainApplication.sendCommandToTrackingService(
                                            TrackingService.Command.UPDATE_REQUEST_INTERVAL)
                                }
                            }
                            null ->
                                Logs.e(LOG_TAG, "preference.gps_coordinate_request_interval.isInitialised() is null!")
                            else -> { }
                        }
                    }
                    preference.context.getString(R.string.key_gps_schedule_source_name)      -> {
                        // The summary ignores the new value and shows the text of
                        // Settings.GPS.Schedule.sourceEnum.
                        preference.summary = Settings.GPS.Schedule.sourceEnum.toString()
                    }
                    preference.context.getString(R.string.key_tasks_can_create_months_ahead) -> {
                        val defValue = preference.extras.getString(DEF_VALUE_PREFERENCE_EXTRA_NAME,
                                Settings.Tasks.defStringValue(preference.context.getString(R.string.key_tasks_can_create_months_ahead)) ?: "")
                        val stringValue = fixValueAsInt(value, defValue)
                        preference.summary = stringValue
                        // Runs on every call, including the first pass during setup, after the
                        // summary has been set.
                        Settings.Tasks.maxMonthsAheadForCreateOrViewReset()
                    }
                    else                       ->
                        Log.e(LOG_TAG, "Unknown preference: $preference")
                }
            } else {
                // For all other preferences, set the summary to the value's simple string representation.
                preference.summary = value.toString()
            }

            // Returning true accepts the change, so the preference stores the new value.
            true
        }

        /**
         * Only a String goes through fixLikeInt with defValue as the fallback; any other type,
         * such as a Boolean, returns defValue as it is.
         */
        private fun fixValueAsInt(value: Any, defValue: String): String {
            return when(value) {
                is String -> value.fixLikeInt(defValue)
                else      -> defValue
            }
        }

        /**
         * Assumes the preference's context is a PreferencePageActivity and checks only the first
         * fragment in its manager. It returns that fragment's mIsCreated, or null when the
         * fragment is of another type.
         */
        private fun isInitialised(preference: Preference): Boolean? {
            val activity    = preference.context as PreferencePageActivity
            val fm          = activity.supportFragmentManager
            val fragments   = fm.fragments
            val fragment    = fragments[0]

            return when (fragment) {
                is PreferencePageFragment -> fragment.mIsCreated
                else -> null
            }

        }

        /**
         * key is a string resource id; it is resolved to the preference key through the fragment's
         * preference context. A preference missing from the loaded XML is skipped without error.
         * GPS keys take their defaults from Settings.GPS and Tasks keys from Settings.Tasks.
         */
        private fun initPreference(fragment: PreferencePageFragment, key: Int) {
            val context = fragment.preferenceManager.context
            val prefKey = context.getString(key)
            Log.i(LOG_TAG, "Key res: $prefKey")

            // The switch is on the resource id, not on the resolved key string, so each branch
            // still resolves the key itself.
            when(key) {
                R.string.key_gps_alarm_if_gps_is_off              -> {
                    val prefKey = context.getString(key)
                    val pref = fragment.findPreference<SwitchPreference>(prefKey)
                    if(pref != null) {
                        bindPreferenceSummaryToValue(pref, Settings.GPS.defBooleanValue(pref.key), Boolean::class.java)
                        pref.setSummaryOn(R.string.alarm_if_gps_is_bad)
                        pref.setSummaryOff(R.string.alarm_if_gps_is_bad)
                        // This switch stays enabled whatever the value of
                        // Settings.Main.canEditSettings.
                        pref.isEnabled = true
                    }
                }
                R.string.key_gps_ignore_exact_coordinates         -> {
                    val prefKey = context.getString(key)
                    val pref = fragment.findPreference<SwitchPreference>(prefKey)
                    if(pref != null) {
                        bindPreferenceSummaryToValue(pref, Settings.GPS.defBooleanValue(pref.key), Boolean::class.java)
                        pref.setSummaryOn(R.string.ignore_exact_coordinates_comment)
                        pref.setSummaryOff(R.string.ignore_exact_coordinates_comment)
                        pref.isEnabled = Settings.Main.canEditSettings
                    }
                }
                R.string.key_gps_use_full_smooth_tracking         -> {
                    val prefKey = context.getString(key)
                    val pref = fragment.findPreference<SwitchPreference>(prefKey)
                    if(pref != null) {
                        bindPreferenceSummaryToValue(pref, Settings.GPS.defBooleanValue(pref.key), Boolean::class.java)
                        pref.setSummaryOn(R.string.use_full_smooth_tracking)
                        pref.setSummaryOff(R.string.not_use_full_smooth_tracking)
                        pref.isEnabled = Settings.Main.canEditSettings
                    }
                }
                R.string.key_tasks_mode                           -> {
                    val prefKey = context.getString(key)
                    val pref = fragment.findPreference<SwitchPreference>(prefKey)
                    if(pref != null) {
                        bindPreferenceSummaryToValue(pref, Settings.Tasks.defBooleanValue(pref.key), Boolean::class.java)
                        pref.setSummaryOn(R.string.tasks_using_mode_on)
                        pref.setSummaryOff(R.string.tasks_using_mode_off)
                        pref.isEnabled = Settings.Main.canEditSettings
                    }
                }
                R.string.key_tasks_can_create_months_ahead        -> {
                    val prefKey = context.getString(key)
                    val pref = fragment.findPreference<EditTextPreference>(prefKey)
                    if(pref != null) {
                        bindPreferenceSummaryToValue(pref, Settings.Tasks.defStringValue(pref.key), String::class.java)
                        pref.setOnBindEditTextListener {
                            // Limits the edit dialog to the number keyboard.
                            it.inputType = InputType.TYPE_CLASS_NUMBER
                        }
                        pref.isEnabled = (key != R.string.key_gps_schedule_source_name && Settings.Main.canEditSettings)
                    }
                }
                R.string.key_provider_visibility -> {
                    val prefKey = context.getString(key)
                    val pref = fragment.findPreference<SwitchPreference>(prefKey)
                    if(pref != null) {
                        bindPreferenceSummaryToValue(pref, Settings.Tasks.defBooleanValue(pref.key), Boolean::class.java)
                        pref.setSummaryOn(R.string.provider_visibility_on)
                        pref.setSummaryOff(R.string.provider_visibility_on)
                        pref.isEnabled = true
                        // The checked state is taken from Settings.Main after binding, not from
                        // the stored value read during binding.
                        pref.isChecked = Settings.Main.getShowProvider()
                    }
                }
                R.string.key_new_photos_only_from_camera          -> {
                    val prefKey = context.getString(key)
                    val pref = fragment.findPreference<SwitchPreference>(prefKey)
                    if(pref != null) {
                        bindPreferenceSummaryToValue(pref, Settings.Tasks.defBooleanValue(pref.key), Boolean::class.java)
                        pref.setSummaryOn(R.string.new_photos_only_from_camera_on)
                        pref.setSummaryOff(R.string.new_photos_only_from_camera_off)
                        pref.isEnabled = Settings.Main.canEditSettings
                    }
                }
                R.string.key_menu_web_tochki_sv_visibility          -> {
                    val prefKey = context.getString(key)
                    val pref = fragment.findPreference<SwitchPreference>(prefKey)
                    if(pref != null) {
                        bindPreferenceSummaryToValue(pref, Settings.Tasks.defBooleanValue(pref.key), Boolean::class.java)
                        pref.setSummaryOn(R.string.menu_web_tochki_sv_visibility_on)
                        pref.setSummaryOff(R.string.menu_web_tochki_sv_visibility_on)
                        pref.isEnabled = true
                        // As with provider visibility, the checked state comes from Settings.Main.
                        pref.isChecked = Settings.Main.getShowMenuWebTochkiSV()
                    }
                }
                else                                              -> {
                    val prefKey = context.getString(key)
                    val pref = fragment.findPreference<EditTextPreference>(prefKey)
                    if(pref != null) {
                        bindPreferenceSummaryToValue(pref, Settings.GPS.defStringValue(pref.key), String::class.java)
                        pref.setOnBindEditTextListener {
                            it.inputType = InputType.TYPE_CLASS_NUMBER
                        }
                        // This is false for the schedule source name, so that field is always
                        // read-only; the other fields follow canEditSettings.
                        pref.isEnabled = (key != R.string.key_gps_schedule_source_name && Settings.Main.canEditSettings)
                    }
                }
            }

        }

        /**
         * Attaches the shared listener, reads the current value according to type, and pushes it
         * through the listener. For String, defValue must be a non-null String and is first saved
         * in the extras for the listener; for Boolean, it must be a non-null Boolean.
         */
        private fun bindPreferenceSummaryToValue(preference: Preference, defValue: Any?, type: Class<*>) {
            // Set the listener to watch for value changes.
            preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener

            // Try to get the current preference value (from the preference manager)
            // and set it as the summary.
            val preferences = PreferenceManager.getDefaultSharedPreferences(preference.context)
            val value: Any? =
                    when (type) {
                        String::class.java -> {
                            preference.extras.putString(DEF_VALUE_PREFERENCE_EXTRA_NAME, defValue as String)
                            preferences.getString(preference.key, defValue)
                        }
                        Boolean::class.java ->
                            preferences.getBoolean(preference.key, defValue as Boolean)
                        else ->
                            "preference-unspecified-type"
                    }
            // The exception is thrown only when neither a stored value nor a default is available.
            if(value == null && defValue == null)
                throw IllegalStateException("Default value of preference ${preference.key} is not specified.")
            // Calling the listener by hand fills the summary at once; mIsInitialised is still
            // false here, so no tracking command is sent.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value ?: defValue)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // requireArguments throws if there are no arguments, and the cast needs the Int that
        // PreferencePageActivity puts under ARG_HEADER_ID.
        mHeaderId = requireArguments()[ARG_HEADER_ID] as Int
        val headerId = mHeaderId

        // Picks the page's XML resource from the header id, so both pages share this one fragment
        // class.
        val refId = SettingsHeader(headerId, preferenceManager.context).xmlResource

        setPreferencesFromResource(refId, rootKey)
        Log.d(LOG_TAG, "gpsDurationOfCoordinatesActuality=${Settings.GPS.durationOfCoordinatesActuality}")
        Log.d(LOG_TAG, "gpsAccuracyOfDeterminingVisit=${Settings.GPS.accuracyOfDeterminingVisit}")
        Log.d(LOG_TAG, "gpsCoordinateRequestInterval=${Settings.GPS.coordinateRequestIntervalInSeconds}")

        // Only ids 1 and 2 have key lists; any other id loads its XML but binds no listeners or
        // summaries.
        when(headerId) {
            // GPS settings page
            1 ->
                for(key in  intArrayOf(R.string.key_gps_duration_of_coordinates_actuality,
                                       R.string.key_gps_accuracy_of_determining_the_visit,
                                       R.string.key_gps_coordinate_request_interval,
                                       R.string.key_gps_ignore_exact_coordinates,
                                       R.string.key_gps_use_full_smooth_tracking,
                                       R.string.key_gps_alarm_if_gps_is_off,
                                       R.string.key_gps_schedule_source_name))
                    initPreference(this, key)
            // Tasks settings page
            2 ->
                for(key in intArrayOf(R.string.key_provider_visibility,
                                      R.string.key_menu_web_tochki_sv_visibility,
                                      R.string.key_tasks_mode,
                                      R.string.key_new_photos_only_from_camera,
                                      R.string.key_tasks_can_create_months_ahead))
                    initPreference(this, key)
        }

        // Set last, so listener calls made during the loops above see the page as not yet
        // initialised.
        mIsInitialised = true
    }

    override fun onDetach() {
        super.onDetach()

        // Only leaving the Tasks page refreshes Tariff and then Settings.Main; the GPS page does
        // nothing here.
        when(mHeaderId) {
            2 -> {
                Tariff.update()
                Settings.Main.update()
            }
        }
    }
}
