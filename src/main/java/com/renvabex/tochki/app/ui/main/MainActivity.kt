/*
 * Hosts the main screen: a navigation host that switches between the routes, vendors and safe-mode
 * fragments, with a bottom app bar, a floating action button, a warning button and a toolbar
 * search field. onCreate wires navigation, the bar buttons, observers for connection state,
 * tariff, permissions and the push badge, and a 10-second periodic check, then passes the launch
 * intent to applyIntent; onNewIntent passes later intents the same way. The companion object keeps
 * a weak reference to the latest created instance, so static callers can refresh the routes
 * fragment or the push badge. ResultsHelper owns the result launchers for the vendors, task and
 * registration screens and sends their results back to the fragment in front. Fragment lookups
 * return a fragment only when it is the first child of the nav host.
 */
package com.renvabex.tochki.app.ui.main

import android.app.Activity
import android.app.NotificationManager
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.ActivityNavigator
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvabex.tochki.R
import com.renvabex.tochki.app.AppUpdater
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.SystemState
import com.renvabex.tochki.app.ui.help.HelpActivity
import com.renvabex.tochki.app.ui.permissions.AppPermissionManager
import com.renvabex.tochki.app.ui.permissions.PermissionsHelper
import com.renvabex.tochki.entities.avatar.Avatar
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.entities.routes.routesFragment.ContextBottomDialogForRoutes
import com.renvabex.tochki.entities.routes.routesFragment.RoutesFragment
import com.renvabex.tochki.entities.tasks.taskActivity.TaskActivity
import com.renvabex.tochki.entities.user.profile.UserAccount
import com.renvabex.tochki.entities.user.profile.UserAccountActivity
import com.renvabex.tochki.entities.user.registration.UserRegistrationActivity
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.list.ContextBottomDialogForVendors
import com.renvabex.tochki.entities.vendors.list.VendorsActivity
import com.renvabex.tochki.entities.vendors.list.VendorsFragment
import com.renvabex.tochki.entities.zCommon.AddNewPhotoHelper
import com.renvabex.tochki.fcm.PushHandler
import com.renvabex.tochki.fcm.pushMessages.PushMessage
import com.renvabex.tochki.fcm.pushMessages.PushMessagesActivity
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.settings.ui.SettingsActivity
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.FileUtils
import com.renvabex.tochki.util.PeriodicTask
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.isNullOrEmpty
import com.renvabex.tochki.util.launcherForResult
import com.renvabex.tochki.util.setPortraitOrientation
import com.renvabex.tochki.util.setTintExt
import com.renvabex.tochki.util.afterMeasured
import com.renvabex.tochki.util.tryToStart
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.toastErr
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.clearTransitionEffect
import com.renvabex.tochki.util.setBits
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.textChanges
import com.renvabex.tochki.util.log.LogSender
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.Dialog
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.renvabex.tochki.util.RTime.dtz

/**
 * Search state is read from the toolbar SearchView that onCreateOptionsMenu creates, so until the
 * menu is inflated isSearchVisible is false and searchQuery is null.
 */
