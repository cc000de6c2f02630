/*
 * Shows a screen that switches between an app information text and the contents of the log file,
 * both chosen from the toolbar menu. In info mode the text is reloaded every second. In log mode
 * the file is read on the IO dispatcher, optionally filtered by the search query, and each line
 * gets a prefix by level before the view scrolls to the top or bottom. The toolbar also opens the
 * permissions screen, battery settings and the OS app settings, and shares the info text. The
 * search view and the last scroll direction are held in fields so that menu actions and search
 * submits reuse them.
 */
package com.renvabex.tochki.settings.ui

import android.app.SearchManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.MenuCompat
import androidx.fragment.app.FragmentActivity
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.permissions.PermissionsActivity
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.bug
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.isAvailable
import com.renvabex.tochki.util.setTintExt
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.toastErr
import com.renvabex.tochki.util.PeriodicTask
import com.renvabex.tochki.util.log.FLog
import com.renvabex.tochki.util.log.LogSender
import com.renvabex.tochki.util.log.Logs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoreInfoActivity : FragmentActivity() {
    companion object {
        const val LOG_TAG = "MoreInfoActivity"
    }

    /**
     * Set by initSearchView and left null when the menu has no search item, so every use goes
     * through a safe call; its query is the current log filter.
     */
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_more_info)

        val tvInfo = findViewById<TextView>(R.id.tvMoreAppInfo)
        val tvLog = findViewById<TextView>(R.id.tvLog)
        val clLog = findViewById<ConstraintLayout>(R.id.clLog)
        val svLog = findViewById<ScrollView>(R.id.svLog)
        val ibBt = findViewById<ImageButton>(R.id.btUp)
        val ctx: Context = this

        // Returns the on-screen visible height of the view in pixels, used as one page of
        // scrolling.
        fun pageSize(view: TextView): Int {
            val r = Rect()
            view.getGlobalVisibleRect(r)
            return r.bottom - r.top
        }

        ibBt.setImageDrawable(ctx.drawableFromRes(R.drawable.ic_to_left)?.apply { setTintExt(Color.WHITE) })
        // A tap scrolls one visible page and a long press scrolls 15 pages, so 800 px visible
        // means 12000 px; the long-click lambda returns true so the tap does not also fire.
        ibBt.setOnClickListener { svLog.smoothScrollBy(0, -pageSize(tvLog)) }
        ibBt.setOnLongClickListener { svLog.smoothScrollBy(0, -15 * pageSize(tvLog)); true }

        val ibDown = findViewById<ImageButton>(R.id.btDown)
        ibDown.setImageDrawable(ctx.drawableFromRes(R.drawable.ic_to_right)?.apply { setTintExt(Color.WHITE) })
        ibDown.setOnClickListener { svLog.smoothScrollBy(0, pageSize(tvLog)) }
        ibDown.setOnLongClickListener { svLog.smoothScrollBy(0, 15 * pageSize(tvLog)); true }

        val tb = findViewById<Toolbar>(R.id.abMore)
        tb.setTitleAndOnBackHandler(getString(R.string.title_activity_more_info_info))
        tb.inflateMenu(R.menu.app_more_info_options)
        MenuCompat.setGroupDividerEnabled(tb.menu, true)
        tb.menu?.findItem(R.id.action_show_info)?.isChecked = true
        // Runs before the menu listener is set, so searchView already holds its value when log
        // actions read the query.
        initSearchView(tb.menu)

        val a: FragmentActivity = this

        // Returns true for the handled items and false for the rest, so unhandled items go on to
        // default handling.
        tb.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_permissions ->
                    PermissionsActivity.open(a)
                R.id.action_battery_power_save ->
                    MainApplication.openBatterySettings(a)
                R.id.action_app_os_settings -> {
                    val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    i.data = Uri.parse("package:${a.packageName}")
                    // The settings screen starts only when isAvailable accepts the intent;
                    // otherwise an error toast is shown.
                    if (i.isAvailable(a)) {
                        a.startActivity(i)
                    } else {
                        toastErr(LOG_TAG, "Can't resolve activity 'ACTION_APPLICATION_DETAILS_SETTINGS'!")
                    }
                }
                R.id.action_show_info -> setInfoMode(tvInfo, tb, a, tvLog, clLog,true)
                R.id.action_show_log -> setInfoMode(tvInfo, tb, a, tvLog, clLog,false)
                // Reloads the log from the start with the current query; the bottom action below
                // reads its tail.
                R.id.action_log_to_top -> updateLog(false, searchView?.query?.toString())
                R.id.action_log_to_bottom -> updateLog(true, searchView?.query?.toString())
                R.id.action_send_info -> {
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "text/plain"
                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_activity_more_info_info))
                    // Shares the info text exactly as it is shown now.
                    share.putExtra(Intent.EXTRA_TEXT, tvInfo.text)
                    startActivity(Intent.createChooser(share, getString(R.string.share_info)))
                }
                else -> return@setOnMenuItemClickListener false
            }
            return@setOnMenuItemClickListener true
        }

        // A long press copies the info text to the clipboard and confirms with a toast; returning
        // true consumes the press.
        tvInfo.setOnLongClickListener { _ ->
            val clip: ClipData? = ClipData.newPlainText("label", tvInfo.text)
            if (clip != null) {
                val clbd = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clbd.setPrimaryClip(clip)
            }
            MainApplication.oneToast(tvInfo.context.getString(R.string.copied))
            return@setOnLongClickListener true
        }

        // The 1000 ms tick refreshes only while the info view is visible, which means info mode;
        // the direct call below fills the text without waiting for the first tick.
        mPeriodicUpdate.start(1_000L) {
            if(tvInfo.visibility == View.VISIBLE) {
                updateInfo()
            }
        }
        updateInfo()
    }
    private val mPeriodicUpdate = PeriodicTask(this)

    /**
     * Wrapped in runOnUiThread so that the periodic task can call it; blank content is replaced by
     * an error message.
     */
    fun updateInfo() {
        runOnUiThread {
            findViewById<TextView>(R.id.tvMoreAppInfo).apply {
                text = LogSender.infoFileContent().ifBlank { getString(R.string.info_retrieval_error) }
            }
        }
    }

    /**
     * The last direction used, so a search submit keeps it; it starts as bottom.
     */
    private var lastToBottomValue = true

    /**
     * Three cases. With a search, the whole file is read from the start and only matching lines
     * are kept. With no search and toBottom set, only the tail is read. With no search and
     * toBottom false, reading starts at the file's beginning and stops after a line budget.
     */
    private fun updateLog(toBottom: Boolean, searchString: String?) {
        runOnUiThread {
            lastToBottomValue = toBottom

            // A blank query counts as no filter.
            val searchTrimmed = if(searchString.isNullOrBlank()) null else searchString

            // Flushes buffered log entries to the file first, so the length and the read include
            // recent lines.
            FLog.saveFromBuffer()
            val logFile = FLog.file
            val fileLengthWas = logFile.length()

            val tvLog = findViewById<TextView>(R.id.tvLog)
            var fileReadRemaining = 0
            val svLog = findViewById<ScrollView>(R.id.svLog)
            // Without a search, scrolling to the bottom shows only the last 256 KB of the log
            val fileSkipCounter = if(searchTrimmed != null || !toBottom) 0L else (fileLengthWas-256*1024).coerceAtLeast(0)
            if (searchTrimmed == null && !toBottom) {
                // The counter is decremented before the check, so the 6000th line breaks before it
                // is added and at most 5999 lines are shown.
                fileReadRemaining = 6000
            }

            // If the file is missing, the error text is shown and no background read starts.
            if (!logFile.exists()) {
                tvLog.text = getString(R.string.info_retrieval_error)
            } else {
                tvLog.post {
                    tvLog.text = getString(R.string.data_preparation)
                }
                GlobalScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO) {
                        var res = ""
                        val fTmp = logFile
                        val stream = fTmp.inputStream()
                        val reader = stream.bufferedReader()
                        try {
                        if (fileSkipCounter != 0L) {
                            try {
                                // The reader has not buffered anything yet, so skipping the raw
                                // stream moves where the reader starts; a failed skip is logged
                                // and reading goes on from the stream's position.
                                stream.skip(fileSkipCounter)
                            } catch (e: Exception) {
                                Logs.e(LOG_TAG, e.toString())
                            }
                        }
                        var line: String? = null
                        // After skipping, the first line is most likely cut, so it is dropped
                        var skipLine = fileSkipCounter != 0L
                        while (reader.readLine().also { line = it } != null) {
                            // With a search and toBottom false the counter starts at 0 and only
                            // goes negative, so it never reaches zero and the whole file is read.
                            if (!toBottom) {
                                fileReadRemaining--
                                if (fileReadRemaining == 0) {
                                    break
                                }
                            }
                            if (skipLine) {
                                skipLine = false
                                continue
                            }
                            // Only satisfies the nullable type; the loop condition has already
                            // excluded null.
                            val current = line ?: continue
                            if (searchTrimmed != null) {
                                // The match ignores case.
                                if(!current.contains(searchTrimmed, true)) {
                                    continue
                                }
                            }

                            // Tab-delimited E! and W! markers pick the bug and warn prefixes;
                            // every other line gets three spaces.
                            val prefix = when {
                                current.contains("\tE!\t") -> {
                                    "".bug
                                }
                                current.contains("\tW!\t") -> {
                                    "".warn
                                }
                                else -> {
                                    "   "
                                }
                            }
                            res += prefix
                            res += current
                            res += "\n"
                        }
                        } finally {
                            // Closing the reader also closes the wrapped file stream.
                            reader.close()
                        }
                        // The text is set on the view's UI thread, and the scroll is posted again
                        // so that it runs after the new text has been laid out.
                        tvLog.post {
                            tvLog.text = res
                            svLog.post {
                                if (toBottom) {
                                    svLog.fullScroll(View.FOCUS_DOWN)
                                } else {
                                    svLog.fullScroll(View.FOCUS_UP)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When tMode is true it shows info mode, and when false it shows log mode; it updates the
     * title, the checked item, the visible menu items and the visible views together.
     */
    private fun setInfoMode(
        tvInfo: TextView, tb: Toolbar, a: FragmentActivity,
        tvLog: TextView, clLog: ConstraintLayout, tMode: Boolean
    ) {
        // The tag is "log" in log mode and null in info mode.
        tvInfo.tag = if (tMode) null else "log"

        // findViewById on the toolbar returns the toolbar itself when its own id matches, so this
        // sets tb's own title.
        tb.findViewById<Toolbar>(R.id.abMore).title = a.getString(
            if (tMode)
                R.string.title_activity_more_info_info
            else
                R.string.title_activity_more_info_log
        )

        if (tMode) {
            tb.menu?.findItem(R.id.action_show_info)?.isChecked = true
        } else {
            tb.menu?.findItem(R.id.action_show_log)?.isChecked = true
        }
        // Sharing is offered only in info mode.
        tb.menu?.findItem(R.id.action_send_info)?.isVisible = tMode
        if (tMode) {
            // Log text is dropped when leaving log mode and is read again when log mode is
            // entered.
            tvLog.text = ""

            updateInfo()

            tvInfo.visibility = View.VISIBLE
            clLog.visibility = View.GONE
            tb.menu?.findItem(R.id.action_log_to_top)?.isVisible = false
            tb.menu?.findItem(R.id.action_log_to_bottom)?.isVisible = false
            tb.menu?.findItem(R.id.search)?.isVisible = false
            searchView?.visibility = View.GONE
        } else {
            // Entering log mode always loads the tail, keeping the current query.
            updateLog(true, searchView?.query?.toString())

            tvInfo.visibility = View.GONE
            clLog.visibility = View.VISIBLE
            tb.menu?.findItem(R.id.action_log_to_top)?.isVisible = true
            tb.menu?.findItem(R.id.action_log_to_bottom)?.isVisible = true
            tb.menu?.findItem(R.id.search)?.isVisible = true
            searchView?.visibility = View.VISIBLE
        }
    }

    private fun initSearchView(menu: Menu) {
        // Without a search item it returns early and searchView stays null.
        val searchItem: MenuItem = menu.findItem(R.id.search) ?: return

        // Assumes that the item's action view is an appcompat SearchView.
        searchView = searchItem.actionView as SearchView
        searchView?.findViewById<EditText>(R.id.search_src_text)?.hint = getString(R.string.search_in_log_hint)
        // The close listener returns true, so it consumes the close event.
        searchView?.setOnCloseListener { true }

        val searchPlate = searchView?.findViewById<View>(R.id.search_plate)
        searchPlate?.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            // A submit reloads the log with the last direction; returning false leaves the default
            // submit handling to SearchView.
            override fun onQueryTextSubmit(query: String): Boolean {
                updateLog(lastToBottomValue, query)
                return false
            }
            // Typing alone does not reload the log; only a submit does.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
    }
}
