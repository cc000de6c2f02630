/*
 * Checks that app resources inflate into the widgets, preference types, keys and navigation graph
 * the app's code relies on. Every test builds from resource ids and asserts ids, classes,
 * visibility and stored defaults. The runs use a plain Application through @Config and a context
 * themed with AppTheme.
 */
package com.renvabex.tochki.res

import android.content.Context
import android.view.ContextThemeWrapper
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavInflater
import androidx.navigation.NavigatorProvider
import androidx.navigation.fragment.FragmentNavigator
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.renvabex.tochki.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.renvabex.tochki.host.AppRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Toolbar and SearchView are AppCompat widgets and need an AppCompat theme to inflate; the
     * bare application context does not supply one.
     */
    private val ctx = ContextThemeWrapper(app, R.style.AppTheme)

    @Test
    fun searchMenuInflatesWithSearchViewAndHiddenSortGroup() {
        // As MainActivity and VendorsActivity use it: the search item carries an AppCompat SearchView,
        // the sort items exist but only VendorsActivity makes them visible.
        val menu = Toolbar(ctx).apply { inflateMenu(R.menu.toolbar_search_menu) }.menu
        val search = menu.findItem(R.id.search).actionView as SearchView
        // search_src_text is the text field inside SearchView's own layout; finding it shows the
        // action view was inflated in full.
        assertNotNull(search.findViewById(R.id.search_src_text))
        val byName = menu.findItem(R.id.action_sort_by_name)
        assertFalse(byName.isVisible)
        assertTrue(byName.isCheckable)
    }

    @Test
    fun gpsScreenHasTheKeysAndTypesSettingsReads() {
        val key = { id: Int -> app.getString(id) }
        // A null root makes inflateFromResource build a new PreferenceScreen.
        val screen = PreferenceManager(ctx).inflateFromResource(ctx, R.xml.pref_gps_settings, null)
        // The type argument of findPreference is an unchecked cast, so the `is` test checks the
        // real class at runtime.
        assertTrue(screen.findPreference<EditTextPreference>(key(R.string.key_gps_duration_of_coordinates_actuality)) is EditTextPreference)
        assertTrue(screen.findPreference<SwitchPreference>(key(R.string.key_gps_use_full_smooth_tracking)) is SwitchPreference)

        // Defaults written from the screen are those of Settings.GPS; the request interval keeps
        // its code default (nothing stored).
        PreferenceManager.setDefaultValues(app, R.xml.pref_gps_settings, true)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // EditTextPreference stores text, so numeric defaults are read back as strings.
        assertEquals("60", prefs.getString(key(R.string.key_gps_duration_of_coordinates_actuality), null))
        assertEquals("50", prefs.getString(key(R.string.key_gps_accuracy_of_determining_the_visit), null))
        // The fallbacks passed here are the opposite of the expected values, so a missing key
        // fails the check.
        assertFalse(prefs.getBoolean(key(R.string.key_gps_ignore_exact_coordinates), true))
        assertTrue(prefs.getBoolean(key(R.string.key_gps_alarm_if_gps_is_off), false))
        assertFalse(prefs.contains(key(R.string.key_gps_coordinate_request_interval)))
    }

    @Test
    fun preferenceKeysAreDistinct() {
        // Settings picks defaults with `when` on the key text, so two keys of one text would clash.
        val keys = R.string::class.java.fields.filter { it.name.startsWith("key_") }.map { app.getString(it.getInt(null)) }
        // The count is fixed, so adding or removing a key_ string means updating it here.
        assertEquals(17, keys.size)
        assertEquals(keys.size, keys.toSet().size)
    }

    @Test
    fun navGraphUnderNavigationNameHasTheDestinationsMainActivityUses() {
        // FragmentNavigator needs a real FragmentManager, so an activity is built; the container
        // id 1 is never used, because nothing navigates.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val provider = NavigatorProvider().apply {
            addNavigator(NavGraphNavigator(this))
            addNavigator(FragmentNavigator(activity, activity.supportFragmentManager, 1))
        }
        val graph = NavInflater(activity, provider).inflate(R.navigation.nav_graph)
        assertEquals(R.id.nav_graph, graph.id)
        assertEquals(R.id.routesFragment, graph.startDestination)
        val vendors = graph.findNode(R.id.vendorsFragment) as FragmentNavigator.Destination
        assertEquals("com.renvabex.tochki.entities.vendors.list.VendorsFragment", vendors.className)
        // The action is checked on the vendors destination; it leads back to the start
        // destination.
        assertEquals(R.id.routesFragment, vendors.getAction(R.id.action_vendorsFragment_to_routesFragment2)!!.destinationId)
        assertNotNull(graph.findNode(R.id.safeModeFragment))
    }
}
