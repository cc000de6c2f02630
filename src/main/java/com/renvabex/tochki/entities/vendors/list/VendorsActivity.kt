/*
 * Hosts VendorsFragment for choosing a vendor, under a toolbar with search and sort actions.
 * onCreate adds the fragment once and forwards the new-task time from the launch intent as a
 * fragment argument. onCreateOptionsMenu wires the SearchView, whose debounced text reaches the
 * fragment through sendQuery. The sort menu items and ContextBottomDialogForVendors share
 * Settings.Tasks.Vendors.sortMode, and each change makes the fragment update its adapter.
 * newIntent builds the launch intent using the keys in Extra.
 */
package com.renvabex.tochki.entities.vendors.list

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.renvabex.tochki.R
import com.renvabex.tochki.app.ui.main.SearchUI
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.putExtras
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.textChanges
import com.renvabex.tochki.util.toByteArray
import java.util.UUID
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class VendorsActivity : AppCompatActivity(), SearchUI {

    private var mSearchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendors)

        // Fragments
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.vendors_fragment_container_view,
                    VendorsFragment::class.java,
                    Bundle().apply {
                        putBoolean("ATTACHED_TO_VENDORS_ACTIVITY", true)
                        // getLong already returns 0 for a missing key, so the elvis operator only
                        // covers an intent with no extras at all.
                        putLong(Extra.DATE_TIME_FOR_NEW_TASK, intent.extras?.getLong(Extra.DATE_TIME_FOR_NEW_TASK) ?: 0L)
                    }
                )
                .commit()
        }

        // Toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        toolbar.setTitleAndOnBackHandler(getString(R.string.choose_vendor)) {
            finish()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_sort_by_name -> {
                    switchSortModeOnMenu(it, "name"); true
                }
                R.id.action_sort_by_distance -> {
                    switchSortModeOnMenu(it, "distance"); true
                }
                else -> false
            }
        }

        // Handle Back press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
    }

    /**
     * The item is checked at once for visual feedback. After 300 ms the mode is stored and the
     * list re-sorted; if no fragment is found then, only the setting changes.
     */
    private fun switchSortModeOnMenu(item: MenuItem, sortMode: String) {
        item.isChecked = true
        runDelayed(300L) {
            Settings.Tasks.Vendors.sortMode.value = sortMode
            getVendorsFragment()?.updateSortModeInAdapter(true)
        }
    }

    /**
     * Returns null when the container is empty; the cast throws if the container holds a fragment
     * of another type.
     */
    internal fun getVendorsFragment() =
        supportFragmentManager.findFragmentById(R.id.vendors_fragment_container_view) as VendorsFragment?

    private fun sendQuery(query: String?) {
        // A null query is dropped, but an empty string is still passed on, which lets the fragment
        // react to cleared text.
        query ?: return
        getVendorsFragment()?.sendSearchQuery(query)
    }

    // SearchUI implementation
    override val isSearchVisible: Boolean get() {
        // False until onCreateOptionsMenu has created the view, and also while the view is
        // collapsed to its icon.
        return mSearchView != null && mSearchView?.isIconified == false
    }

    override val searchQuery: String? get() {
        return mSearchView?.query?.toString()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_search_menu, menu)

        val groupOrderMenuItem = menu.findItem(R.id.groupOrder)
        groupOrderMenuItem?.isVisible = true

        // The checked state comes from the stored setting, so a recreated menu shows the mode
        // picked earlier in this activity or in the bottom sheet.
        val sortByNameMenuItem = menu.findItem(R.id.action_sort_by_name)
        val sortByDistanceMenuItem = menu.findItem(R.id.action_sort_by_distance)
        sortByNameMenuItem?.isVisible = true
        sortByDistanceMenuItem?.isVisible = true

        // Restore checked state
        when (Settings.Tasks.Vendors.sortMode.value) {
            "name" -> sortByNameMenuItem?.isChecked = true
            "distance" -> sortByDistanceMenuItem?.isChecked = true
        }

        // Search view
        val searchItem: MenuItem? = menu.findItem(R.id.search)
        // Every text change waits 300 ms of quiet before reaching sendQuery. The flow is collected
        // in lifecycleScope, so collection ends when the activity is destroyed.
        if (searchItem != null) {
            // This assumes the search item's action view is a SearchView, and the cast throws
            // otherwise.
            mSearchView = searchItem.actionView as SearchView

            // Search hint (placeholder)
            val searchTextView = mSearchView?.findViewById<EditText>(R.id.search_src_text)
            searchTextView?.hint = getString(R.string.search_vendors_hint)

            // Returning true consumes the close event, which stops SearchView's default clearing
            // of the text and collapse.
            mSearchView?.setOnCloseListener { true }

            // Remove bg highlight
            mSearchView?.findViewById<View>(R.id.search_plate)
                ?.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
            // Search
            val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
            // getSearchableInfo returns null if this activity declares no searchable
            // configuration.
            mSearchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))

            // Reactive search
            mSearchView?.textChanges()
                ?.debounce(300L)
                ?.onEach { sendQuery(it.toString()) }
                ?.launchIn(lifecycleScope)
        }
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        const val RESULT_CODE_SELECTED_VENDOR_FOR_TASK = 200

        /**
         * A null vendorId is stored as a null extra, and a given one as bytes. CLEAR_TOP with
         * SINGLE_TOP makes an existing instance in the task receive the intent instead of a new
         * one being created.
         */
        fun newIntent(
            context: Context,
            timeForNewTask: Long = 0,
            vendorId: UUID? = null
        ): Intent {
            val intent = Intent(context, VendorsActivity::class.java)
            intent.putExtras(
                Extra.DATE_TIME_FOR_NEW_TASK to timeForNewTask,
                Extra.VENDOR_ID to vendorId?.toByteArray()
            )
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }
    }

    /**
     * DATE_TIME_FOR_NEW_TASK serves as both an intent extra key and a fragment argument key, so
     * changing it affects both paths.
     */
    object Extra {
        const val DATE_TIME_FOR_NEW_TASK = "date_time_for_new_task"
        const val VENDOR_ID = "vendor_id_for_highlight"
        const val RESULT_DATE_TIME_FOR_TASK = "result_date_time_for_new_task"
        const val RESULT_VENDOR_ID_FOR_TASK = "result_vendor_id_for_task"
    }
}
