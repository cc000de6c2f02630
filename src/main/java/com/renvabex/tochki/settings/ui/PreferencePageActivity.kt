/*
 * Shows one settings page: it reads the header id from the "HeaderId" extra, titles the toolbar
 * from the matching SettingsHeader, and places a PreferencePageFragment that carries the same id
 * into the page container.
 */
package com.renvabex.tochki.settings.ui

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.renvabex.tochki.R
import com.renvabex.tochki.settings.SettingsHeader
import com.renvabex.tochki.util.setTitleAndOnBackHandler

class PreferencePageActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_page)
        supportActionBar?.hide()
        // A missing extra gives 0, which matches neither page branch in PreferencePageFragment, so
        // no preference on that page gets a listener.
        val headerId = intent.getIntExtra("HeaderId", 0)
        val toolbar: Toolbar = findViewById(R.id.abSettingsPage)
        toolbar.setTitleAndOnBackHandler(SettingsHeader(headerId, applicationContext).title)

        val frag = PreferencePageFragment()
        frag.arguments = Bundle()
        // The fragment reads this argument with requireArguments in onCreatePreferences, so it
        // must be set before the transaction is committed.
        frag.arguments?.putInt(PreferencePageFragment.ARG_HEADER_ID, headerId)

        val manager = supportFragmentManager
        manager.beginTransaction().replace(R.id.fragment_pref_container, frag).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's back button
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
