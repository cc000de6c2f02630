/*
 * Fills a RecyclerView with four fixed settings headers in a linear layout. It hands itself to
 * SettingsHeaderListAdapter, which can reach the list, the view and the resources through the
 * internal fields.
 */
package com.renvabex.tochki.settings

import android.content.res.Resources

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvabex.tochki.settings.ui.SettingsHeaderListAdapter

class SettingsHeaderList(view: RecyclerView) {

    internal val mRecyclerView: RecyclerView
    internal val resources: Resources
    internal val mList: List<SettingsHeader>

    init {
        mRecyclerView = view
        resources = mRecyclerView.context.resources
        // mList is assigned before the adapter receives this instance, so the list is already
        // filled if the adapter reads it.
        mList = getList()
        view.layoutManager = LinearLayoutManager(mRecyclerView.context)
        view.adapter = SettingsHeaderListAdapter(this)
    }

    private fun getList(): List<SettingsHeader> {
        // The headers keep this order in the list: GPS, other functions, invitation code, then app
        // version.
        val list = listOf(
                SettingsHeader(SettingsHeader.ID_GPS_SETTINGS, mRecyclerView.context),
                SettingsHeader(SettingsHeader.ID_OTHER_FUNCTIONS, mRecyclerView.context),
                SettingsHeader(SettingsHeader.ID_ENTER_INVITATION_CODE, mRecyclerView.context),
                SettingsHeader(SettingsHeader.ID_APP_VERSION, mRecyclerView.context))
        return list
    }
}
