/*
 * Shows one vendor in two swipeable tabs, an info card and a task list, and lets the user either
 * view it or edit it through an activity-scoped VendorViewModel. The companion's open() packs the
 * launch extras; onCreate reads them, picks edit or watch mode from the vendor id, asks the view
 * model to load the vendor, then wires the pager, tabs, FAB, back handling and an observer on the
 * view model's signal. The FAB's visibility and icon depend on the selected tab, edit mode, the
 * tariff flags and the disable-adding flag, and both page changes and signal emissions lead into
 * the same show/hide helpers. Results from the map and task activities are handed to the matching
 * fragment, which is found by selecting its tab and scanning the fragment manager. The page
 * callback registered in onCreate is removed in onDestroy.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.get
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.permissions.AppPermissionManager
import com.renvabex.tochki.entities.tasks.taskActivity.TaskActivity
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.getTimeX
import com.renvabex.tochki.util.getUUID
import com.renvabex.tochki.util.getUUIDNullable
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.isNullOrEmpty
import com.renvabex.tochki.util.launcherForResult
import com.renvabex.tochki.util.putExtras
import com.renvabex.tochki.util.setTintExt
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.setTooltipTextCompat
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.vectorToBitmap
import com.renvabex.tochki.util.log.Logs
import java.util.UUID

class VendorActivity : FragmentActivity() {

    companion object {

        /**
         * Intent extra keys shared by open() and onCreate; renaming one side alone would make
         * onCreate read defaults.
         */
        object Extra {
            const val VENDOR_ID = "VendorId"
            const val DISABLE_ADDING_TASKS = "disable_adding_tasks"
            const val POSITION_TASK_ON_ID = "PositionTaskOnId"
            const val POSITION_TASK_ON_PLANNED_DATE = "PositionTaskOnPlannedDate"
        }

        /**
         * Starts this activity. taskId and plannedDate may be null and are passed as null values,
         * which onCreate reads back through getUUIDNullable and getTimeX.
         */
        fun open(
            context: Context,
            vendorId: UUID,
            disableAddingTasks: Boolean,
            taskId: UUID?,
            plannedDate: TimeX?
        ) {
            context.startActivity(
                with (Extra) {
                    Intent(context, VendorActivity::class.java).putExtras(
                        VENDOR_ID to vendorId.toByteArray(),
                        DISABLE_ADDING_TASKS to disableAddingTasks,
                        POSITION_TASK_ON_ID to taskId?.toByteArray(),
                        POSITION_TASK_ON_PLANNED_DATE to plannedDate?.time
                    )
                }
            )
        }

        //------------------------------------------------

        const val LOG_TAG = "VendorActivity"
    }

    //----------------------------------------------------

    private lateinit var mFab: FloatingActionButton
    /**
     * Assigned in onCreate and used again in onDestroy, so onCreate must reach that assignment
     * before the activity is destroyed.
     */
    private lateinit var mViewPager: ViewPager2
    /**
     * Created during construction with this activity as host; it serves exactly two pages.
     */
    private val mFragmentsCollectionAdapter = FragmentsCollectionAdapter(this)

    /**
     * Task to position on in the list, or null when the extra was absent or isNullOrEmpty reported
     * the id as empty; exposed through selectTaskData.
     */
    private var mSelectTaskId: UUID? = null
    /**
     * Stays TimeX.empty until onCreate reads the planned-date extra.
     */
    private var mPlannedDate: TimeX = TimeX.empty

    /**
     * Only gates the FAB on the tasks tab; false unless the launching intent sets it.
     */
    private var mDisableAddingTasks: Boolean = false

    /**
     * Lazy, but onCreate touches it right after setContentView, so it is created during onCreate
     * rather than on first later use.
     */
    internal val mAppPermissionManager by lazy { AppPermissionManager.from(this) }
    internal val mDialogHelper = DialogHelper(this)

    private lateinit var mViewModel: VendorViewModel
    /**
     * Reading this before onCreate assigns mViewModel throws UninitializedPropertyAccessException;
     * the same holds for firebaseAnalytics().
     */
    internal val viewModel: VendorViewModel get() = mViewModel

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    internal fun firebaseAnalytics(): FirebaseAnalytics = mFirebaseAnalytics

    override fun onCreate( savedInstanceState: Bundle? ) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including recreation, so SELECT_ITEM with the fixed item id "id"
        // is logged each time.
        mFirebaseAnalytics = Firebase.analytics

        mFirebaseAnalytics.let { analytics ->
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                param(FirebaseAnalytics.Param.ITEM_ID, "id")
            }
        }

        setContentView(R.layout.activity_vendor)
        mAppPermissionManager // init
        mFab = findViewById(R.id.fab)

        // Activity-scoped, so the same instance survives recreation; the context handler is set
        // again each time so it returns the current activity.
        mViewModel = ViewModelProvider(this).get()
        mViewModel.setHandlerGetContext { this }

        val vendorId: UUID = intent.getUUID(Extra.VENDOR_ID)
        val taskId: UUID?
        with (Extra) {
            mDisableAddingTasks = intent.getBooleanExtra(DISABLE_ADDING_TASKS, mDisableAddingTasks)
            taskId = intent.getUUIDNullable(POSITION_TASK_ON_ID)
            // taskId keeps the raw extra for the tab switch at the end of onCreate, while
            // mSelectTaskId drops empty ids. An id that isNullOrEmpty treats as empty still opens
            // the tasks tab, but no task is selected.
            mSelectTaskId = taskId.let { id: UUID? ->
                if (id.isNullOrEmpty) null else id
            }
            mPlannedDate = intent.getTimeX(POSITION_TASK_ON_PLANNED_DATE)
        }

        // Mode is set before the vendor request so that the first signal already sees the right
        // mode.
        if (vendorId.isEmpty()) {
            // создание новой вендора - переключаемся в режим редактирования для ввода данных
            viewModel.switchToEditMode()
        } else {
            // показ существующего вендора
            viewModel.switchToWatchMode()
        }

        // Called for an empty id as well; the view model decides what loading means then.
        viewModel.requestVendorAndUpdateFromServer(vendorId)

        mViewPager = findViewById(R.id.tab_viewpager)
        mViewPager.adapter = mFragmentsCollectionAdapter
        mViewPager.registerOnPageChangeCallback(onPageChangedListener) // destroy in onDestroy()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleAndOnBackHandler("", null)

        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        // Titles positions 0 and 1; the fallback text is unreachable while getItemCount returns 2.
        TabLayoutMediator(tabLayout, mViewPager) { tab, position ->
            // Styling each tab here
            tab.text = when (position) {
                0 -> getString(R.string.tab_vendor_info)
                1 -> getString(R.string.tab_vendor_tasks)
                else -> "Object ${position}"
            }
        }.attach()

        // With the connection blocked only a toast is shown. Otherwise tab 0 enters edit mode and
        // tab 1 opens a new task, but only in watch mode.
        mFab.setOnClickListener {
            if (Net.isConnectionBlocked()) {
                MainApplication.oneToast(getString(R.string.toast_connection_blocked))
            } else {
                when (tabLayout.selectedTabPosition) {
                    0 // vendor fragment
                    -> viewModel.switchToEditMode()

                    1 // tasks list fragment
                    -> if (!viewModel.isEditMode()) {
                        // показ нового задания, ТОЛЬКО если в режиме просмотра
                        showNewTaskDialog()
                    }
                }
            }
        }

        // Every emission recomputes the title and FAB. The empty-id branch comes first, so a new
        // vendor hides the FAB and gets the "new" title even while in edit mode.
        viewModel.signal.observe(this) {
            // обновить заголовок toolbar и FAB
            val isEditMode = viewModel.isEditMode()
            val vendor = viewModel.vendor

            when {
                vendor.id.isEmpty() -> {
                    // это новый вендор
                    toolbar.title = getString(R.string.vendor_title_new)
                    hideFab()
                }

                isEditMode // редактируем текущего вендора
                -> {
                    hideFab()
                    toolbar.title = getString(R.string.vendor_title_edit)
                }

                else -> {
                    // смотрим существующего вендора
                    toolbar.title = vendor.name
                    // The FAB rule follows the tab currently selected, not the one the signal came
                    // from.
                    if (tabLayout.selectedTabPosition == 1) fabShowOrHideForTasks() else fabShowOrHideForVendor()
                }
            }
        }

        // In edit mode on an existing vendor, back cancels the edit and stays; a new vendor or
        // watch mode closes the activity. Example: back while creating a vendor finishes at once.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (viewModel.isEditMode() && viewModel.vendor.id.isNotEmpty) {
                    viewModel.switchToWatchMode(cancelEdit = true)
                } else {
                    finish()
                }
            }
        })

        // Posted so the page switch runs after onCreate returns; false jumps without the slide
        // animation.
        if (taskId != null && !viewModel.isEditMode()) {
            // перейти на вкладку заданий
            mViewPager.post {
                mViewPager.setCurrentItem(1, false) // tasks list
            }
        }
    }

    /**
     * Pair of the task to select (null when none) and its planned date, as read from the launch
     * extras.
     */
    val selectTaskData: Pair<UUID?, TimeX> get() =
        mSelectTaskId to mPlannedDate

    /**
     * Hidden for a new vendor, in edit mode, or when the tariff lacks useSensus.
     */
    private fun fabShowOrHideForVendor() {
        val isEditMode = viewModel.isEditMode()
        val vendor = viewModel.vendor

        if (vendor.id.isEmpty() || isEditMode || !Tariff.current.useSensus) {
            // this is a new vendor or edit mode
            hideFab()
        } else {
            // show FAB button inside Vendor card
            mFab.setTooltipTextCompat(getString(R.string.hint_vendor_card_fab))
            showFab()
        }
    }

    /**
     * Hidden when adding is disabled, in edit mode, or when the tariff lacks useTasks.
     */
    private fun fabShowOrHideForTasks() {
        if (mDisableAddingTasks || viewModel.isEditMode() || !Tariff.current.useTasks) {
            // adding tasks is disabled, edit mode or tariff without tasks
            hideFab()
        } else {
            // show new task button in task list
            mFab.setTooltipTextCompat(getString(R.string.hint_vendor_tasks_fab))
            showFab()
        }
    }

    /**
     * Visibility is decided first, then the icon is replaced even if the FAB ends up hidden.
     */
    private fun handleFabBehavior( position: Int ) {
        // Manage 'fab' look and behaviour
        when (position) {
            0 -> {
                // vendor card
                fabShowOrHideForVendor()
            }

            1 -> {
                // tasks list on this vendor
                fabShowOrHideForTasks()
            }
        }

        // Example: moving to tab 0 fades ic_add into ic_edit; any other page fades ic_edit into
        // ic_add.
        val resIds = when (position) {
            0 -> arrayOf(R.drawable.ic_add, R.drawable.ic_edit) // add icon => edit
            else -> arrayOf(R.drawable.ic_edit, R.drawable.ic_add) // edit icon => add
        }

        TransitionDrawable(
            resIds.map {
                it.vectorToBitmap(this)
            }.toTypedArray()
        )
        .apply {
            // startTransition(200) cross-fades from the first layer to the second over 200 ms.
            isCrossFadeEnabled = true
            mFab.setImageDrawable(this)
            startTransition(200)
        }
    }

    /**
     * Side effect: selects the tasks tab, which moves the pager through the mediator. Returns the
     * first VendorTasksFragment in the manager's list, or null if none has been created.
     */
    private fun getVendorTasksFragment(): VendorTasksFragment? {
        // выбираем вкладку со списком заданий
        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        tabLayout.selectTab(tabLayout.getTabAt(1))

        // ищем фрагмент, который относится к списку
        supportFragmentManager.fragments.forEach {
            if (it is VendorTasksFragment) {
                return it
            }
        }
        return null
    }

    /**
     * Same lookup for the info card: selects tab 0 and returns the first VendorInfoFragment, or
     * null.
     */
    private fun getVendorInfoFragment(): VendorInfoFragment? {
        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        tabLayout.selectTab(tabLayout.getTabAt(0))

        // ищем фрагмент, который относится к карточке вендора
        supportFragmentManager.fragments.forEach {
            if (it is VendorInfoFragment) {
                return it
            }
        }
        return null
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; each selected page re-runs the FAB
     * logic.
     */
    private val onPageChangedListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected( position: Int ) {
            handleFabBehavior(position)
            super.onPageSelected(position)
        }
    }

    /**
     * The second lookup only serves the error log; when the fragment is missing, openTask is
     * skipped and the failure is logged.
     */
    private fun showNewTaskDialog() {
        // open default task activity
        getVendorTasksFragment()
            ?.openTask(
                id = UUID(0L, 0L),
                plannedDate = TimeX.empty,
                vendorIdForNewTask = viewModel.vendor.id,
            )
        if (getVendorTasksFragment() == null) {
            Logs.e(LOG_TAG, "showNewTaskDialog: can't find VendorTasksFragment!")
        }
    }

    /**
     * Auto-hide is turned off and the anchor cleared before hiding; reassigning layoutParams makes
     * the changed behavior and anchor take effect.
     */
    private fun hideFab() {
        (mFab.layoutParams as CoordinatorLayout.LayoutParams).run {
            (this.behavior as FloatingActionButton.Behavior?)
                ?.isAutoHideEnabled = false
            anchorId = View.NO_ID
            mFab.layoutParams = this

            mFab.hide()
        }
    }

    /**
     * Reverses hideFab: auto-hide on, no anchor, shown and forced VISIBLE.
     */
    private fun showFab() {
        (mFab.layoutParams as CoordinatorLayout.LayoutParams).run {
            (this.behavior as FloatingActionButton.Behavior?)
                ?.isAutoHideEnabled = true
            anchorId = View.NO_ID
            mFab.layoutParams = this
            mFab.show()
            mFab.visibility = View.VISIBLE

            // Posted because handleFabBehavior calls this before setImageDrawable, so the tint
            // reaches the new TransitionDrawable rather than the old drawable.
            mFab.post { mFab.drawable.setTintExt(Color.WHITE) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mViewPager.unregisterOnPageChangeCallback(onPageChangedListener)
    }

    //------------------------------------------------
    internal val mResultOnSelectOnMapActivity =
        launcherForResult { result ->
            getVendorInfoFragment()?.onSelectOnMapActivityResult(result)
        }

    /**
     * Task activity results go to the tasks fragment, whose lookup also selects the tasks tab; the
     * result is dropped if no such fragment exists.
     */
    private val mResultOnTaskActivity =
        launcherForResult { result ->
            getVendorTasksFragment()?.onTaskActivityResult(result)
        }

    /**
     * Builds the task intent and launches it only when newIntent returns non-null; the result
     * comes back through mResultOnTaskActivity.
     */
    fun openTaskActivity(
        taskId: UUID,
        plannedDate: TimeX,
        vendorIdForNewTask: UUID?,
        dateOfNewTask: TimeX?,
        isVendorClickable: Boolean,
        asCopy: Boolean,
    ) {
        val taskActivityIntent = TaskActivity.newIntent(
            this@VendorActivity,
            taskId,
            plannedDate,
            vendorIdForNewTask,
            null,
            dateOfNewTask,
            isVendorClickable,
            asCopy,
            false
        )

        taskActivityIntent
            ?.let {
                mResultOnTaskActivity.launch(it)
            }
    }

    //------------------------------------------------

    inner class FragmentsCollectionAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

        /**
         * Positions match the tab titles and the tab indexes used by the fragment lookups; any
         * other position throws.
         */
        override fun createFragment( position: Int ): Fragment =
            when (position) {
                0 -> VendorInfoFragment()
                1 -> VendorTasksFragment()
                else -> throw IndexOutOfBoundsException("position: $position")
            }

        /**
         * Changing this count requires matching changes to createFragment, the tab titles and the
         * hard-coded tab indexes.
         */
        override fun getItemCount() = 2
    }
}
