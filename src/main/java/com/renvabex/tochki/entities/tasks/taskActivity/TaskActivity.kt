/*
 * Shows and edits one task, or a group of tasks for one vendor and day, together with the vendor
 * header, the task's result (empty, cancelled or done), its event type, comments, photos and the
 * distance between vendor and event coordinates. onCreate reads the extras built by newIntent,
 * wires the views and asks TaskViewModel to load the task. The view model then emits bit-flag
 * signals, and onUpdateTaskInViewModel routes each flag to its update method. User edits write
 * into the view model and raise new signals. onSave or onSaveGroup copy the values into Task and
 * Event rows, return a RESULT_CODE_OK intent and finish. A static set of show ids, filled in
 * onCreate and emptied on the close paths, lets newIntent refuse a second window for an existing
 * task or group.
 */
package com.renvabex.tochki.entities.tasks.taskActivity

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.permissions.AppPermissionManager
import com.renvabex.tochki.databinding.ActivityTaskBinding
import com.renvabex.tochki.entities.routes.todoList.TodoList
import com.renvabex.tochki.entities.tasks.Task
import com.renvabex.tochki.entities.tasks.TaskOfGroup
import com.renvabex.tochki.entities.tasks.events.Event
import com.renvabex.tochki.entities.tasks.events.eventTypes.EventType
import com.renvabex.tochki.entities.tasks.events.eventTypes.SelectEventTypeDialog
import com.renvabex.tochki.entities.tasks.events.photos.EventPhoto
import com.renvabex.tochki.entities.tasks.events.photos.EventPhotoViewActivity
import com.renvabex.tochki.entities.tasks.events.photos.EventPhotosAdapter
import com.renvabex.tochki.entities.tasks.events.photos.NetEventPhotoLoader
import com.renvabex.tochki.entities.tasks.taskResultType.TaskResultType
import com.renvabex.tochki.entities.tasks.taskType.SelectTaskTypeDialog
import com.renvabex.tochki.entities.tasks.taskType.TaskType
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.dialogs.MapDialog
import com.renvabex.tochki.entities.vendors.list.VendorsActivity
import com.renvabex.tochki.entities.vendors.photos.NetVendorPhotoLoader
import com.renvabex.tochki.entities.vendors.photos.PhotoViewActivity
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.entities.zCommon.AddNewPhotoHelper
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.net.RestControl
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.PeriodicTask
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.hhMMtoSecSafe
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.CustomDropDown
import com.renvabex.tochki.util.ui.Dialog
import com.renvabex.tochki.util.ui.FooterWithButton
import com.renvabex.tochki.util.ui.ThreeStateSwitch
import com.renvabex.tochki.workSchedule.WorkSchedule
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.isNullOrEmpty
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.launcherForResult
import com.renvabex.tochki.util.setPortraitOrientation
import com.renvabex.tochki.util.getUUIDNullable
import com.renvabex.tochki.util.getTimeX
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.putExtras
import com.renvabex.tochki.util.setTintExt
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.setEndDrawable
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.star
import com.renvabex.tochki.util.setTooltipTextCompat
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.rootView
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.setStartDrawableAndTint
import com.renvabex.tochki.util.setReadOnly
import com.renvabex.tochki.util.shakeAndScroll
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.bulletedText
import com.renvabex.tochki.util.distanceMetersToString
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.geo.isValid
import com.renvabex.tochki.util.geo.isNullOrEmpty
import com.renvabex.tochki.util.geo.distanceAndCheckRadius
import java.util.LinkedHashSet
import java.util.UUID

/**
 * NAME_SHADOWING is suppressed because methods such as openTaskFromGroup rebind a parameter under
 * the same name after converting it; for example, the Long plannedDateTime becomes a TimeX.
 */
@Suppress("NAME_SHADOWING")
class TaskActivity : FragmentActivity() {

    /**
     * Both are assigned in onCreate before any listener, observer or visor subscription is
     * registered, so every callback below can use them.
     */
    internal lateinit var mBinding: ActivityTaskBinding
    internal lateinit var mViewModel: TaskViewModel

    private lateinit var mAddNewPhotoHelper: AddNewPhotoHelper
    /**
     * Created during construction for the vendor's own default photo, separate from
     * mAddNewPhotoHelper, which adds event photos. Its launchers are registered in onCreate
     * through initResultLaunchers, and a picked file arrives in onGetPhotoVendor.
     */
    private val mAddNewPhotoVendorHelper = AddNewPhotoHelper(null, this)
        .apply {
            setOnGetPhoto(this@TaskActivity::onGetPhotoVendor)
            // The permission manager is passed as a lambda because property initializers run in
            // declaration order, and mAppPermissionManager is declared further down. Reading it
            // directly here would see it before it is set; the lambda defers the read until the
            // helper asks for it.
            setRequestPermissionManager { mAppPermissionManager }
        }

    /**
     * True for a new or copied single task and never for a group. onSave also sets it when a draft
     * is stored as a planned task, and its value goes back to the caller as IS_TASK_NEW.
     */
    private var mIsNewTask = false
    private var mIsForGroup = false
    /**
     * When false, the open-vendor arrow is hidden, and tapping the vendor only shows the "vendors
     * window is already open" toast.
     */
    private var mIsVendorClickable = false
    private var mAsCopy = false
    /**
     * Milliseconds from DATE_TIME_OF_NEW_TASK. A value of 0 means none, and initForm then starts
     * from the current time.
     */
    private var mDateOfNewTask: Long = 0
    /**
     * The id given to a task that is saved as new. It is kept so that a second onSave reuses it
     * instead of generating another, for example after showAddPhotoDialog has already saved with
     * closeDialog = false.
     */
    private var mNewId: UUID? = null
    /**
     * Set by comment edits and result changes. While it is true, tapping a group task asks for
     * confirmation first; a returned child result clears it.
     */
    private var mIsModified = false

    /**
     * Opens one task of the group in a child window as a single, non-copy task with a clickable
     * vendor. newIntent returns null when that task's window is already open, and then nothing is
     * launched.
     */
    private fun openTaskFromGroup(taskId: UUID, plannedDateTime: Long) {
        val plannedDateTime = plannedDateTime.asTimeX
        newIntent(
            context = this,
            taskId = taskId,
            plannedDateOrDateOfGroup = plannedDateTime,
            vendorIdForGroupOrNewTask = null,
            timeForNewTask = null,
            routeIdForGroup = null,
            isVendorClickable = true,
            asCopy = false,
            isForGroup = false
        )?.let { intent ->
            mResultOnTaskActivity.launch(intent)
        }
    }

