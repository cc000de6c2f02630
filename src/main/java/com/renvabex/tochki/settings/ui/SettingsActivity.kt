/*
 * Hosts the settings screen: it sets up a toolbar whose menu can send the database or the log
 * through LogSender, and it hands the list view to SettingsHeaderList. One DialogHelper is shared
 * with the list adapter, so any dialog either side opens is dismissed here when the activity is
 * destroyed.
 */
package com.renvabex.tochki.settings.ui

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.renvabex.tochki.R
import com.renvabex.tochki.settings.SettingsHeaderList
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.log.LogSender
import com.renvabex.tochki.util.setTitleAndOnBackHandler

class SettingsActivity : FragmentActivity() {
    /**
     * Internal so that SettingsHeaderListAdapter can store its dialogs here and have them closed
     * in onDestroy.
     */
    internal val mDialogHelper = DialogHelper(this)
    private lateinit var mHeadersList: SettingsHeaderList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        val toolbar = findViewById<Toolbar>(R.id.abSettings)
        toolbar.setTitleAndOnBackHandler(getString(R.string.title_activity_settings))

        toolbar.inflateMenu(R.menu.app_settings_options)
        toolbar.setOnMenuItemClickListener { item ->
            var result = true
            when(item.itemId) {
                R.id.action_send_db -> {
                    LogSender.showDialog(mDialogHelper, toolbar.context, LogSender.SendDataType.DB)
                }
                R.id.action_send_log -> {
                    LogSender.showDialog(mDialogHelper, toolbar.context, LogSender.SendDataType.Log)
                }
                else -> result = false
            }
            // Returning false for any other item reports it as unhandled.
            result
        }

        mHeadersList = SettingsHeaderList(findViewById(R.id.rvSettingsList))
    }

    override fun onDestroy() {
        mDialogHelper.dismiss()
        super.onDestroy()
    }
}
