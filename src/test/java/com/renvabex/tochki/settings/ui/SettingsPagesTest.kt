package com.renvabex.tochki.settings.ui

import android.os.Looper
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.app.Commands
import com.renvabex.tochki.host.AppRunner
import com.renvabex.tochki.settings.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Settings: the GPS header opens its page; a value edited there (after code 9900) is what Settings reads. */
@RunWith(AppRunner::class)
class SettingsPagesTest {

    @Test
    fun gpsPageEditIsReadBackBySettings() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = settings.findViewById<RecyclerView>(R.id.rvSettingsList)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(PreferencePageActivity::class.java.name, intent.component!!.className)

        fun openPage(): EditTextPreference {
            val page = Robolectric.buildActivity(PreferencePageActivity::class.java, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val fragment = page.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
            return fragment.findPreference(settings.getString(R.string.key_gps_accuracy_of_determining_the_visit))!!
        }
        // Locked until the internal code 9900 is entered
        assertFalse(openPage().isEnabled)
        Commands.processInternalCode("*9900", settings, settings.mDialogHelper)
        val pref = openPage()
        assertTrue(pref.isEnabled)

        // Settings keeps the SharedPreferences of the first app this JVM started (the tests share it); for
        // this test it reads those of this test's app, which the page writes to, as one app on a phone does
        val kept = Settings::class.java.getDeclaredField("sPreferences\$delegate").apply { isAccessible = true }.get(Settings)
        val keptValue = kept.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        val shared = keptValue.get(kept)
        keptValue.set(kept, PreferenceManager.getDefaultSharedPreferences(settings))
        try {
            // As the preference's edit dialog does on OK
            if (pref.callChangeListener("75")) pref.text = "75"
            assertEquals("75", pref.summary)
            assertEquals(75, Settings.GPS.accuracyOfDeterminingVisit)
        } finally {
            keptValue.set(kept, shared)
            Commands.processInternalCode("*9900", settings, settings.mDialogHelper)
        }
    }
}