class MainActivity : AppCompatActivity(),
    MainMenu.MainMenuInteractionListener,
    SearchViewHolder,
    SearchUI
{
    companion object {
        const val LOG_TAG = "MainActivity"

        const val PACKAGE_NAME_APP_MT2 = "ru.agentplus.agentp2"
        const val PACKAGE_NAME_APP_MT3 = "com.agentplus.mt3"

        const val RESULT_CLOSE_APP = Activity.RESULT_FIRST_USER + 2
        const val RESULT_ACCOUNT_SAVED = Activity.RESULT_FIRST_USER

        /**
         * Assigned in every onCreate, so it points at the most recently created instance; the weak
         * reference does not keep that instance alive after it is destroyed.
         */
        private var sActivity: WeakReference<MainActivity>? = null

        /**
         * The when(null) branches compare the reference and its referent against null, so both
         * "never set" and "already collected" give null; the elvis then logs an error and yields
         * null in either case.
         */
        private val activity: MainActivity? get() =
            when (null) {
                sActivity -> null
                sActivity?.get() -> null
                else -> sActivity?.get()
            } ?: run {
                Log.e(LOG_TAG, "MainActivity.sActivity is null!")
                null
            }

        /**
         * Runs on the caller's thread, unlike onUpdateVisitPlan, which posts to the UI thread; it
         * does nothing unless the routes fragment is in front.
         */
        fun updateProvidersViewFromDB() {
            activity?.getRoutesFragment()?.updateProviderView(false)
        }

        fun updateProviderAndScheduleViews() {
            activity?.updateProviderAndScheduleViews()
        }

        /**
         * The instance method posts to the UI thread itself, so this can be called from any
         * thread.
         */
        fun onUpdatePushMessage() {
            activity?.updateHavePushNotificationsViews()
        }

        /**
         * The activity getter is evaluated again inside the posted block, so if the reference is
         * lost between posting and running, the update is skipped and only the error is logged.
         */
        fun onUpdateVisitPlan(time: Long? = null) {
            Logs.i(LOG_TAG, "onUpdateVisitPlan(): time = ${time?.let { it.dtz }}")
            activity?.runOnUiThread {
                activity?.getRoutesFragment()?.updateVisitPlanView(time)
            }
        }
    }
    // Keys read by applyIntent: PACKAGE marks a launch from another app, and the two click flags
    // mark taps on the update or warning notification.
    internal object Extra {
        const val PACKAGE = "package"
        const val APP_UPDATE_NOTIFICATION_CLICK = "appUpdateNotificationClick"
        const val APP_WARNING_NOTIFICATION_CLICK = "appWarningNotificationClick"
        const val APP_WARNING_MESSAGE_TEXT = "appWarningMessageText"
    }

    // Set only by the destination-changed listener and null until the first destination is
    // reported; it decides FAB visibility, what the options button opens and which fragment the
    // main menu is built for.
    enum class CurrentFragment { Route, Vendors, SafeMode }
    private var currentFragment: CurrentFragment? = null

    // Counts FAB long presses; the periodic task resets it every 10 seconds, so five presses must
    // fall between two ticks to fire the log action.
    private var mDebugLongClickCounter = 0

    private var mSearchView: SearchView? = null
    // True when the latest intent carried the PACKAGE extra; onResume consumes it to update the
    // warning at once instead of after a delay.
    private var mIsResumeOnNewIntent = false

    // The same manager is handed to the vendor photo helper through setRequestPermissionManager,
    // so photo permission requests go through this activity.
    private val mAppPermissionManager = AppPermissionManager.from(this)


    private lateinit var mMainViewModel: VMMain

    // Vendor photo flow: makeNewPhotoVendor starts it, onGetPhotoVendor receives the result, and
    // initResultLaunchers is called near the end of onCreate.
    private val mAddNewPhotoVendorHelper = AddNewPhotoHelper(null, this).apply {
        setOnGetPhoto(::onGetPhotoVendor)
        setRequestPermissionManager { mAppPermissionManager }
    }

    private lateinit var mNavController: NavController

    // Created as a field initializer, so its launcherForResult calls also run while the activity
    // is being constructed.
    internal val mResultsHelper = ResultsHelper()
    private val mPeriodicCheck = PeriodicTask(this)
    // Drives the warning button: onCreate calls init on it, and connection, permission, periodic
    // and resume events call updateWarning.
    private val mWarningWrapper = WarningWrapper(this)
    internal val mDialogHelper = DialogHelper(this)

    // Wall-clock millis of the last schedule post; abs() makes a clock moved backwards also count.
    // Example: last = 100_000 and now = 131_000 gives 31_000 > 30_000, so a post is made.
    private var mLastTimeOfCheckDeviceConflict: Long = 0
    // Holds a Calendar.DAY_OF_WEEK value (1..7); starting at 0 makes the first periodic tick count
    // as a day change and refresh the provider view.
    private var mLastCheckDayOfWeek: Int = 0


    // Resolved on first use, which comes after setContentView in onCreate; the cast throws if the
    // layout has no NavHostFragment under that id.
    private val navHostFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
    }

    // Null or empty ids are logged and ignored. Otherwise the photo is saved as the vendor's
    // default and whichever list is in front is told; isNew is only logged.
    private fun onGetPhotoVendor(pathNameOld: String, isNew: Boolean, id: UUID?) {
        if(id.isNullOrEmpty) {
            Logs.e(LOG_TAG, "onGetPhotoVendor: empty vendorId=$id, isNew=$isNew")
            return
        }
        id?.let {
            val newPathName = Vendor.saveNewDefaultPhoto(id, pathNameOld)
            Logs.i(LOG_TAG, "onGetPhotoVendor: saved new photo for vendorId=$id, photoId=$newPathName")

            // At most one of these two lookups is non-null, because both test the same first child
            // of the nav host.
            getRoutesFragment()?.onVendorPhotoUpdated(id)
            getVendorsFragment()?.onVendorPhotoUpdated(id)
        }
    }

    // The field counts as visible when the SearchView is expanded, not iconified.
    override val isSearchVisible: Boolean
        get() = (mSearchView?.isIconified == false)

    override val searchQuery: String?
        get() = mSearchView?.query?.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        Logs.d(LOG_TAG, "onCreate()")
        // The reference is stored before super.onCreate, so static callbacks can find this
        // instance even while it is still being created.
        sActivity = WeakReference(this)
        setPortraitOrientation()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val appBar = findViewById<BottomAppBar>(R.id.bottom_app_bar)
        val btOptionsMenu = findViewById<ImageButton>(R.id.btOptionsMenu)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        mNavController = navHostFragment.navController
        // Per destination this sets currentFragment and the bar widgets; safe mode hides the
        // options button and leaves the toolbar as it was. FAB visibility and the search hint are
        // recomputed for every destination, including ones not listed.
        mNavController.addOnDestinationChangedListener { _, destination, _ ->
            Log.i(LOG_TAG, "DestinationChangedListener: destination = $destination")
            when(destination.id) {
                R.id.safeModeFragment -> {
                    currentFragment = CurrentFragment.SafeMode
                    btOptionsMenu.visibility = View.GONE
                }
                R.id.routesFragment -> {
                    currentFragment = CurrentFragment.Route
                    toolbar.visibility = View.GONE
                    btOptionsMenu.visibility = View.VISIBLE
                }
                R.id.vendorsFragment -> {
                    currentFragment = CurrentFragment.Vendors
                    toolbar.visibility = View.VISIBLE
                    btOptionsMenu.visibility = View.VISIBLE
                }
            }
            fabShowOrHide()
            setSearchView(destination.id)
        }
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(
            R.id.routesFragment, R.id.vendorsFragment)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        // The action bar is bound with the graph's default configuration, while the toolbar is
        // bound with appBarConfiguration, which makes routes and vendors top-level so neither
        // shows an Up arrow.
        setSupportActionBar(toolbar)
        NavigationUI.setupActionBarWithNavController(this, mNavController)
        toolbar.setupWithNavController(mNavController, appBarConfiguration)

        // Runs on every creation of the activity, including re-creation after a configuration
        // change.
        FileUtils.clearTempDir()
        mMainViewModel = ViewModelProvider(this).get(VMMain::class.java)
        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.drawable.setTintExt(Color.WHITE)

        // With the connection blocked only a toast is shown. Otherwise the action depends on the
        // fragment in front: vendors opens a vendor screen via Vendor.open, and routes opens
        // VendorsActivity for the route's selected time.
        fab.setOnClickListener {
            if (Net.isConnectionBlocked()) {
                val msg = getString(R.string.toast_connection_blocked)
                MainApplication.oneToast(msg)
            } else {
                getVendorsFragment()?.let {
                    Vendor.open(this, UUID(0L, 0L), false)
                }
                getRoutesFragment()?.let {
                    mResultsHelper.openVendorsActivity(it.selectedTime)
                }
            }
        }

        // On the fifth long press inside one periodic window, a file is fetched via LogSender and
        // the exact time is toasted; returning false leaves the long click unconsumed.
        fab.setOnLongClickListener {
            if(++mDebugLongClickCounter == 5) {
                mDebugLongClickCounter = 0
                LogSender.getFileFromWebdavStorage("tochki/comment.txt")
                MainApplication.oneToast(TimeX.exact.toRFC3339WithMillisAndTimezone)
            }
            false
        }

        // The bottom dialog is kept in mDialogHelper.bottomDialog. Safe mode hides this button, so
        // the else branch only logs.
        btOptionsMenu.setOnClickListener {
            when (currentFragment) {
                CurrentFragment.Route -> {
                    getRoutesFragment()?.let {
                        mDialogHelper.bottomDialog = ContextBottomDialogForRoutes().show(it)
                    }
                }
                CurrentFragment.Vendors -> {
                    getVendorsFragment()?.let {
                        mDialogHelper.bottomDialog = ContextBottomDialogForVendors().show(it)
                    }
                }
                else -> {
                    Logs.e(LOG_TAG, "Try to show context bottom dialog for fragment: $currentFragment")
                }
            }
        }

        // This enabled callback takes every back press; it finishes the activity only in safe
        // mode, so otherwise back does nothing on this screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if(MainApplication.isSafeMode) finish()
            }
        })

        // Navigation happens after the destination listener is attached, so safe mode is recorded
        // in currentFragment and hides the options button.
        if(MainApplication.isSafeMode) {
            mNavController.navigate(R.id.safeModeFragment)
        }

        // The bar's menu icon switches to the badged version while new push messages exist;
        // afterMeasured triggers the first calculation once the layout is measured.
        mMainViewModel.havePushNotifications.observe(this) { haveNew ->
            appBar.navigationIcon = drawableFromRes(
                if (haveNew) R.drawable.ic_main_menu_badge else R.drawable.ic_main_menu
            )
        }
        afterMeasured { updateHavePushNotificationsViews() }

        // Each connection state change re-evaluates the warning button; the "all ok" check only
        // adds a log line.
        Net.v.connectionState.subscribeAndInvoke(this) {
            Log.d(LOG_TAG, "New connection state: $it")
            if (Net.isAllOk() == true) Log.d(LOG_TAG, "Connection established.")
            mWarningWrapper.updateWarning()
        }

        appBar.setNavigationOnClickListener {
            showAppMenu()
        }
        // Any tariff change re-evaluates whether the FAB is shown, except in safe mode.
        Tariff.visor.subscribeAndInvoke(this) {
            onTariffUpdate()
        }

        mWarningWrapper.init(findViewById<ImageButton>(R.id.btWarning))

        SystemState.signalAppNeedPermissions.subscribeAndInvoke(this) {
            Log.i(LOG_TAG, "appNeedsPermissions: $it - updateWarning")
            mWarningWrapper.updateWarning()
        }

        // Периодическая проверка каждые 10 секунд
        mPeriodicCheck.start(10_000L) {
            // Resetting here sets the window for the five-press debug gesture.
            mDebugLongClickCounter = 0
            runOnUiThread {
                // The device-conflict check (posting the tracking schedule) runs at most about
                // every 30 seconds, although the task ticks every 10.
                if (abs(Calendar.getInstance().timeInMillis - mLastTimeOfCheckDeviceConflict) > 30_000L) {
                    mLastTimeOfCheckDeviceConflict = Calendar.getInstance().timeInMillis
                    UserAccount.netTryPostTrackingSchedule()
                }
                // Comparing the weekday rather than the date also catches midnight: any change
                // refreshes the provider view once.
                val dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
                if (mLastCheckDayOfWeek != dayOfWeek) {
                    mLastCheckDayOfWeek = dayOfWeek
                    getRoutesFragment()?.updateProviderView(false)
                }
                mWarningWrapper.updateWarning()
            }
        }

        // Registers the photo helper's launchers before the intent is applied, so later photo
        // requests can use them.
        mAddNewPhotoVendorHelper.initResultLaunchers()

        // The launch intent is handled last, after every view and subscription it may touch has
        // been set up.
        applyIntent(intent)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Falls back to the default handling when the nav controller has nothing to pop.
        return mNavController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        applyIntent(intent)
    }

    // Opening is done by clicking the internal search button; the query is set in a post so it
    // applies after the expansion, and submit=true sends it on at once.
    override fun restoreSearchViewState(state: SearchState) {
        if(state.isSearchViewOpened)
            mSearchView?.findViewById<View>(R.id.search_button)?.performClick()
        mSearchView?.post{
            mSearchView?.setQuery(state.searchQuery, true)
        }
    }

    private fun onTariffUpdate() {
        if(! MainApplication.isSafeMode) {
            fabShowOrHide()
        }
    }

    internal fun makeNewPhotoVendor(vendorId: UUID) {
        mAddNewPhotoVendorHelper.start(vendorId)
    }

    // Routes shows the FAB only if the tariff uses tasks; vendors needs both useSensus and
    // canCreateVendors; safe mode or no destination hides it. runOnUiThread lets the tariff
    // subscription call it as well as the nav listener.
    private fun fabShowOrHide() {
        runOnUiThread {
            val willShow = when (currentFragment) {
                CurrentFragment.Route -> Tariff.current.useTasks
                CurrentFragment.Vendors -> {
                    Tariff.current.useSensus && Tariff.current.canCreateVendors
                }
                else -> false
            }
            val fab: FloatingActionButton = findViewById(R.id.fab)
            if (willShow) fab.show()
            else fab.hide()
        }
    }

    // tooltipText needs API 26 (O). The check runs in a post, so the hint is set only if the FAB
    // is visible at that moment; a hidden FAB keeps its earlier tooltip.
    internal fun setFabHint(hint: String) {
        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.post {
            if(fab.visibility == View.VISIBLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fab.tooltipText = hint
            }
        }
    }

    // Only the vendors screen gets a hint; other destinations clear it. This has no effect before
    // the menu has created mSearchView.
    private fun setSearchView(destinationId: Int) {
        val queryHint = when (destinationId) {
            R.id.vendorsFragment -> getString(R.string.search_vendors_hint)
            else -> ""
        }
        mSearchView?.findViewById<EditText>(R.id.search_src_text)?.hint = queryHint
    }

    // Only the vendors fragment receives queries; a null query, or any other fragment in front,
    // drops the text.
    private fun sendSearchQuery(query: String?) =
        query?.let { getVendorsFragment()?.sendSearchQuery(it) }

    // The extras are read first; then the when below picks exactly one action, in this order:
    // update check, registration when no account exists, a status toast for a launch from another
    // app, then the permission warning. Example: an update-notification tap on a device with uid 0
    // runs only the update check.
    private fun applyIntent(intent: Intent) {
        val packageName = intent.extras?.getString(Extra.PACKAGE)
        packageName?.let {
            Logs.d(LOG_TAG, "intent taken from the app: $it")
        }

        val appUpdate = intent.extras?.getBoolean(Extra.APP_UPDATE_NOTIFICATION_CLICK)
        if (appUpdate == true) {
            Logs.d(LOG_TAG, "intent taken for app update")
        }
        val isAppUpdate = appUpdate == true

        val appWarning = intent.extras?.getBoolean(Extra.APP_WARNING_NOTIFICATION_CLICK)
        if (appWarning == true) {
            Logs.d(LOG_TAG, "intent taken for app warning")
        }
        val isAppWarning = appWarning == true

        val appWarningMessageText = intent.extras?.getString(Extra.APP_WARNING_MESSAGE_TEXT)

        val pushMessage = intent.extras?.getString("push")
        pushMessage?.let {
            Logs.i(LOG_TAG, "Push from Firebase Console, message: $it")
        }
        // A push extra counts only when PushHandler recognises it as an update-app message.
        val isFCMMessageUpdateApp = (pushMessage != null) && PushHandler.isUpdateAppMessage(pushMessage)

        // Set from the PACKAGE extra alone, even when an earlier branch of the when below wins.
        mIsResumeOnNewIntent = (packageName != null)

        // The message notification is cancelled only when the flag and the text are both present;
        // the text is not used otherwise.
        if (isAppWarning && appWarningMessageText != null)
            MainApplication.cancelMessageNotification()

        when {
            (isAppUpdate || isFCMMessageUpdateApp) -> {
                // The flags value starts from 1 and is changed with setBits(2, ...) depending on
                // whether the request came from a push.
                AppUpdater.checkForUpdate(this, mDialogHelper, 1.setBits(2, isFCMMessageUpdateApp))
            }
            (Settings.Account.uid == 0L) -> {
                // With no account, the REST client is initialised before the registration screen
                // opens, with onStartApp = true and no transition animation.
                Net.initRestRenvabex()
                openUserRegistrationActivityForResult(true)
                clearTransitionEffect()
            }
            (packageName != null) -> { // когда из приложения
                // The first matching status wins, and each is shown as a single toast via
                // oneToast.
                when {
                    (MainApplication.isAppUpdateRequired() || MainApplication.isForcedUpdate()) ->
                        MainApplication.oneToast(getString(R.string.msg_install_app_update), true)
                    (Settings.Account.uid == 0L) ->
                        MainApplication.oneToast(getString(R.string.msg_registration_required), true)
                    MainApplication.isGPSnotWork() ->
                        MainApplication.oneToast(TrackingService.gpsState().message, true)
                    MainApplication.isAppOk() ->
                        MainApplication.oneToast(getString(R.string.toast_app_is_ok), true)
                }
            }
            // Reached only when no earlier branch applied.
            PermissionsHelper.isNeedPermissions(this) -> {
                mWarningWrapper.updateWarning()
            }
        }
    }

    override fun onResume() {
        Logs.i(LOG_TAG, """onResume(), appId: ${Net.appId}""")
        super.onResume()

        // An app-launch intent updates the warning at once; other resumes delay it by 6000 ms.
        // Every resume then cancels all of this app's notifications.
        if(mIsResumeOnNewIntent) {
            mIsResumeOnNewIntent = false
            mWarningWrapper.updateWarning()
        } else {
            mWarningWrapper.updateWarning(6000L)
        }

        (this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    private fun showAppMenu() {
        // The tag check stops a second menu from opening while one is already attached.
        if (supportFragmentManager.findFragmentByTag("MainAppMenu") !is MainMenu) {
            MainMenu(currentFragment).show(supportFragmentManager, "MainAppMenu")
        }
    }

    // The menu reports only an item id; each id opens a screen, another app or a navigation target
    // here, and an unknown id gives an error toast.
    override fun onMainMenuItemSelected(id: Int) {
        val errMsg = "Can't start intent for package '$PACKAGE_NAME_APP_MT2'!"

        when (id) {
            // The logo is shown only when no dialog from mDialogHelper is showing, and the new
            // dialog is stored so the next tap can check it.
            R.id.nav_avatar -> if (mDialogHelper.dialog?.isShowing != true) {
                Provider.showLogo(this) { dialog ->
                    mDialogHelper.dialog = dialog
                }
            }
            // Started through a launcher whose result callback is empty.
            R.id.nav_account -> mResultOnUserProfileActivity.launch(
                Intent(this, UserAccountActivity::class.java)
            )
            R.id.nav_notifications -> startActivity(Intent(this, PushMessagesActivity::class.java))
            R.id.nav_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            // A missing launch intent, or a failed tryToStart, gives a not-found toast; a
            // NameNotFoundException gives an error toast.
            R.id.nav_mt2 -> {
                try {
                    val intent = packageManager.getLaunchIntentForPackage(PACKAGE_NAME_APP_MT2)
                    Logs.i(LOG_TAG, "Starting intent: '$PACKAGE_NAME_APP_MT2'...")
                    if (intent == null || ! intent.tryToStart(this)) {
                        Logs.e(LOG_TAG, "Not found package '$PACKAGE_NAME_APP_MT2'!")
                        toast(getString(R.string.toast_not_found_app_mt))
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    toastErr(LOG_TAG, e.message ?: errMsg)
                }
            }
            R.id.nav_mt3 -> {
                try {
                    val intent = packageManager.getLaunchIntentForPackage(PACKAGE_NAME_APP_MT3)
                    Logs.i(LOG_TAG, "Starting intent: '$PACKAGE_NAME_APP_MT3'...")
                    if (intent == null || ! intent.tryToStart(this)) {
                        Logs.e(LOG_TAG, "Not found package '$PACKAGE_NAME_APP_MT3'!")
                        toast(getString(R.string.toast_not_found_app_mt))
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    toastErr(LOG_TAG, e.message ?: errMsg)
                }
            }
            R.id.nav_web_tochki_sv -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/")))

            // Navigates only when the current destination defines this action, which is the route
            // back from the vendors screen; elsewhere the tap does nothing.
            R.id.nav_routes -> if(mNavController.currentDestination?.getAction(R.id.action_vendorsFragment_to_routesFragment2) != null) {
                mNavController.navigate(R.id.action_vendorsFragment_to_routesFragment2)
            }
            // Skips navigation when vendors is already shown, so it is not pushed twice.
            R.id.nav_vendors -> if(mNavController.currentDestination?.id != R.id.vendorsFragment) {
                mNavController.navigate(R.id.vendorsFragment)
            }
            R.id.nav_help -> startActivity(Intent(this, HelpActivity::class.java))

            else -> toastErr(LOG_TAG,
                """Selected unknown id=$id!""")
        }
    }

    // PushMessage.haveNewMessages is read on the UI thread, and the ViewModel value feeds the
    // badge observer set up in onCreate.
    fun updateHavePushNotificationsViews() = runOnUiThread {
        mMainViewModel.setHavePushNotifications(PushMessage.haveNewMessages())
    }

    override fun onMainMenuDetached() {
    }

    // Gives null when the nav host is not added or is detached, when it has no children, or when
    // the first child is not T; reified T is what allows the is-check.
    private inline fun <reified T> getForegroundFragment(): T? =
        if (! navHostFragment.isAdded || navHostFragment.isDetached
        ) null
        else navHostFragment.childFragmentManager.fragments?.let {
            if (it.isNotEmpty() && it[0] is T) it[0] as T
            else null
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflating the menu creates mSearchView, which the search state getters and setSearchView
        // rely on.
        menuInflater.inflate(R.menu.toolbar_search_menu, menu)
        (menu.findItem(R.id.search))?.let { item ->
            mSearchView = (item.actionView as SearchView)
            mSearchView?.apply {
                // Returning true tells the SearchView the close event was handled, so its default
                // close handling does not run.
                setOnCloseListener { true }
                findViewById<View>(R.id.search_plate)?.setBackgroundColor(ContextCompat.getColor(this@MainActivity, android.R.color.transparent))
                val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
                setSearchableInfo(searchManager.getSearchableInfo(componentName))
            }
            // Text changes are debounced by 300 ms, so only a pause in typing sends a query;
            // collection is tied to lifecycleScope.
            mSearchView?.textChanges()?.debounce(300)?.onEach{ msg ->
                sendSearchQuery(msg.toString())
            }?.launchIn(lifecycleScope)
        }
        return super.onCreateOptionsMenu(menu)
    }

    //
    // Методы утилиты смены активити
    //
    private val mResultOnUserProfileActivity = launcherForResult { }

    // All three launchers are registered when the helper is constructed, which happens as the
    // activity is built.
    internal inner class ResultsHelper {
        /**
         * Vendors and task results go to the routes fragment only if it is in front when the
         * result arrives; otherwise they are dropped.
         */
        private val mResultOnVendorsActivity = launcherForResult { result -> getRoutesFragment()?.onVendorsActivityResult(result) }
        private val mResultOnTaskActivity = launcherForResult { result -> getRoutesFragment()?.onTaskActivityResult(result) }
        /**
         * ACCOUNT_SAVED with a non-zero uid finishes setup: Crashlytics keys, connection and DB,
         * main avatar, FCM token and the power-save hint. CLOSE_APP ends the task; any other code
         * is ignored.
         */
        private val mResultOnUserRegistrationActivity = launcherForResult { result ->
            when (result.resultCode) {
                RESULT_ACCOUNT_SAVED -> {
                    UserAccount.dbGetCurrent()?.let { account ->
                        if (account.uid != 0L) {
                            MainApplication.Crashlytics.setKeys()
                            MainApplication.contextNullable?.initConnectionAndDB()

                            Avatar.netGetMainAvatar(account.uid) { }
                            PushHandler.netUpdateFCMTokenOnServer()
                            tryToShowPowerSaveInstruction()
                        }
                    }
                }
                RESULT_CLOSE_APP -> finishAndRemoveTask()
            }
        }
        fun openVendorsActivity(timeForNewTask: TimeX) {
            val intent = VendorsActivity.newIntent(
                this@MainActivity,
                timeForNewTask.time
            )
            mResultOnVendorsActivity.launch(intent)
        }
        /**
         * TaskActivity.newIntent may return null, and then nothing is launched.
         */
        fun openTaskActivity(
            taskId: UUID,
            plannedDateOrDateOfGroup: TimeX,
            vendorIdForGroupOrNewTask: UUID?,
            timeForNewTask: TimeX?,
            isVendorClickable: Boolean,
            asCopy: Boolean, // used when create new task of copy execute one
            isForGroup: Boolean,
            routeIdForGroup: UUID?

        ) {
            TaskActivity.newIntent(
                context = this@MainActivity,
                taskId = taskId,
                plannedDateOrDateOfGroup = plannedDateOrDateOfGroup,
                vendorIdForGroupOrNewTask = vendorIdForGroupOrNewTask,
                routeIdForGroup = routeIdForGroup,
                timeForNewTask = timeForNewTask,
                isVendorClickable = isVendorClickable,
                asCopy = asCopy,
                isForGroup = isForGroup
            )?.let {
                mResultOnTaskActivity.launch(it)
            }
        }
        fun openUserRegistrationActivity(onStartApp: Boolean) {
            mResultOnUserRegistrationActivity.launch(
                UserRegistrationActivity.newIntent(
                    this@MainActivity, onStartApp
                )
            )
        }
    }
    // Same first-child rule as getForegroundFragment: the routes fragment is returned only while
    // it is the nav host's first child.
    fun getRoutesFragment(): RoutesFragment? {
        return if (! navHostFragment.isAdded || navHostFragment.isDetached
        ) null
        else navHostFragment.childFragmentManager.fragments?.let {
            if (it.isNotEmpty() && it[0] is RoutesFragment) it[0] as RoutesFragment
            else null
        }
    }

    // Returns the vendors fragment under the same first-child rule, or null.
    private fun getVendorsFragment(): VendorsFragment? {
        return if (! navHostFragment.isAdded || navHostFragment.isDetached
        ) null
        else navHostFragment.childFragmentManager.fragments?.let {
            if (it.isNotEmpty() && it[0] is VendorsFragment) it[0] as VendorsFragment
            else null
        }
    }

    override fun finish() {
        super.finish()
        // Applies the pop animations of the navigation destination when the activity finishes.
        ActivityNavigator.applyPopAnimationsToPendingTransition(this)
    }

    // Entry point for callers outside ResultsHelper; the registration result is still handled by
    // its launcher.
    fun openUserRegistrationActivityForResult(onStartApp: Boolean) {
        mResultsHelper.openUserRegistrationActivity(onStartApp = onStartApp)
    }



    private fun updateProviderAndScheduleViews() {
        Logs.i(LOG_TAG, "onAlarmOrOnUpdateProfile")
        // Skipped in safe mode; otherwise both the provider and visit-plan views of the routes
        // fragment are refreshed on the UI thread.
        if(! MainApplication.isSafeMode) runOnUiThread {
            getRoutesFragment()?.let {
                it.updateProviderView(false)
                it.updateVisitPlanView()
            }
        }
    }

    private fun tryToShowPowerSaveInstruction() {
        // Runs 500 ms later and only when a power-save instruction URL is known; the dialog names
        // the device manufacturer and the app, and Yes opens the URL.
        runDelayed(500) {
            val url = MainApplication.urlOfPowerSaveInstruction()
            if(url != null) {
                mDialogHelper.dialog = Dialog
                    .onYesNo(
                        getString(R.string.msg_title_power_saving_settings),
                        getString(R.string.msg_power_saving_settings, Build.MANUFACTURER, getString(R.string.app_name)),
                        this,
                        handler = {
                            startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)
                            ))
                        }
                    )
            }
        }
    }


}