    /**
     * The launcher for child task windows opened from the group list. It is created as a property
     * initializer, that is, while the activity is being constructed and before onCreate.
     */
    private val mResultOnTaskActivity = launcherForResult(
        TaskResultCallback(this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        setPortraitOrientation()
        super.onCreate(savedInstanceState)

        // System back closes the window and removes its show id from the opened set, just as the
        // action bar back arrow does below.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                removeTaskFromOpenedList("onBackPressedDispatcher")
            }
        })

        // Starts a net load of event types at the very beginning. Nothing here waits for its
        // result.
        EventType.NetLoader.netGet()

        mViewModel = ViewModelProvider(this)[TaskViewModel::class.java]

        // Missing extras fall back to empty values. An empty taskId marks a new task; an empty
        // date or vendor id is handed to the view model unchanged.
        val taskId = intent.extras?.getUUIDNullable(Extra.TASK_ID) ?: UUIDx.empty
        val plannedDateOrDateOfGroup =
            intent.extras?.getTimeX(Extra.PLANNED_DATE_OR_DATE_OF_GROUP) ?: TimeX.empty
        val vendorIdForNewTask =
            intent.extras?.getUUIDNullable(Extra.VENDOR_ID_OF_GROUP_OR_NEW_TASK) ?: UUIDx.empty
        mIsForGroup =
            intent.extras?.getBoolean(Extra.IS_FOR_GROUP, false) ?: false
        val routeIdForGroup =
            intent.extras?.getUUIDNullable(Extra.ROUTE_ID_FOR_GROUP) ?: UUIDx.empty
        mAsCopy =
            intent.extras?.getBoolean(Extra.AS_COPY, false) ?: false
        // Example: an empty taskId outside a group gives a new task. An existing taskId with
        // AS_COPY true also gives a new task, the copy. Any group window is never new, even with
        // an empty taskId.
        mIsNewTask = !mIsForGroup && (taskId.isEmpty() || mAsCopy)
        // Only existing tasks and groups record their show id. New tasks and copies are not
        // tracked, which matches newIntent never refusing those.
        if (!mIsNewTask) {
            intent.extras?.getString(Extra.SHOW_ID)?.let {
                openedTaskAdd(it)
            }
        }
        mIsVendorClickable = intent.extras?.getBoolean(Extra.IS_VENDOR_CLICKABLE, false) ?: false
        mDateOfNewTask = intent.extras?.getLong(Extra.DATE_TIME_OF_NEW_TASK, 0L) ?: 0L
        //------------------------------------------------------
        mBinding = ActivityTaskBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        mFooter.init(mBinding.inFooter)
        FooterSizeChangeSetup(mBinding, this).invoke()
        // The task type cache is filled from the database here, and again whenever
        // TaskType.NetLoader reports an update (see the subscription at the end of onCreate).
        mTaskTypesCache.dbReload(
            context = this,
            tag = "TaskActivity.onCreate"
        )
        // The title depends on the group flag. The handler runs for the action bar back arrow and
        // removes the show id before finishing.
        mBinding.actionbar.setTitleAndOnBackHandler(
            title = getString(
                if (mIsForGroup) R.string.tasks_group else R.string.task
            )
        ) {
            removeTaskFromOpenedList("OnBackPressed")
            finish()
        }
        // The menu exists only for a single task. onUpdateTaskInViewModel later hides its items
        // depending on the tariff, the read-only state and the task id.
        if (!mIsForGroup) mBinding.actionbar.run {
            inflateMenu(R.menu.task_menu)
            setOnMenuItemClickListener { item: MenuItem ->
                return@setOnMenuItemClickListener when (item.itemId) {
                    R.id.action_copy_task -> {
                        // Copy is offered only for a saved task. This activity creates no copy
                        // itself: it returns the task id, its date, AS_COPY true and IS_TASK_NEW
                        // false to its caller, then closes.
                        if (mViewModel.task.id.isNotEmpty) {
                            val intent = Intent()
                            intent.putExtras(
                                Extra.TASK_ID to mViewModel.id.toByteArray(),
                                Extra.PLANNED_DATE_OR_DATE_OF_GROUP to plannedDateOrDateOfGroup.time,
                                Extra.IS_TASK_NEW to false,
                                Extra.AS_COPY to true,
                                Extra.IS_FOR_GROUP to false
                            )
                            setResult(RESULT_CODE_OK, intent)
                            removeTaskFromOpenedList("onCopy")
                            finish()
                        }
                        true
                    }

                    R.id.action_replace_vendor -> {
                        // Replacing the vendor is allowed only while the task part is editable.
                        // The chosen vendor comes back through mResultOnVendorsActivity.
                        if (!isTaskPartReadOnly()) {
                            val intent = VendorsActivity.newIntent(this@TaskActivity, 0, mViewModel.vendorId)
                            mResultOnVendorsActivity.launch(intent)
                        }
                        true
                    }

                    else -> false
                }
            }
        }

        // A clickable vendor gets a tinted open arrow; otherwise the arrow is removed from layout
        // with GONE.
        if (mIsVendorClickable) {
            with(mBinding.ivOpenVendor.drawable) {
                setTintExt(mBinding.root.context.colorFromRes(R.color.icons_default_color))
            }
        } else {
            mBinding.ivOpenVendor.visibility = View.GONE
        }
        mBinding.tvDate.apply {
            setEndDrawable(Draw.iconFromRes(context, R.drawable.ic_calendar))
            // A tap opens the date picker. A long tap sets both date and time to now, and the time
            // field does the same.
            setOnClickListener {
                askDate()
            }
            setOnLongClickListener {
                setCurrentDateAndTime()
                true
            }
        }
        mBinding.tvTime.apply {
            setEndDrawable(Draw.iconFromRes(context, R.drawable.ic_time))
            setOnClickListener {
                askTime()
            }
            setOnLongClickListener {
                setCurrentDateAndTime()
                true
            }
        }

        // The inView* tiles are the read-only counterparts of the edit fields. initForm and the
        // update methods decide which of the two forms is visible.
        mBinding.inViewTaskDateTime.apply {
            icon.setImageDrawable(drawableFromRes(R.drawable.ic_calendar))
            topLine.visibility = View.INVISIBLE
            tvTitle.text = getString(R.string.task_date_time)
        }

        mBinding.inViewTaskType.apply {
            icon.setImageDrawable(drawableFromRes(R.drawable.ic_list))
            tvTitle.text = getString(R.string.task_type)
        }

        mBinding.inViewTaskName.apply {
            icon.setImageDrawable(drawableFromRes(R.drawable.ic_task))
            tvTitle.text = getString(R.string.task)
        }

        mBinding.inViewEventType.apply {
            icon.visibility = View.INVISIBLE
            topLine.visibility = View.INVISIBLE
        }

        mBinding.inViewTaskResultComments.apply {
            icon.visibility = View.INVISIBLE
            topLine.visibility = View.INVISIBLE
            tvTitle.text = getString(R.string.comment)
        }

        mBinding.inViewTaskResultDistance.apply {
            icon.visibility = View.INVISIBLE
            topLine.visibility = View.INVISIBLE
            tvTitle.text = getString(R.string.task_result_title_distance)
            // Tapping the read-only distance tile does the same as tapping the footer distance: it
            // shows a message about missing coordinates, or the map dialog.
            propertyTile.isClickable = true
            propertyTile.setOnClickListener {
                onDistanceClick()
            }
            propertyTile.setOnLongClickListener {
                MainApplication.oneToast(getString(R.string.task_hint_distance_from_event_to_vendor))
                true
            }
        }

        // The hint color of the name field, or the separator attribute color when the field has
        // none. Both drop-downs are attached with it.
        val colorNormal = mBinding.tilName.defaultHintTextColor?.defaultColor
            ?: colorFromAttr(R.attr.colorSeparator)
        mBinding.tilName.apply {
            // star() is applied to the name hint here, and to the event type hint when the result
            // is cancelled. Those are the two fields that onSave rejects when they are empty.
            hint = getString(R.string.task).star()
        }
        mVCddTaskType.apply {
            attach(mBinding.inTaskType.root, colorNormal).apply {
                tvHint?.text = getString(R.string.task_type)
            }
            setOnClickListener {
                askTaskType()
            }
        }

        mBinding.tvSeparatorResult.text = getString(
            if (mIsForGroup) R.string.group_result else R.string.result
        )
        // Each of the empty, cancel and done buttons reports its item id to onChangeResultType,
        // which updates the view model and, for a group, every task in the list.
        mVThreeStateSwitch.also {
            it.attach(
                vEmpty = mBinding.btTaskEmpty,
                vCancel = mBinding.btTaskCancel,
                vDone = mBinding.btTaskDone,
                tvComment = mBinding.tvRadioComment
            )
            it.setOnClickListener { itemId: Int ->
                onChangeResultType(itemId)
                true
            }
        }
        mVCddEventType.apply {
            attach(mBinding.inEventType.root, colorNormal).apply {
                tvHint?.text = getString(R.string.task_result_type)
            }
            setOnClickListener {
                askEventType()
            }
        }
        // Stays hidden until updateEventType decides whether the current result type uses event
        // types.
        mBinding.inEventType.root.visibility = View.GONE

        mBinding.btAddNewPhoto.run {
            setTooltipTextCompat(getString(R.string.hint_vendor_event_add_new_photo))
            setOnClickListener {
                showAddPhotoDialog()
            }
        }

        // The footer button uses the default closeDialog = true, so a successful save finishes the
        // window.
        mFooter.binding?.btSave?.run {
            setTooltipTextCompat(getString(R.string.task_button_hint_save))
            setOnClickListener {
                onSave()
            }
        }
        mBinding.inFooter.clFooterDistance.run {
            setOnClickListener {
                onDistanceClick()
            }
            TooltipCompat.setTooltipText(
                this,
                context.getString(R.string.task_hint_distance_from_event_to_vendor)
            )
        }
        //------------------------------------------------------
        mBinding.rvPhotos.layoutManager = LinearLayoutManager(this)
        // The adapter calls back into this activity for taps, comment edits and long taps. It
        // calls requestImageFromNet when a photo still has to be downloaded.
        mBinding.rvPhotos.adapter = EventPhotosAdapter(
            onPhotoClick = ::onPhotoClick,
            onCommentClick = ::onPhotoCommentClick,
            onPhotoLongClick = ::onPhotoLongClick,
            requestImageFromNet = ::requestImageFromNet
        )
        //------------------------------------------------------
        mBinding.vVendorPhotoForeground.setOnClickListener { view: View ->
            val vendorId = mViewModel.vendorId
            // Opens the vendor's default photo from the tariff-limited list. Without a default
            // photo, nothing happens.
            val photos = VendorPhoto.dbGetListOnTariff(vendorId)
            VendorPhoto.getDefault(photos)?.let { defaultPhoto: VendorPhoto ->
                PhotoViewActivity.open(view.context, vendorId, 0, defaultPhoto.id, isNeedNetRequest = true)
            }
        }
        // Opens the vendor window only when this window allows it; otherwise it just shows the
        // toast.
        mBinding.vVendorForeground.setOnClickListener {
            if (mIsVendorClickable) {
                Vendor.open(rootView.context, mViewModel.vendorId, false, taskId, plannedDateOrDateOfGroup)
            } else {
                toast(getString(R.string.vendors_window_is_already_open))
            }
        }
        // A long press offers vendor replacement, which showBottomDialog allows only for an
        // editable task part.
        mBinding.vVendorForeground.setOnLongClickListener {
            showBottomDialog()
            true
        }
        //------------------------------------------------------
        mAddNewPhotoVendorHelper.initResultLaunchers()
        mBinding.root.runDelayed(
            delayMillis = 600L,
            f = {
                // focus the name of a new editable task once the form is shown
                if (mIsNewTask && !isTaskPartReadOnly()) {
                    mBinding.etTaskName.requestFocus()
                }
            }
        )

        // The event photo helper is built and registered in onCreate. Picked files arrive in
        // onGetPhoto.
        mAddNewPhotoHelper = AddNewPhotoHelper(null, this).apply {
            setOnGetPhoto(this@TaskActivity::onGetPhoto)
            setRequestPermissionManager { mAppPermissionManager }
        }.also { photoHelper: AddNewPhotoHelper ->
            photoHelper.initResultLaunchers()
        }

        //==================================================================================
        // Net / DB
        //==================================================================================
        mViewModel.requestTask(
            taskId,
            plannedDateOrDateOfGroup,
            vendorIdForNewTask,
            mAsCopy,
            mIsForGroup,
            routeIdForGroup
        )
        //------------------------------------------------------------------------ DONE
        mViewModel.signal.observe(
            this, ::onUpdateTaskInViewModel
        )
        //------------------------------------------------------------------------ Distance
        if (!isReadOnly()) {
            // Runs only for an editable window, with 5000 as its period. The block only stops the
            // timer once the task has an event and valid event coordinates.
            mPeriodicCheckLocation.start(5000) {
                if (mViewModel.task.event != null && mViewModel.eventLatLon.isValid()) {
                    mPeriodicCheckLocation.stop()
                }
            }
        }
        //------------------------------------------------------------------------ Tasks of Group
        if (mIsForGroup) {
            // Only a group window fills rvEvents. For a single task, getGroupTasksAdapter
            // therefore returns null.
            updateTasksListViewOfGroup()
        }
        //------------------------------------------------------------------------ visor
        NetVendorPhotoLoader.visorOnNetLoadedPhoto.subscribe(
            owner = this
        ) { photoProps: NetVendorPhotoLoader.PhotoProps? ->
            val vendorId = mViewModel.vendorId
            // A downloaded file is drawn only when it belongs to this window's vendor and is that
            // vendor's default photo. Loads for other vendors and non-default photos are ignored.
            if (photoProps != null && vendorId == photoProps.vendorId && photoProps.fileName != null) {
                VendorPhoto.getDefault(VendorPhoto.dbGetListOnTariff(vendorId))?.let { defaultPhoto: VendorPhoto ->
                    if (photoProps.photoId == defaultPhoto.id) {
                        Draw.setImageWithGlide(
                            mBinding.ivPhoto, imageFile = VendorPhoto.getFile(photoProps.fileName)
                        )
                    }
                }
            }
        }

        // The handler is bound to the taskId from the extras, not to getBaseTaskId.
        NetEventPhotoLoader.visorOnNetLoadedPhoto.subscribe(
            owner = this,
            PhotoLoadedHandler(taskId, this)
        )

        EventPhoto.visorOnNetChangedPhotoId.subscribe(
            owner = this,
        ) { changedPhotoId: EventPhoto.Companion.ChangedPhotoId? ->
            changedPhotoId?.let {
                // Posted with runOnUiThread, so the adapter swaps the old photo id for the new one
                // on the main thread, whatever thread publishes the change.
                runOnUiThread {
                    (mBinding.rvPhotos.adapter as EventPhotosAdapter?)?.tryReplaceId(
                        oldId = changedPhotoId.oldId,
                        newId = changedPhotoId.newId
                    )
                }
            }
        }
        //------------------------------------------------------
        netRequestVendor()
        //------------------------------------------------------------------------ TaskTypes
        TaskType.NetLoader.netGet()
        // Each task-type update reloads the cache from the database, then raises FL_TASK_TYPE so
        // the shown type name and its strike-through are redrawn.
        TaskType.NetLoader.visorIsUpdatedCounter.subscribe(this) { visorCounter: Int ->
            Log.i(LOG_TAG, "visorIsUpdatedCounter = $visorCounter")
            mTaskTypesCache.dbReload(
                context = this,
                tag = "TaskActivity.updateTaskType"
            )
            mViewModel.newSignal(TaskViewModel.FL_TASK_TYPE)
        }
        //------------------------------------------------------
    }

    override fun onDestroy() {
        // Dismisses open dialogs with the window. removeTaskFromOpenedList runs here too. When a
        // finish path has already removed the id, openedTaskRemove finds nothing and only logs.
        mDialogHelper.dismiss()
        removeTaskFromOpenedList("onDestroy")
        super.onDestroy()
    }

    //------- photo vendor helper: update view
    internal fun onGetPhotoVendor(fileFullName: String, isNew: Boolean, vendorId: UUID?) {
        // Stops on a null or empty vendor id. The null check below only narrows the type for
        // saveNewDefaultPhoto.
        if (vendorId.isNullOrEmpty) {
            Logs.e("MainActivity", "onGetPhotoVendor: empty vendorId=$vendorId, isNew=$isNew")
            return
        }
        if (vendorId != null) {
            // The new file becomes the vendor's default photo. updateVendor then redraws the
            // header from the database, which also hides the add-photo button now that a photo
            // exists.
            Vendor.saveNewDefaultPhoto(vendorId, fileFullName).also { photoId: UUID? ->
                Logs.i("MainActivity", "onGetPhotoVendor: saved new photo for vendorId=$vendorId, photoId=$photoId")
                updateVendor()
            }
        }
    }
    /**
     * Redraws the vendor header from the database. It ends by asking the view model for the
     * distance, so every vendor change also refreshes the distance.
     */
    private fun updateVendor() {
        val vendorId = mViewModel.vendorId

        val vendor = Vendor.dbGet(vendorId)
        if (vendor != null) {
            mBinding.tvTitleVendorName.text = vendor.name

            // An empty address shows the "without address" text instead.
            mBinding.tvVendorAddress.text = vendor.address.ifEmpty {
                rootView.context.getString(R.string.without_address)
            }
        }
        val photos = VendorPhoto.dbGetListOnTariff(vendorId)
        // With no photos, adding one is offered only when the tariff allows it. The button starts
        // the vendor photo helper for this vendor, and the result goes to onGetPhotoVendor.
        if (photos.isEmpty()) {
            mBinding.ivPhoto.visibility = View.GONE
            if (Tariff.current.canAddPhotos) {
                mBinding.ivAddPhoto.visibility = View.VISIBLE
                mBinding.vAddPhotoForeground.run {
                    visibility = View.VISIBLE
                    setTooltipTextCompat(getString(R.string.hint_vendor_event_add_new_photo))

                    setOnClickListener {
                        mAddNewPhotoVendorHelper.start(mViewModel.vendorId)
                    }
                }
            } else {
                mBinding.ivAddPhoto.visibility = View.GONE
                mBinding.vAddPhotoForeground.visibility = View.GONE
            }
        } else {
            mBinding.ivAddPhoto.visibility = View.GONE
            mBinding.vAddPhotoForeground.visibility = View.GONE

            mBinding.ivPhoto.run {
                visibility = View.VISIBLE
                // A default photo marked isNotReady is requested from the net and drawn from
                // whatever file exists now. The vendor photo visor subscription in onCreate
                // redraws it when the download ends.
                VendorPhoto.getDefault(photos)?.let { photo: VendorPhoto ->
                    if (photo.isNotReady) {
                        NetVendorPhotoLoader.load(vendorId, photo.id)
                    }
                    Draw.setImageWithGlide(this, imageFile = photo.file())
                }
            }
        }
        //------------------------------------------------------------------------ distance
        mViewModel.requestDistance()
    }

    /**
     * Fills the whole form from mViewModel.task. It runs for every signal that carries FL_INIT.
     */
    private fun initForm() {
        val task = mViewModel.task
        // The order of the branches matters. Read-only wins over everything, a copy wins over the
        // empty-id check, and only then does an empty id mean "add". A saved unplanned task edits
        // the task itself; any other saved task edits only its result.
        mBinding.actionbar.subtitle = when {
            isReadOnly() -> getString(R.string.view_object)

            mAsCopy -> getString(R.string.title_add_task_copy)

            mViewModel.id.isEmpty() -> getString(R.string.title_add_task)

            task.isUnplanned() -> getString(R.string.title_edit_task)

            else -> getString(R.string.title_edit_task_result)
        }

        // The save text follows the same order. A read-only window gets no text, and its footer is
        // hidden further down.
        mFooter.binding?.btSave?.text = when {
            isReadOnly() -> ""

            mAsCopy -> getString(R.string.save_copy)

            mViewModel.id.isEmpty() -> getString(R.string.save)

            task.isUnplanned() -> getString(R.string.save_changes)

            else -> getString(R.string.save_task_result)
        }

        // Exactly one of three containers is shown: the group list, the read-only task view (task
        // part read-only), or the task editor.
        if (mIsForGroup) {
            mBinding.clTaskEdit.visibility = View.GONE
            mBinding.clTaskView.visibility = View.GONE
            mBinding.clTasksGroupView.visibility = View.VISIBLE
        } else if (isTaskPartReadOnly()) {
            mBinding.clTaskEdit.visibility = View.GONE
            mBinding.clTasksGroupView.visibility = View.GONE
            mBinding.clTaskView.visibility = View.VISIBLE
        } else {
            mBinding.clTaskEdit.visibility = View.VISIBLE
            mBinding.clTasksGroupView.visibility = View.GONE
            mBinding.clTaskView.visibility = View.GONE
        }

        mBinding.tvUnPlanned.visibility =
            if (!mIsForGroup && task.isUnplanned()) View.VISIBLE else View.GONE
        mBinding.etTaskName.setText(task.name)
        mBinding.inViewTaskName.tvValue.text = task.name.ifBlank { getString(R.string.task_not_named) }

        val comments = task.event?.comments ?: ""
        // A read-only window shows the comments only in the view tile, and only when they are not
        // blank. An editable window always shows the input.
        if (isReadOnly()) {
            if (comments.isBlank()) {
                mBinding.tilResult.visibility = View.GONE
                mBinding.inViewTaskResultComments.root.visibility = View.GONE
            } else {
                mBinding.tilResult.visibility = View.GONE
                mBinding.inViewTaskResultComments.root.visibility = View.VISIBLE
            }
        } else {
            mBinding.tilResult.visibility = View.VISIBLE
            mBinding.inViewTaskResultComments.root.visibility = View.GONE
        }
        mBinding.etResult.setText(comments)
        mBinding.inViewTaskResultComments.tvValue.text = comments

        // A default time is filled in only for a task that has neither a time nor an id.
        if (mViewModel.time.isEmpty()){
            if (mViewModel.id.isEmpty()){
                val exact = RTime.exact
                // Example: DATE_TIME_OF_NEW_TASK set to yesterday, or to 0, both give today,
                // because the value is raised to RTime.exact; a date next week stays next week.
                // The time becomes that day's start plus Task.getRecommendedTimeForNewTask for
                // that day.
                val startOfDay = RTime.startOfDay(
                    (if (mDateOfNewTask <= 0L) exact else mDateOfNewTask).coerceAtLeast(exact)
                )
                mViewModel.time = (startOfDay + Task.getRecommendedTimeForNewTask(startOfDay)).asTimeX
            }
        }

        // The distance tile appears only in a read-only window whose task has a non-zero done
        // code.
        mBinding.inViewTaskResultDistance.root.visibility =
            if (isReadOnly() && mViewModel.task.done != 0) View.VISIBLE else View.GONE

        if (isReadOnly()) {
            mVThreeStateSwitch.hideButtons()
        } else {
            mVThreeStateSwitch.showButtons()
        }

        // A done code of 1 with no event shows the warn text. Otherwise it shows the event time,
        // or now when there is no event yet.
        mBinding.tvDoneTime.text =
            if (task.done == 1 && task.event == null) {
                "no event!".warn
            } else {
                RTime.dayToStringDetailWithTime(task.event?.time ?: RTime.exact, true)
            }

        if (isReadOnly()) {
            mFooter.binding?.root?.visibility = View.GONE

            mBinding.etTaskName.setReadOnly()
            mBinding.etResult.setReadOnly()

            mBinding.btAddNewPhoto.visibility = View.GONE
            // setTextAppearance(int) exists only from API 23, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBinding.photosTitle.setTextAppearance(R.style.TextAppearance_MaterialComponents_Caption)
            }
        } else {
            // In an editable window, only an unplanned task lets its name be edited; a planned
            // task keeps its name fixed.
            if (!task.isUnplanned()) {
                mBinding.etTaskName.setReadOnly()
            }
        }
        if (!isReadOnly()) {
            // Only comment edits mark the form as modified; name edits do not.
            mBinding.etResult.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
                override fun afterTextChanged(s: Editable) {
                    mIsModified = true
                }
            })
        }

        // For a group, the shown state, the view model's result type and its event type come from
        // the adapter's combined result, or (-1, null) without an adapter. For a single task, the
        // stored result type is mapped through TaskResultType.getOnId.
        val stateId = if (mIsForGroup) {
            val (doneCode: Int, eventTypeId: UUID?) = getGroupTasksAdapter()?.getResultForAll() ?: Pair(-1, null)
            mViewModel.resultType = doneCode
            mViewModel.eventTypeId = eventTypeId ?: UUIDx.empty
            doneCode
        } else {
            TaskResultType.getOnId(this, mViewModel.resultType).id
        }
        mVThreeStateSwitch.stateId = stateId
    }

    private fun onUpdateTaskInViewModel(signal: Int) {
        // Example: FL_TASK_RESULT_TYPE or FL_TASK_EVENT_TYPE, as raised by onChangeResultType,
        // runs only updateTaskResultType and updateEventType. The menu check at the end runs for
        // every signal.
        Log.i(LOG_TAG, "onUpdateTaskInViewModel($signal)")
        // initForm runs first because it may fill a default time that updateDateAndTime then
        // shows.
        if ((signal and TaskViewModel.FL_INIT) != 0) {
            initForm()
        }
        if ((signal and TaskViewModel.FL_VENDOR) != 0) {
            updateVendor()
        }
        if ((signal and TaskViewModel.FL_TIME) != 0) {
            updateDateAndTime()
        }
        if ((signal and TaskViewModel.FL_TASK_TYPE) != 0) {
            updateTaskType()
        }
        if ((signal and TaskViewModel.FL_TASK_RESULT_TYPE) != 0) {
            updateTaskResultType()
        }
        if ((signal and TaskViewModel.FL_TASK_EVENT_TYPE) != 0) {
            updateEventType()
        }
        if ((signal and TaskViewModel.FL_DISTANCE) != 0) {
            updateDistance()
        }
        // Menu items are only ever hidden here, never shown again. With the tasks tariff off, both
        // go. Otherwise replace-vendor goes for a read-only task part, and copy goes while the
        // task has no id.
        with(mBinding.actionbar.menu) {
            if (Tariff.current.useTasks){
                if (isTaskPartReadOnly()) {
                    findItem(R.id.action_replace_vendor)?.isVisible = false
                }
                if (mViewModel.task.id.isEmpty()) {
                    findItem(R.id.action_copy_task)?.isVisible = false
                }
            }else {
                findItem(R.id.action_replace_vendor)?.isVisible = false
                findItem(R.id.action_copy_task)?.isVisible = false
            }
        }
    }

    //==============================================================================================
    // For Group
    //----------------------------------------------------------------------------------------------
    private fun updateTasksListViewOfGroup() {
        // Builds the group list once from the database. onTaskActivityResult later puts a fresh
        // list into the same adapter.
        mViewModel.dbGetGroupTasks().also { list: List<TaskOfGroup> ->
            mBinding.rvEvents.apply {
                layoutManager = LinearLayoutManager(context)
                adapter = GroupTasksAdapter(
                    list = list,
                    context = context,
                    mIsAllReadOnly = isReadOnly(),
                    mOnClick = { taskId: UUID, plannedDate: Long ->
                        if (mIsModified) {
                            // Opening another task of the group while this form has unsaved
                            // changes asks first. Opening does not save them.
                            mDialogHelper.dialog =
                                Dialog.onYesNo(
                                    title = getString(R.string.task),
                                    message = getString(R.string.сhanges_not_saves_and_will_be_lost_confirm),
                                    context = context,
                                    handler = {
                                        openTaskFromGroup(taskId, plannedDate)
                                    }
                                )
                        } else {
                            openTaskFromGroup(taskId, plannedDate)
                        }
                    }
                )
            }
        }
    }
    /**
     * Null when rvEvents holds no GroupTasksAdapter, which is always the case for a single task.
     */
    private fun getGroupTasksAdapter() = mBinding.rvEvents.adapter as? GroupTasksAdapter
    /**
     * Pushes one result, event type and comment to every task in the group list.
     */
    private fun setTaskResultForGroup(doneCode: Int, typeId: UUID, comments: String) =
        getGroupTasksAdapter()?.setResultForAll(
            doneResultForAll = doneCode, eventTypeId = typeId, comments = comments
        )
    //==============================================================================================
    // Photos
    //----------------------------------------------------------------------------------------------
    private fun loadPhotos() {
        // Reloads the photo list of the base task from the database. The whole block is hidden
        // only in a read-only window that has no photos.
        EventPhoto.dbGetList(taskId = getBaseTaskId()).also { photos: List<EventPhoto> ->
            (mBinding.rvPhotos.adapter as EventPhotosAdapter).submitList(photos)
            mBinding.llPhotos.visibility = if (isReadOnly() && photos.isEmpty()) View.GONE else View.VISIBLE
        }
    }
    //------------------------------------------------------
    internal fun requestImageFromNet(photoId: UUID) {
        // Downloads are requested only when a base task id exists.
        getBaseTaskId().let { taskId: UUID ->
            if (taskId.isNotEmpty) NetEventPhotoLoader.load(taskId = taskId, photoId = photoId)
        }
    }
    //------------------------------------------------------
    internal fun onPhotoClick(photo: EventPhoto) {
        // Opens the viewer only when the local file exists. Tapping a photo that is still
        // downloading does nothing.
        if (photo.file().exists()) {
            mBinding.root.context?.let { context: Context ->
                EventPhotoViewActivity.open(
                    context = context,
                    taskId = getBaseTaskId(),
                    photoId = photo.id
                )
            }
        }
    }
    //------------------------------------------------------
    internal fun onPhotoCommentClick(photo: EventPhoto) {
        // In a read-only window, tapping a comment does nothing. Otherwise the text dialog starts
        // with the current comment, and PhotoCommentSaveCallback gets the result.
        if (isReadOnly()) return
        mDialogHelper.dialog =
            Dialog.onOkText(
                title = getString(R.string.comment),
                message = "",
                text = photo.comments,
                inputTypeFlags = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                context = this,
                handler = PhotoCommentSaveCallback(photo, this)
            )
    }

    //------------------------------------------------------
    internal fun onPhotoLongClick(photo: EventPhoto) {
        if (!isReadOnly()) {
            showPhotoContextDialog(photo)
        }
    }
    private fun showPhotoContextDialog(photo: EventPhoto) {
        // With the connection blocked, only a toast is shown, and no menu.
        if (Net.isConnectionBlocked()) {
            MainApplication.oneToast(getString(R.string.toast_connection_blocked))
            return
        }
        val context: Context = this
        with(BottomSheetDialog(context)) {
            setContentView(R.layout.bottom_dialog_photo_context)
            setOnShowListener { dialogInterface ->
                (dialogInterface as BottomSheetDialog).rootLayout
                    ?.setBackgroundResource(R.drawable.shape_rounded_corners_top)
            }
            val color = context.colorFromRes(R.color.icons_default_color)
            // The default-photo item is hidden, leaving only delete. The delete confirmation shows
            // the image, and the bottom sheet is dismissed as soon as the confirmation opens.
            findViewById<TextView>(R.id.tvMenuPhotoDefault)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvMenuPhotoDelete)?.run {
                setStartDrawableAndTint(imageRes = R.drawable.ic_delete, color = color)
                setOnClickListener {
                    val file = photo.file()
                    val message = getString(R.string.dialog_message_delete_photo)
                    mDialogHelper.dialog =
                        Dialog.onYesNoWithImage(
                            message = message, imageFile = file, context = this.context,
                            handler = PhotoDeleteAction(this@TaskActivity, photo, file)
                        )
                    dismiss()
                }
            }
            show()
        }
    }

    //==============================================================================================
    private fun showAddPhotoDialog() {
        // A task that still has to be saved as new is first saved without closing, after
        // confirmation, so the photo can be stored under its id. Only if that save succeeds does
        // the picker open.
        if (isNeedToSaveAsNewTask()) {
            getString(R.string.dialog_need_to_save_task).also { message: String ->
                mDialogHelper.dialog =
                    Dialog.onYesNo(
                        title = "", message = message, context = this,
                        handler = {
                            if (onSave(closeDialog = false)) {
                                Log.d(LOG_TAG, "showAddPhotoDialog(): onSave result: taskId = ${getTaskId()}")
                                mAddNewPhotoHelper.start(null)
                            }
                        }
                    )
            }
        } else {
            val photos = mBinding.rvPhotos.adapter as EventPhotosAdapter? ?: return

            // At most 10 photos: with 10 already listed, a toast is shown and the picker stays
            // closed.
            if (photos.itemCount >= 10) {
                MainApplication.oneToast(getString(R.string.msg_photo_limit_exceeded))
            } else {
                mAddNewPhotoHelper.start(null)
            }
        }
    }

    //-----------------------------------------------------------------
    internal fun onGetPhoto(fileFullName: String, isNewPhoto: Boolean, objectId: UUID?) {
        // Each picked file is stored as a new event photo with a fresh random id under the base
        // task, and the list is reloaded from the database. isNewPhoto and objectId are only
        // logged.
        Logs.i(LOG_TAG, "onGetPhoto(): file: '$fileFullName', isNewPhoto: $isNewPhoto, objectId: $objectId")
        EventPhoto.dbSave(
            taskId = getBaseTaskId(),
            photoId = UUID.randomUUID(),
            fileFullName = fileFullName,
            comments = "",
            isNew = true
        )
        loadPhotos()
    }

    //============================================================================================================================================
    internal fun getBaseTaskId() : UUID {
        // A group stores its photos under the first task of its list, falling back to the view
        // model id when the list is empty or missing.
        return if (mIsForGroup) {
            getGroupTasksAdapter()?.list?.firstOrNull()?.id ?: mViewModel.id
        } else {
            mViewModel.id
        }
    }
    //----------------------------------------------------------------------------------------------
    private fun isTaskPartReadOnly() = isReadOnly() || !mViewModel.task.isUnplanned()
    /**
     * By Kotlin precedence, the window is read-only when any one of these holds: the task has an
     * id and its day is before today; its event has an objectId; it is done and its event day is
     * before today; or the connection is blocked.
     */
    private fun isReadOnly() = mViewModel.id.isNotEmpty &&
                               (mViewModel.time.startOfDay.time < RTime.startOfDay(RTime.exact))
                                    || mViewModel.task.event?.objectId != null
                                    || (
                                            mViewModel.task.done != 0 && mViewModel.task.event?.let { event: Event ->
                                                RTime.startOfDay(event.time) < RTime.startOfDay(RTime.exact)
                                            } == true
                                       )
                                    || Net.isConnectionBlocked()

    /**
     * Picking a type stores it and raises FL_TASK_TYPE. The name is replaced by the new type's
     * template only when it is blank or still equal to the old type's template.
     */
    private fun askTaskType() {
        SelectTaskTypeDialog().show(
            context = this,
            itemId = mViewModel.typeId,
            onClick = { taskTypeId: UUID ->
                mDialogHelper.dismiss()
                val oldTaskType = mTaskTypesCache.get(mViewModel.typeId)
                val oldName = oldTaskType?.template?.trim()
                mViewModel.typeId = taskTypeId
                mViewModel.newSignal(TaskViewModel.FL_TASK_TYPE)
                mBinding.etTaskName.text?.let { text: Editable ->
                    text.toString().trim().let { name: String ->
                        if (name.isBlank() || name == oldName) {
                            // Example: the name "Visit" equals the old template "Visit", so it
                            // becomes the new type's template. "Visit shop 5" is kept. A new type
                            // with no template leaves the name unchanged.
                            val newName = mTaskTypesCache.get(taskTypeId)?.template
                            if (newName != null) {
                                mBinding.etTaskName.setText(newName)
                            }
                        }
                    }
                }
            }
        ).also { bottomSheetDialog: BottomSheetDialog ->
            mDialogHelper.bottomDialog = bottomSheetDialog
        }
    }

    //==============================================================================================
    // Event type
    //==============================================================================================

    private fun onChangeResultType(itemId: Int, interact: Boolean = true) {
        // Any result change marks the form modified.
        mIsModified = true
        mViewModel.resultType = itemId
        // Example: switching from done to cancelled while a done-only event type is selected
        // resets the event type to "not selected", because that type's resultType no longer
        // matches.
        val oldEventType = EventType.getOnId(this, mViewModel.eventTypeId).resultType
        if (oldEventType != mViewModel.resultType) {
            mViewModel.eventTypeId = EventType.notSelected(this).id
        }
        mViewModel.newSignal(TaskViewModel.FL_TASK_RESULT_TYPE or TaskViewModel.FL_TASK_EVENT_TYPE)
        // With interact false (a refresh from a child window), the group tasks are left as they
        // are. An empty result sends an empty type and empty comments to every task.
        if (mIsForGroup && interact) {
            setTaskResultForGroup(
                doneCode = mViewModel.resultType,
                typeId = if (mViewModel.resultType == TaskResultType.ID_EMPTY)
                    UUIDx.empty else mViewModel.eventTypeId,
                comments = if (mViewModel.resultType == TaskResultType.ID_EMPTY)
                    "" else mBinding.etResult.text.toString()
            )
        }
    }

    //----------------------------------------------------------------------------------------------
    private fun updateTaskResultType() {
        with(mBinding) {
            // ID_EMPTY and ID_MULTIPLY both count as no result. They hide the done time, the
            // result block and the photos, and photos also need the tariff's useTasksEventsPhoto.
            val hasResult = mViewModel.resultType != TaskResultType.ID_EMPTY && mViewModel.resultType != TaskResultType.ID_MULTIPLY
            tvDoneTime.visibility = if (hasResult) View.VISIBLE else View.GONE
            clTaskResult.visibility = if (hasResult) View.VISIBLE else View.GONE
            llPhotos.visibility =
                if (hasResult && Tariff.current.useTasksEventsPhoto) View.VISIBLE else View.GONE
            if (hasResult) loadPhotos()
        }
    }

    //==============================================================================================
    //----------------------------------------------------------------------------------------------
    private fun askEventType() {
        // The old type is captured first, so the comment can be compared with its template after
        // the pick.
        val oldTypeId = mViewModel.eventTypeId
        SelectEventTypeDialog().show(
            context = this,
            itemId = oldTypeId,
            forTaskResultType = mViewModel.resultType,
            onClick = { id: UUID ->
                mDialogHelper.dismiss()
                mIsModified = true
                mViewModel.eventTypeId = id
                EventType.getOnId(this, id).template?.let { newTemplate: String ->
                    if (newTemplate.isNotBlank()) {
                        val curText = mBinding.etResult.text?.toString()?.trim() ?: ""
                        val oldTemplate = EventType.getOnId(this, oldTypeId).template?.trim()
                        // A non-blank template of the new type replaces the comment only when the
                        // comment is empty or still equal to the old type's template. Typed text
                        // is kept.
                        if (curText.isEmpty() || curText == oldTemplate) {
                            mBinding.etResult.setText(newTemplate)
                        }
                    }
                }
                mViewModel.newSignal(TaskViewModel.FL_TASK_EVENT_TYPE)
            }
        ).also { bottomSheetDialog: BottomSheetDialog ->
            mDialogHelper.bottomDialog = bottomSheetDialog
        }
    }

    private fun updateEventType() {
        // The hint depends on the result type. For cancelled it gets star(), matching onSave's
        // demand for an event type in that case.
        val hintText = EventType.getHint(this, mViewModel.resultType)
        with(mVCddEventType) {
            tvHint?.text = hintText.let { hint: String ->
                if (mViewModel.resultType == TaskResultType.ID_CANCELED) hint.star() else hint
            }
        }
        mBinding.inViewEventType.tvTitle.text = hintText
        //------------------------------------------------------
        val eventType = EventType.getOnId(this, mViewModel.eventTypeId)
        with(mVCddEventType) {
            tvValue?.text = eventType.name
        }
        mBinding.inViewEventType.tvValue.text = eventType.name
        //------------------------------------------------------
        mBinding.inEventType.root.visibility =
            if (!isReadOnly() && mViewModel.resultType != TaskResultType.ID_EMPTY &&
                EventType.isUsedForResultType(mViewModel.resultType)
            ) View.VISIBLE else View.GONE
        // The edit drop-down above shows only in an editable window with a non-empty result whose
        // type uses event types. This view tile shows only in a read-only window with a chosen
        // type.
        mBinding.inViewEventType.root.visibility =
            if (isReadOnly() && eventType.id.isNotEmpty) View.VISIBLE else View.GONE
    }

    //----------------------------------------------------------------------------------------------
    private fun setCurrentDateAndTime() {
        // Sets date and time to now. mTimeOfDayWasChangedByUser stays untouched, so a later date
        // pick still uses the recommended time.
        mViewModel.time = TimeX.exact
        mViewModel.newSignal(TaskViewModel.FL_TIME)
        toast(getString(R.string.msg_set_current_time))
    }
    /**
     * Set once the user picks a time. From then on, askDate keeps the time of day instead of using
     * the recommended one.
     */
    private var mTimeOfDayWasChangedByUser = false
    private fun askDate() {
        mDialogHelper.dialog =
            Dialog.onDateSelect(this, getString(R.string.dialog_title_select_day),
                selectedMs = mViewModel.time.startOfDay.time,
                sinceMs = RTime.startOfDay(RTime.exact),
                tillMs = TodoList.maxTime.time,
                handler = { time: Long? ->
                    time?.let { newDate: Long ->
                        val oldTime = if (mTimeOfDayWasChangedByUser) {
                            mViewModel.time.sinceMidnight
                        } else {
                            Task.getRecommendedTimeForNewTask(newDate)
                        }
                        // Example: with the time never set by the user, picking a day gives that
                        // day's start plus its recommended time. After askTime set 14:00, picking
                        // another day keeps 14:00 through sinceMidnight.
                        mViewModel.time = (newDate + oldTime).asTimeX
                        mViewModel.newSignal(TaskViewModel.FL_TIME)
                    }
                })
    }
    //----------------------------------------------------------------------------------------
    private fun askTime() {
        // The dialog starts from the shown time text, which is empty when the time sits exactly at
        // the start of the day.
        mDialogHelper.dialog =
            Dialog.onOkTime(
                title = " ",
                time = "${mBinding.tvTime.text}", context = this,
                handler = { newTime: String ->
                    val newTimeSec = newTime.hhMMtoSecSafe
                    if (newTimeSec != null) {
                        mTimeOfDayWasChangedByUser = true
                        mBinding.tvTime.text = newTime
                        // The parsed value is taken as seconds since midnight and added in
                        // milliseconds to the current day's start. Text that does not parse
                        // changes nothing.
                        mViewModel.time = mViewModel.time.startOfDay.plus(newTimeSec * 1000L)
                        mViewModel.newSignal(TaskViewModel.FL_TIME)
                    }
                }
            )
    }
    //----------------------------------------------------------------------------------------
    private fun getNewId(task: Task): UUID {
        // An isVPDraft task first tries to get back the id of a matching not-done task for its
        // vpTaskTime. Otherwise, and in every other case, a random UUID is used. Each branch logs
        // which one happened.
        val restoredId = if (task.isVPDraft()) {
            Task.getIdOfNotDoneTaskOfVisitPlanToRestore(
                vpTaskId = task.id, forTime = task.vpTaskTime.asTimeX
            )
        } else null

        return restoredId.also {
            if (restoredId != null) {
                Logs.i(
                    LOG_TAG, "getNewId: restored id of planned task = " +
                            "$restoredId, time: ${task.vpTaskTime.asTimeX}"
                )
            }
        } ?: UUID.randomUUID().also {
            if (restoredId == null) {
                Logs.i(LOG_TAG, "getNewId: generated new id = $it")
            }
        }
    }

    /**
     * A draft is saved as a separate task only once it has a result. With ID_EMPTY it is skipped
     * instead (isSkipSaveTask).
     */
    private fun isNeedToSaveAsNewTaskFromVisitPlan(task: Task) =
        task.isVPDraft() && mViewModel.resultType != TaskResultType.ID_EMPTY

    /**
     * True for a task without an id, or for a draft that now has a result.
     */
    private fun isNeedToSaveAsNewTask(): Boolean =
        mViewModel.id.isEmpty() || isNeedToSaveAsNewTaskFromVisitPlan(mViewModel.task)

    private fun isSkipSaveTask(task: Task) =
        task.isVPDraft() && mViewModel.resultType == TaskResultType.ID_EMPTY

    /**
     * Only for a non-empty result: it reuses the task's event, or the stored event for the same
     * task id, or creates a new one. It then overwrites comments and type from the form. With an
     * empty result, the event is left untouched.
     */
    private fun actualizeTaskEvent(task: Task) {
        if (mViewModel.resultType != TaskResultType.ID_EMPTY) { // Not empty result
            if (task.event == null) {
                Event.dbGet(task.id)?.let { eventOld: Event ->
                    Logs.i(
                        LOG_TAG, "tryRestoreTaskEvent: restored event of task.id=${task.id}, " +
                                "task.name: \"${mBinding.etTaskName.text}\", " +
                                "old event.comments: \"${eventOld.comments}\""
                    )
                    task.event = eventOld
                } ?: run {
                    task.event = Event.new(taskId = task.id)
                }
            }
            task.event?.comments = mBinding.etResult.text.toString()
            task.event?.typeId = mViewModel.eventTypeId
        }
    }

    private fun onSaveGroup(): Boolean {
        // Tasks whose event isFromMT are left out of both the check and the saving. Example: done
        // codes 1, 1, 2 give two distinct values and nothing is written; the window still returns
        // RESULT_CODE_OK and closes. It returns false only without a group list.
        getGroupTasksAdapter()?.list?.let { list: List<TaskOfGroup> ->
            val eventTypes: List<Int> = list
                .filterNot { t: TaskOfGroup ->
                    t.event?.isFromMT == true
                }
                .map { it.done }
                .distinct()
            // results are saved only when all tasks of the group have the same result
            if (eventTypes.size == 1) {
                list.forEach { t: TaskOfGroup ->
                    if (t.event?.isFromMT == true) return@forEach
                    val task = Task.dbGet(t.id, t.plannedDate)
                    if (task == null) {
                        Logs.e(LOG_TAG, "Not found task! id=${t.id}, plannedDate=${t.plannedDate}")
                        return@forEach
                    }
                    // Drafts without a result are skipped. A draft with a result is saved as a
                    // copy with a new or restored id and SOURCE_PLAN, keeping its vpTaskId and
                    // vpTaskTime.
                    if (!isSkipSaveTask(task)) {
                        val needToSaveAsNewTaskFromVisitPlan = isNeedToSaveAsNewTaskFromVisitPlan(task)
                        val taskToSave = if (needToSaveAsNewTaskFromVisitPlan) {
                            val id = getNewId(task)
                            task.copy(
                                id = id,
                                done = mViewModel.resultType,
                                source = Task.SOURCE_PLAN,
                                vpTaskId = task.vpTaskId,
                                vpTaskTime = task.vpTaskTime
                            )
                        } else {
                            task.copy(
                                done = mViewModel.resultType
                            )
                        }
                        // Every task of the group gets the same comments and event type from this
                        // form.
                        actualizeTaskEvent(taskToSave)
                        // The event is stored after its task.
                        taskToSave.dbSave(isEmptyVendorAllowed = false)

                        Log.d(LOG_TAG, "onSaveGroup: taskToSave.id = ${taskToSave.id}, task.id = ${task.id}")

                        taskToSave.event?.dbSave()
                    }
                }
            }

            Intent().apply {
                // The result repeats this window's own vendor and date extras, with IS_FOR_GROUP
                // true.
                val vendorId = intent.extras?.getUUIDNullable(Extra.VENDOR_ID_OF_GROUP_OR_NEW_TASK) ?: UUIDx.empty
                val datetime = intent.extras?.getTimeX(Extra.PLANNED_DATE_OR_DATE_OF_GROUP) ?: TimeX.empty
                putExtras(
                    Extra.VENDOR_ID_OF_GROUP_OR_NEW_TASK to vendorId.toByteArray(),
                    Extra.PLANNED_DATE_OR_DATE_OF_GROUP to datetime.time,
                    Extra.IS_FOR_GROUP to true
                )
                setResult(RESULT_CODE_OK, this)
                removeTaskFromOpenedList("onSaveGroup")
                finish()
            }
            return true
        }
        return false
    }

    //==============================================================================================
    // Net / DB
    //----------------------------------------------------------------------------------------------
    private fun onSave(closeDialog: Boolean = true): Boolean {
        // Validation failures shake the field and return false without saving. closeDialog = false
        // saves and returns true but keeps the window open.
        if (!mIsForGroup) {
            mBinding.etTaskName.text?.let { text: Editable ->
                if (text.isEmpty() && !isTaskPartReadOnly()) {
                    mBinding.tilName.shakeAndScroll()
                    return false
                }
            }
        }

        // The cancel check runs only while the event type drop-down is visible. A cancelled result
        // then needs an event type.
        if (mBinding.inEventType.root.visibility == View.VISIBLE) {
            if (mViewModel.eventTypeId.isEmpty() &&
                mViewModel.resultType == TaskResultType.ID_CANCELED
            ) {
                mBinding.inEventType.root.shakeAndScroll()
                return false
            }
        }

        if (mIsForGroup) {
            return onSaveGroup()
        }
        val skipSaveVPTask: Boolean
        // The id is assigned only on the first save as new. Later saves keep mNewId, and the view
        // model id now equals it.
        if (isNeedToSaveAsNewTask()) {
            if (mNewId == null) {
                mNewId = getNewId(mViewModel.task)
                mViewModel.id = mNewId!!
            }
            skipSaveVPTask = false
        } else {
            skipSaveVPTask = isSkipSaveTask(mViewModel.task)
        }
        // A read-only window saves the loaded task unchanged. Otherwise the form values are copied
        // into a new Task.
        val taskToSave = if (isReadOnly()) {
            mViewModel.task
        } else {
            mViewModel.task.copy(
                id = mViewModel.id,
                vendorId = mViewModel.vendorId,
                time = mViewModel.time.time,
                typeId = mViewModel.typeId,
                name = mBinding.etTaskName.text.toString(),
                done = mViewModel.resultType
            )
        }
        actualizeTaskEvent(taskToSave)
        // A draft that is saved is marked as a planned-source task with the draft's vp fields, and
        // is reported to the caller as new.
        if (!skipSaveVPTask && taskToSave.isVPDraft()) {
            taskToSave.vpTaskId = mViewModel.task.vpTaskId
            taskToSave.vpTaskTime = mViewModel.task.vpTaskTime
            taskToSave.source = Task.SOURCE_PLAN

            mIsNewTask = true
        }
        if (!skipSaveVPTask) {
            taskToSave.dbSave(isEmptyVendorAllowed = false)

            Log.d(LOG_TAG, "onSave: isNewTask = $mIsNewTask, taskId = ${mViewModel.id}, task.id = ${taskToSave.id}")
        } else {
            MainApplication.oneToast("skipSaveVPTask!")
        }
        // The event is saved whether or not the task row was written.
        taskToSave.event?.dbSave()
        val intentForResult = Intent()
        with(intentForResult) {
            // PLANNED_DATE_OR_DATE_OF_GROUP carries the task's vpTaskTime, not the date this
            // window was opened with.
            putExtras(
                Extra.TASK_ID to mViewModel.id.toByteArray(),
                Extra.IS_TASK_NEW to mIsNewTask,
                Extra.PLANNED_DATE_OR_DATE_OF_GROUP to mViewModel.task.vpTaskTime,
                Extra.AS_COPY to false
            )
            setResult(RESULT_CODE_OK, this)
            if (closeDialog) {
                removeTaskFromOpenedList("onSave")
                finish()
            }
        }
        return true
    }

    //----------------------------------------------------------------------------------------------
    // Data
    //----------------------------------------------------------------------------------------------
    private fun updateDateAndTime() {
        with(mViewModel.time) {
            // Example: a time exactly at midnight shows the date with an empty time field, and the
            // view tile shows only the date.
            mBinding.tvDate.text = this.dayToStringDetail(withDayOfWeek = true)
            mBinding.tvTime.text = if (isStartOfDay) "" else this.toStringTime()

            val sTimeValue = "${this.dayToStringDetail(withDayOfWeek = false)}" + if (isStartOfDay) "" else ", ${this.toStringTime()}"
            mBinding.inViewTaskDateTime.tvValue.text = sTimeValue
        }
    }
    private fun updateTaskType() {
        // With no task types cached, both the drop-down and the view tile are hidden.
        if (mTaskTypesCache.isEmpty) {
            mVCddTaskType.visibility = View.GONE
            mBinding.inViewTaskType.root.visibility = View.GONE
        } else {
            mVCddTaskType.visibility = View.VISIBLE
            mBinding.inViewTaskType.root.visibility = View.VISIBLE

            mTaskTypesCache.getColoredName(
                id = mViewModel.typeId
            ).also { taskTypeName: SpannableString ->
                mVCddTaskType.tvValue?.text = taskTypeName
                mBinding.inViewTaskType.tvValue.text = taskTypeName
            }

            val taskType = mTaskTypesCache.get(mViewModel.typeId)
            with(mVCddTaskType) {
                // An archived type, or a type id not found in the cache, is drawn struck through.
                // Any other type clears that flag.
                tvValue?.paintFlags = when {
                    taskType?.archive ?: true -> // архив
                        tvValue?.paintFlags?.or(Paint.STRIKE_THRU_TEXT_FLAG)
                            ?: Paint.STRIKE_THRU_TEXT_FLAG
                    else -> tvValue?.paintFlags?.and(Paint.STRIKE_THRU_TEXT_FLAG.inv())
                        ?: 0
                }
            }

            with(mBinding.inViewTaskType.tvValue) {
                paintFlags = when {
                    taskType?.archive ?: true -> // архив
                        paintFlags.or(Paint.STRIKE_THRU_TEXT_FLAG)
                    else -> paintFlags.and(Paint.STRIKE_THRU_TEXT_FLAG.inv())
                }
            }
        }
    }

    private fun removeTaskFromOpenedList(str: String) {
        // Does nothing apart from logging when the window was opened without a SHOW_ID.
        intent.extras?.getString(Extra.SHOW_ID)?.let { id ->
            openedTaskRemove(id)
        }
        Log.i(LOG_TAG, "Remove, $str: sOpenedTasks.size = ${sOpenedTasks.size}")
    }

    //=========================================
    private fun netRequestVendor() {
        // The returned VendorDetailed is not read here. FL_VENDOR makes updateVendor reload the
        // vendor from the database. On error nothing happens.
        Net.getVendor(vendorId = mViewModel.vendorId) { vendor: RestControl.VendorDetailed?, errStr: String? ->
            run {
                if (errStr == null && vendor != null) {
                    mViewModel.newSignal(TaskViewModel.FL_VENDOR)
                }
            }
        }
    }

    private fun showBottomDialog() {
        if (!isTaskPartReadOnly()) {
            // Does nothing while the last bottom sheet is still showing. Showing it stores it in
            // mDialogHelper.
            if (mDialogHelper.bottomDialog?.isShowing != true) {
                val clContentView = R.layout.bottom_dialog_replace_vendor
                val context: Context = this
                with(BottomSheetDialog(context)) {
                    setContentView(clContentView)
                    setOnShowListener { dialogInterface ->
                        (dialogInterface as BottomSheetDialog).rootLayout
                            ?.setBackgroundResource(R.drawable.shape_rounded_corners_top)
                    }
                    findViewById<TextView>(R.id.tvMenuChangeVendor)?.run {
                        setOnClickListener { view: View ->
                            val intent = VendorsActivity.newIntent(context, 0L, mViewModel.vendorId)
                            mResultOnVendorsActivity.launch(intent)
                            dismiss()
                        }
                    }
                    show()
                    mDialogHelper.bottomDialog = this
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Distance
    //----------------------------------------------------------------------------------------------
    private fun updateDistance() {
        // A missing vendor or event coordinate shows "distance unknown" with the colour for false.
        // Only with both does getDistance decide the text and the colour.
        if (mViewModel.vendorLatLon.isNullOrEmpty()) {
            with(Pair(getString(R.string.distance_unknown), false)) {
                updateDistanceViews(
                    first.bulletedText(
                        color = WorkSchedule.UI.colorWorkState(
                            rootView.context, false
                        )
                    )
                )
            }
        } else if (mViewModel.eventLatLon.isNullOrEmpty()) {
            with(Pair(getString(R.string.distance_unknown), false)) {
                updateDistanceViews(
                    first.bulletedText(
                        color = WorkSchedule.UI.colorWorkState(
                            rootView.context, false
                        )
                    )
                )
            }
        } else {
            val (distance: Int, isError: Boolean) = getDistance()
            with(Pair(distance.distanceMetersToString, isError)) {
                updateDistanceViews(
                    first.bulletedText(
                        color = WorkSchedule.UI.colorWorkState(
                            rootView.context, isError
                        )
                    )
                )
            }
        }
    }

    private fun updateDistanceViews(s: SpannableString) {
        mBinding.inFooter.tvDistance.text = s
        mBinding.inViewTaskResultDistance.tvValue.text = s
    }

    /**
     * Returns the distance in meters and the Boolean from distanceAndCheckRadius, measured against
     * the vendor's area radius from the database.
     */
    private fun getDistance(): Pair<Int, Boolean> {
        return mViewModel.vendorLatLon.distanceAndCheckRadius(
            other = mViewModel.eventLatLon,
            radius = Vendor.dbGetAreaRadius(mViewModel.vendorId)
        )
    }

    private fun onDistanceClick() {
        // Two missing coordinates, or one, each give their own message. Any other case opens the
        // map. If either coordinate is null there, showMapBottomDialog shows nothing.
        val message = when {
            mViewModel.vendorLatLon.isNullOrEmpty() && mViewModel.eventLatLon.isNullOrEmpty() ->
                getString(R.string.task_msg_distance_no_all_coordinates)
            mViewModel.vendorLatLon.isValid() && mViewModel.eventLatLon.isNullOrEmpty() ->
                getString(R.string.task_msg_distance_no_event_coordinates)
            mViewModel.vendorLatLon.isNullOrEmpty() && mViewModel.eventLatLon.isValid() ->
                getString(R.string.task_msg_distance_no_vendor_coordinates)
            else -> ""
        }
        if (message.isNotEmpty()) {
            mDialogHelper.dialog = Dialog.ok(context = this, message = message)
        } else {
            showMapBottomDialog()
        }
    }

    private fun showMapBottomDialog() {
        // The vendor marker is named after the vendor, or "vendor" when it has no name. An
        // existing task with an event gets a "task location" marker, near or far by
        // getDistance().second. In every other case the marker is "you", of type User.
        mViewModel.vendorLatLon?.let { vendorLatLon: LatLon ->
            MapDialog.RMarker(
                latLon = vendorLatLon,
                name = Vendor.dbGet(mViewModel.vendorId)?.name?.trim() ?: getString(R.string.vendor)
            ).also { vendorMarker: MapDialog.RMarker ->
                mViewModel.eventLatLon?.let { eventLatLon: LatLon ->
                    MapDialog.RMarker(
                        latLon = eventLatLon,
                        name = if (!mIsNewTask) {
                            if (mViewModel.task.event != null) {
                                getString(R.string.location_of_task)
                            } else {
                                getString(R.string.you)
                            }
                        } else {
                            getString(R.string.you)
                        },
                        type = if (!mIsNewTask) {
                            if (mViewModel.task.event != null) {
                                if (getDistance().second) MapDialog.RMarker.Type.EventNear else MapDialog.RMarker.Type.EventFar
                            } else {
                                MapDialog.RMarker.Type.User
                            }
                        } else {
                            MapDialog.RMarker.Type.User
                        }
                    ).also { eventMarker: MapDialog.RMarker ->
                        MapDialog()
                            .showVendor(this, vendorMarker, eventMarker)
                            .also { mapDialog ->
                                mDialogHelper.bottomDialog = mapDialog
                            }
                    }
                }
            }
        }
    }

    internal fun onTaskActivityResult(result: ActivityResult) {
        // Handles only RESULT_CODE_OK in a group window. Every other result, including any from a
        // single-task window, is just logged.
        if (result.resultCode == RESULT_CODE_OK && mIsForGroup) {
            result.data?.let { data: Intent ->
                val taskId =
                    data.extras?.getUUIDNullable(Extra.TASK_ID) ?: UUIDx.empty
                val plannedDateTime =
                    data.extras?.getTimeX(Extra.PLANNED_DATE_OR_DATE_OF_GROUP) ?: TimeX.empty

                // When a child asks for a copy, this group window passes the same copy request to
                // its own caller and closes.
                if (data.extras?.getBoolean(Extra.AS_COPY) == true) {
                    Intent().run {
                        putExtras(
                            Extra.TASK_ID to taskId.toByteArray(),
                            Extra.PLANNED_DATE_OR_DATE_OF_GROUP to plannedDateTime.time,
                            Extra.IS_TASK_NEW to false,
                            Extra.AS_COPY to true,
                            Extra.IS_FOR_GROUP to false
                        )
                        this@TaskActivity.setResult(RESULT_CODE_OK, this)
                        removeTaskFromOpenedList("onCopyTaskFromGroup")
                        finish()
                    }
                } else {
                    // Otherwise the group list is reloaded and the combined result recomputed.
                    // onChangeResultType runs with interact false, so the aggregate is not pushed
                    // back onto the tasks, and the form counts as unmodified again.
                    val list = mViewModel.dbGetGroupTasks()
                    getGroupTasksAdapter()?.list = list
                    val (doneCode: Int, eventTypeId: UUID?) =
                        getGroupTasksAdapter()?.getResultForAll() ?: Pair(-1, null)
                    mViewModel.eventTypeId = eventTypeId ?: UUIDx.empty
                    mVThreeStateSwitch.stateId = doneCode
                    onChangeResultType(doneCode, false)
                    mIsModified = false
                }
            }
        } else {
            Logs.e(LOG_TAG, "onTaskActivityResult: unknown result=$result")
        }
    }

    //======================
    // Companion Object
    //----------------------
    companion object {
        private const val LOG_TAG = "TaskActivity"
        /**
         * A custom code, not Activity.RESULT_OK (-1). Callers must compare results with this
         * constant.
         */
        const val RESULT_CODE_OK = 100

        /**
         * Shared by all windows in the process. Being a set, adding an id twice keeps one entry,
         * and a single remove clears it.
         */
        private val sOpenedTasks = LinkedHashSet<String>()

        private fun openedTaskAdd(id: String) {
            sOpenedTasks.add(id)
            Log.i(LOG_TAG, "sOpenedTasks: add id=$id, size=${sOpenedTasks.size+1}")
        }

        /**
         * Returns false and logs an error when the id is not present, for example on the second
         * removal from onDestroy.
         */
        private fun openedTaskRemove(id: String): Boolean {
            return if (sOpenedTasks.contains(id)) {
                sOpenedTasks.remove(id)
                Log.i(LOG_TAG, "sOpenedTasks: remove ok! id=$id, size=${sOpenedTasks.size}")
                true
            } else {
                Log.e(LOG_TAG, "sOpenedTasks: remove failed - no id=$id, size=${sOpenedTasks.size}!")
                false
            }
        }

        private fun openedTaskIsOpen(id: String): Boolean {
            val isOpen = sOpenedTasks.contains(id)
            Log.i(LOG_TAG, "sOpenedTasks: check isOpen=$isOpen, id=$id, size=${sOpenedTasks.size}")
            return isOpen
        }

        /**
         * Closes the given window and asks its caller, through IS_REQUEST_FOR_OPEN, to open the
         * given task instead.
         */
        fun finishAndNotify(activity: TaskActivity, taskId: UUID, plannedDate: Long) {
            val intent = Intent()
            intent.putExtras(
                Extra.TASK_ID to taskId.toByteArray(),
                Extra.PLANNED_DATE_OR_DATE_OF_GROUP to plannedDate,
                Extra.IS_REQUEST_FOR_OPEN to true
            )
            activity.setResult(RESULT_CODE_OK, intent)
            activity.removeTaskFromOpenedList("rvEvents")
            activity.finish()
        }

        /**
         * Builds the Intent to open the activity
         * @param context current context
         * @param taskId empty for a new task
         * @param plannedDateOrDateOfGroup planned date of the task or date of the group
         * @param vendorIdForGroupOrNewTask for group or for new task
         * @param isVendorClickable true if the vendor may be opened from this window
         * @param asCopy make Copy of task to new Task
         * @return Intent, or null if this task window is already open
         */
        fun newIntent(
            context: Context, taskId: UUID,
            plannedDateOrDateOfGroup: TimeX,
            vendorIdForGroupOrNewTask: UUID?,
            routeIdForGroup: UUID?, timeForNewTask: TimeX?,
            isVendorClickable: Boolean, asCopy: Boolean, isForGroup: Boolean
        ): Intent? {
            // The show id key. A group uses its vendor, date and ":group"; a task uses its id,
            // date and ":copy" or an empty suffix. The date appears in its string form.
            val id = if (isForGroup) {
                "${vendorIdForGroupOrNewTask ?: UUIDx.empty}:$plannedDateOrDateOfGroup:group"
            } else "$taskId:$plannedDateOrDateOfGroup:${if (asCopy) "copy" else ""}"
            Intent(context, TaskActivity::class.java).apply {
                putExtras(
                    Extra.TASK_ID to taskId.toByteArray(),
                    Extra.PLANNED_DATE_OR_DATE_OF_GROUP to plannedDateOrDateOfGroup.time,
                    Extra.VENDOR_ID_OF_GROUP_OR_NEW_TASK to vendorIdForGroupOrNewTask?.toByteArray(),
                    Extra.DATE_TIME_OF_NEW_TASK to timeForNewTask?.time,
                    Extra.IS_VENDOR_CLICKABLE to isVendorClickable,
                    Extra.AS_COPY to asCopy,
                    Extra.IS_FOR_GROUP to isForGroup,
                    Extra.ROUTE_ID_FOR_GROUP to routeIdForGroup?.toByteArray(),
                    Extra.SHOW_ID to id
                )
                // Copies and new single tasks always get an intent. An existing task or group gets
                // null, plus a toast, while its show id is in the opened set.
                return if (asCopy || (!isForGroup && taskId.isEmpty()) || !openedTaskIsOpen(id)) this
                else {
                    Logs.i(LOG_TAG, "Try to reopen task, taskId = $taskId")
                    MainApplication.oneToast(context.getString(R.string.task_window_is_already_open))
                    null
                }
            }
        }

    }
    //=====================
    // Constants
    //---------------------
    object Extra {
        const val TASK_ID = "task_id"
        const val PLANNED_DATE_OR_DATE_OF_GROUP = "planned_date"

        /**
         * Holds the group's vendor as well as the new task's vendor, even though the key string
         * names only the latter. newIntent and onCreate both use the constant.
         */
        const val VENDOR_ID_OF_GROUP_OR_NEW_TASK = "vendor_id_for_new_task"
        const val DATE_TIME_OF_NEW_TASK = "date_time_of_new_task"
        const val IS_FOR_GROUP = "is_for_group"
        const val ROUTE_ID_FOR_GROUP = "route_id_for_group"

        const val IS_VENDOR_CLICKABLE = "is_vendor_clickable"
        const val IS_REQUEST_FOR_OPEN = "is_request_for_open"
        const val SHOW_ID = "show_id"
        const val IS_TASK_NEW = "is_task_new"
        const val AS_COPY = "as_copy"
    }

//==================================================================================================
    //======================
    // Views
    //---------------------
    internal val mFooter = FooterWithButton()
    /**
     * Holds the current dialog and bottom sheet, so onDestroy can dismiss them and
     * showBottomDialog can check whether one is showing.
     */
    private val mDialogHelper = DialogHelper(this)
    private val mVThreeStateSwitch = ThreeStateSwitch()
    private val mVCddTaskType = CustomDropDown()
    private val mVCddEventType = CustomDropDown()

    /**
     * Includes archived types, so a task with an archived type still shows its name, struck
     * through.
     */
    private val mTaskTypesCache = TaskType.TaskTypesCache(withArchived = true)

    private val mAppPermissionManager = AppPermissionManager.from(this)

    /**
     * The timer started in onCreate for editable windows.
     */
    private val mPeriodicCheckLocation = PeriodicTask(this)

    /**
     * Only the "vendor selected for task" code is handled. The new vendor id goes into the view
     * model, FL_VENDOR redraws the header, and a net request follows.
     */
    private val mResultOnVendorsActivity = launcherForResult { result: ActivityResult ->
        if (result.resultCode == VendorsActivity.RESULT_CODE_SELECTED_VENDOR_FOR_TASK)
            result.data?.extras?.getUUIDNullable("result_vendor_id_for_task")?.let { vendorId ->
                mViewModel.vendorId = vendorId
                mViewModel.newSignal(TaskViewModel.FL_VENDOR)
                netRequestVendor()
            }
    }
}
