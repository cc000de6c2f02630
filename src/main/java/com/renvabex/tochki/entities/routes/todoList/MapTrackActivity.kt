/*
 * Shows one day on an osmdroid map: the recorded track, an optional planned track for the chosen
 * route, and numbered markers for that day's tasks and events. onCreate sets up the map, buttons
 * and day selector, reads the per-day route choices from the intent, then calls
 * loadAndShowTasksAndTrack. That method reloads the data, clears every overlay, rebuilds polylines
 * and markers, and zooms. mMarkers must stay in step with the marker overlays, and
 * mTaskEventsLinksBoxes is reset with them. Geocoded vendor coordinates arrive later through a
 * subscription and add markers one at a time, while the bottom dialog changes the zoom-mode and
 * planned-track settings.
 */
package com.renvabex.tochki.entities.routes.todoList

import android.content.Context
import android.content.Intent
import android.graphics.DashPathEffect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.FragmentActivity
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.databinding.ActivityMapTrackBinding
import com.renvabex.tochki.databinding.BottomDialogActivityMapTrackContextBinding
import com.renvabex.tochki.entities.routes.plannedTrack.PlannedTrack
import com.renvabex.tochki.entities.routes.todoList.TasksAndEvents.MarkerData.Type.Event
import com.renvabex.tochki.entities.routes.todoList.TasksAndEvents.MarkerData.Type.Vendor
import com.renvabex.tochki.entities.routes.todoList.TasksAndEvents.MarkerData.Type.VendorChecked
import com.renvabex.tochki.entities.routes.todoList.route.Route
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.DialogHelper.Icons
import com.renvabex.tochki.util.DialogHelper.Icons.setBoxChecked
import com.renvabex.tochki.util.DialogHelper.Icons.setEnabledWithTextColor
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.toStringTimeHHMM
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.TimeX.Companion.asTimeX
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.dismissDelayed
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.distanceMetersToString
import com.renvabex.tochki.util.getLocationOnScreenXY
import com.renvabex.tochki.util.tvSubtitle
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.putExtras
import com.renvabex.tochki.util.setTextAndSuffix
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.showOrHide
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.geo.GeoBoundingBox
import com.renvabex.tochki.util.geo.GeocoderQueue
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.VandalZone
import com.renvabex.tochki.util.geo.clearCache
import com.renvabex.tochki.util.geo.onClickDefault
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.DaySelector
import com.renvabex.tochki.util.ui.Dialog
import java.util.UUID
import org.osmdroid.config.Configuration
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class MapTrackActivity : FragmentActivity(){

    /**
     * Intent extra keys written by open and read back in onCreate.
     */
    object Extra {
        const val START_OF_DAY = "StartOfDay"
        const val LIST_SELECTED_ROUTES = "ListSelectedRoutes"
    }

    /**
     * Base drawables for numbered task markers: Red for planned tasks, Blue for unplanned ones and
     * Green for checked vendors, as chosen when tasks are drawn.
     */
    enum class MarkerColor(val drawResId: Int) {
        Red(R.drawable.ic_marker_empty_planned),
        Green(R.drawable.ic_marker_green),
        Blue(R.drawable.ic_marker_empty)
    }

    companion object {
        const val LOG_TAG = "MapTrackActivity"
        /**
         * Each (day, route) pair becomes a string such as "86400000:<uuid>", and the list goes in
         * as a string array; onCreate splits each entry at the first colon, which works because a
         * UUID string holds hyphens and no colons.
         */
        fun open(context: Context, startOfDay: Long, selectedRoutesData: List<Pair<TimeX,UUID>>) {
            context.startActivity(Intent(context, MapTrackActivity::class.java)
                .putExtras(
                    MapTrackActivity.Extra.START_OF_DAY to startOfDay,
                    MapTrackActivity.Extra.LIST_SELECTED_ROUTES to selectedRoutesData.map {
                        its -> "${its.first.time}:${its.second}"
                    }.toTypedArray()
                )
            )
        }
    }

    /**
     * Set in onCreate, so touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mBinding: ActivityMapTrackBinding
    val mDialogHelper = DialogHelper(this)

    private var mDaySelector: DaySelector? = null

    private val mTrack = ActualTrack()
    private val mPlannedTrack = PlannedTrack()
    private val mTasks = TasksAndEvents()
    /**
     * Every marker added through addMarker, kept so removeAllMarkers can close each info window
     * and detach it from the map before the overlay list is cleared.
     */
    private val mMarkers = mutableListOf<Marker>()
    /**
     * Per task, the box covering the vendor and its events, filled on the first click of that
     * task's marker so later clicks only zoom; emptied whenever markers are removed.
     */
    private var mTaskEventsLinksBoxes = mutableMapOf<TasksAndEvents.TaskV,GeoBoundingBox>()

    /**
     * Loaded once when the activity is constructed and only read afterwards, by showOrHideFabWarn.
     */
    private val mVZList = VandalZone.dbGetList()

    /**
     * Keyed by start of day; a day with no entry is shown with UUID(0L, 0L) as its route id.
     */
    val mSelectedRoutes = mutableMapOf<TimeX,UUID>() // selected route for each day

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityMapTrackBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        //---------- TOOLBAR ----------
        mBinding.toolbar.setTitleAndOnBackHandler(getString(R.string.title_track_on_map, "..."))

        //---------- MAP ----------
        Configuration.getInstance().userAgentValue = packageName

        mBinding.osmMap.setTileSource(TileSourceFactory.MAPNIK)
        mBinding.osmMap.setMultiTouchControls(true)
        mBinding.osmMap.setTilesScaledToDpi(true)

        // DelayedMapListener passes an event on only after 500 ms without further scroll or zoom
        // events, so the warning check runs once per gesture and not on every frame.
        mBinding.osmMap.addMapListener(DelayedMapListener(object: MapListener {
            override fun onScroll(e: ScrollEvent): Boolean {
                showOrHideFabWarn()
                return true
            }
            override fun onZoom(e: ZoomEvent): Boolean {
                showOrHideFabWarn()
                return true
            }
        }, 500))

        //---------- FAB ----------
        mBinding.inFabWarn.vClickable.setOnClickListener {
            // When the callback gets false, the tile cache is cleared and the activity closes, so
            // the map must be reopened to load fresh tiles.
            mDialogHelper.dialog = Dialog.onOkCancel(this, this.getString(R.string.help_title_warning),
                this.getString(R.string.msg_OSM_vandalism),
                arrayOf(this.getString(R.string.ok_close), this.getString(R.string.clear_cache))){
                mDialogHelper.dismiss()
                if (!it) {
                    mBinding.osmMap.clearCache()
                    this.finish()
                }
            }
        }

        mBinding.inContext.vClickable.setOnClickListener {
            mDialogHelper.bottomDialog = ContextMapTrackBottomDialog().show()
        }

        //---------- DATE SELECTOR ----------
        mBinding.inDaySelector.run {
            mDaySelector = DaySelector(btDayPrev, btDayNext, tvSelectedDay, mDialogHelper).apply {
                onGetRange {
                    TodoList.minTime to TodoList.maxTime
                }
                onDaySelect {
                    val selectedRouteId: UUID = mSelectedRoutes[selectedDay.asTimeX] ?: UUID(0L, 0L)
                    loadAndShowTasksAndTrack(true, selectedRouteId)
                }
            }
        }

        // Read the intent extras
        val startOfDay = intent.getLongExtra(Extra.START_OF_DAY, RTime.exact).asTimeX
        val selRoutes = intent.getStringArrayExtra(Extra.LIST_SELECTED_ROUTES)
        mSelectedRoutes.run {
            clear()
            // Entries without a colon are skipped; a non-numeric time or a malformed UUID throws
            // here and stops onCreate.
            selRoutes?.forEach {  // each element looks like "<time>:<routeId>"
                val idx = it.indexOf(":")
                if (idx != -1) {
                    val timeX = it.take(idx).toLong().asTimeX
                    val routeId = UUID.fromString(it.substring(idx + 1))
                    mSelectedRoutes[timeX] = routeId
                }
            }
        }

        mDaySelector?.setSelectedDay(startOfDay, true)

        // Geocoder results come back asynchronously through this subscription, one vendor at a
        // time.
        GeocoderQueue.v.vendorLatLon.subscribe(this) { vendorLatLon ->
            onGetCoordinatesFromGeocoderQueue(vendorLatLon)
        }

        loadAndShowTasksAndTrack(true, mSelectedRoutes[startOfDay] ?: UUID(0L, 0L))
    }

    /**
     * Ignores a result with no vendor id or empty coordinates, and also one whose vendor is not
     * among the loaded tasks. Otherwise it writes the coordinates into the task, takes the first
     * marker data as the vendor marker, and on the UI thread adds a green marker when the task has
     * events or a plain one when it has none. With a single marker the map just centres on it; in
     * zoom-to-all mode it fits all markers.
     */
    private fun onGetCoordinatesFromGeocoderQueue(vendorLatLon: GeocoderQueue.VendorLatLon?) {
        val latLon = vendorLatLon?.latLon
        if (vendorLatLon == null || vendorLatLon.vendorId.isEmpty() || latLon == null || latLon.isEmpty()) return
        mTasks.findTaskForVendor(vendorLatLon.vendorId)?.let { taskV ->
            taskV.vendorLat = latLon.lat
            taskV.vendorLon = latLon.lon

            val newVendorMarkersData = taskV.getMarkersData(false).first()
            runOnUiThread {
                newMarker(if (taskV.events != null) "vendor_green" else "vendor")?.let { newMarker ->
                    newMarker.run {
                        position = GeoPoint(newVendorMarkersData.latLon.lat, newVendorMarkersData.latLon.lon)
                        icon = this@MapTrackActivity.drawableFromRes(
                            if (taskV.events != null) R.drawable.ic_marker_vendor_green else R.drawable.ic_marker_vendor)
                        title = newVendorMarkersData.text
                    }
                    addMarker(newMarker)
                    if (taskV.events != null) setMarkerClickListener(newMarker, taskV)

                    // AutoZoom
                    if (mMarkers.size == 1) mBinding.osmMap.controller.setCenter(mMarkers.first().position)
                    else if (isNeedZoomToAll()) zoomMapToBox(GeoBoundingBox().apply {
                        mMarkers.forEach {
                            add(it.position)
                        }
                    }, true)

                    // refresh map
                    mBinding.osmMap.invalidate()
                }
            }
        }
    }

    /**
     * Does nothing when the vendor has a zero latitude or longitude or has no event list, so such
     * markers keep osmdroid's default click behaviour.
     */
    private fun setMarkerClickListener(marker: Marker, task: TasksAndEvents.TaskV) {
        if (task.vendorLat == 0.0 || task.vendorLon == 0.0 || task.events == null) return

        // The first click draws dashed lines from the vendor to each event that has coordinates
        // and zooms to cover them. Later clicks reuse the cached box, because the lines stay on
        // the map until the next reload.
        marker.setOnMarkerClickListener { m, mapView ->
            m.onClickDefault(mapView)
            if (mTaskEventsLinksBoxes[task] == null) {
                val taskPoint = GeoPoint(task.vendorLat, task.vendorLon)
                val boundBox = GeoBoundingBox().apply {
                    add(taskPoint)
                }
                val lines = mutableListOf<Polyline>()
                task.events?.forEach {
                    if (it.lat != 0.0 && it.lon != 0.0) {
                        val linkEvent = Polyline().apply {
                            addPoint(taskPoint)
                            addPoint(GeoPoint(it.lat, it.lon))
                            outlinePaint.apply {
                                color = this@MapTrackActivity.colorFromRes(R.color.map_event_line)
                                pathEffect = DashPathEffect(floatArrayOf(40f, 20f), 0f)
                            }
                        }
                        lines.add(linkEvent)

                        val lat = it.lat
                        val lon = it.lon

                        // A side still at 0.0 is treated as unset and replaced. Otherwise it only
                        // grows: if the box holds a vendor at latitude 55.70 and an event lies at
                        // 55.80, north becomes 55.80 while south stays 55.70.
                        if (boundBox.north  == 0.0 || lat > boundBox.north)  boundBox.north = lat
                        if (boundBox.south  == 0.0 || lat < boundBox.south)  boundBox.south = lat
                        if (boundBox.east == 0.0 || lon > boundBox.east) boundBox.east = lon
                        if (boundBox.west == 0.0 || lon < boundBox.west)  boundBox.west = lon
                    }
                }
                if (lines.isNotEmpty()) {
                    // Inserting at index 0 draws the link lines beneath the tracks and markers
                    // added earlier.
                    mapView.overlays.addAll(0, lines)
                    // The box is cached only when lines were drawn, so a task whose events all
                    // lack coordinates shows the toast on every click.
                    mTaskEventsLinksBoxes[task] = boundBox
                    zoomMapToBox(boundBox, true)
                } else
                    MainApplication.oneToast(this.getString(R.string.map_message_no_events_with_coordinates), true)
            } else mTaskEventsLinksBoxes[task]?.let { zoomMapToBox(it, true) }
            // Returning true marks the click as handled, so the map does not process it further.
            true
        }
    }

    /**
     * Returns early when the day selector has no day. On the network path the callback calls back
     * here with requestFromNet false, so the second pass redraws from the database without
     * fetching again.
     */
    fun loadAndShowTasksAndTrack(requestFromNet: Boolean, routeId: UUID) {

        val selectedDay = mDaySelector?.selectedDay ?: return

        mTasks.updateListForDay(selectedDay.asTimeX, routeId)
        mPlannedTrack.dbGetForDay(routeId, selectedDay.asTimeX)

        if (requestFromNet) ActualTrack.netGetTrackForDay(selectedDay) {
            loadAndShowTasksAndTrack(false, routeId)
        }

        //Title
        val trackLength = ActualTrack.getLengthForDay(selectedDay, null)
        // With no route, the subtitle shows only the planned length, if there is one. With a
        // route, the subtitle TextView may not exist until the toolbar lays out a subtitle, so
        // plain text is set first and the route name plus " — length" suffix is applied in a
        // posted pass.
        mBinding.toolbar.let {
            val meters = trackLength.distanceMetersToString
            if (routeId.isEmpty()) {
                it.title = getString(R.string.title_track_on_map, meters)
                it.subtitle = if (mPlannedTrack.isEmpty()) null
                    else getString(R.string.title_track_on_map_with_planned_track, mPlannedTrack.length.toInt().distanceMetersToString)
            } else {
                it.title = getString(R.string.title_track_on_map, meters)
                val routeName = Route.dbGet(routeId).name
                val meters2 = " — " + mPlannedTrack.length.toInt().distanceMetersToString
                var tvSubtitle = it.tvSubtitle
                if (tvSubtitle == null) {
                    it.subtitle = routeName
                    it.post {
                        tvSubtitle = it.tvSubtitle ?: return@post
                        tvSubtitle!!.setTextAndSuffix(routeName, meters2)
                    }
                } else tvSubtitle!!.setTextAndSuffix(routeName, meters2)
            }
        }

        // Load track for day
        mTrack.dbLoadForDay(selectedDay, true)

        // Clear map
        removeAllMarkers()
        mBinding.osmMap.overlays.clear()

        // Add PlannedTrack to map
        val boundBox = GeoBoundingBox()
        if (mPlannedTrack.isNotEmpty() && Settings.Tasks.showPlannedTrack.isTrue() ) {
            val plannedTrackOverlay = mPlannedTrack.toOSMPolyline()
            mBinding.osmMap.overlays.add(plannedTrackOverlay)
            newPlannedTrackMarker(true)?.let { addMarker(it) }
            newPlannedTrackMarker(false)?.let { addMarker(it) }
            mPlannedTrack.expandBox(boundBox)
        }

        // Add ActualTrack to map
        if (mTrack.isNotEmpty()) {
            mTrack.toOSMPolyLines().forEach {
                mBinding.osmMap.overlays.add(it)
            }
            newTrackMarker(true)?.let { addMarker(it) }
            newTrackMarker(false)?.let { addMarker(it) }
            mTrack.expandBox(boundBox)
        }

        // Add TasksAndEvents to map
        if (mTasks.isNotEmpty()) {
            val iconCheck = this.drawableFromRes(R.drawable.ic_marker_check)
            // Task numbers start at 1, so the task at index 0 shows "1". Event markers share the
            // check icon, and only checked-vendor and event markers get the event-link click
            // handler.
            mTasks.range.forEach { index ->
                var task = mTasks[index]
                task.getMarkersData(false).forEach { markerData ->
                    newMarker("")?.let { newMarker ->
                        newMarker.run {
                            position = GeoPoint(markerData.latLon.lat, markerData.latLon.lon)
                            icon = when(markerData.type) {
                                VendorChecked -> iconN(MarkerColor.Green, (index+1).toString())
                                Vendor -> iconN(if (task.planned) MarkerColor.Red else MarkerColor.Blue, (index+1).toString())
                                Event -> iconCheck
                            }
                            title = markerData.text
                        }
                        addMarker(newMarker)
                        if (markerData.type == VendorChecked || markerData.type == Event) setMarkerClickListener(newMarker, task)
                    }
                }
                // A vendor with an address but no coordinates is queued for geocoding; its marker
                // is added later by onGetCoordinatesFromGeocoderQueue.
                if (task.vendorId.isNotEmpty && (task.vendorLat == 0.0 || task.vendorLon == 0.0)
                    && task.vendorAddress.isNotBlank()) {
                    GeocoderQueue.add(task.vendorId)
                    GeocoderQueue.processQueue()
                }
            }
        }

        // AutoZoom
        if (isNeedZoomToAll() || boundBox.isEmpty()) {
            mMarkers.forEach {
                boundBox.add(it.position)
            }
        }
        if (boundBox.isEmpty()) mPlannedTrack.expandBox(boundBox)
        if (boundBox.isEmpty()) boundBox.add(LatLon.lastActual.toGeoPoint)

        // Zoom
        mBinding.osmMap.post {
            zoomMapToBox(boundBox, false)
        }
    }

    /**
     * The Boolean is View.post's result, not whether the warning is visible. The visibility itself
     * is set from whether the map's current view falls in a loaded vandal zone.
     */
    private fun showOrHideFabWarn(): Boolean {
        return mBinding.osmMap.post {
            mBinding.inFabWarn.root.showOrHide(VandalZone.contains(mVZList, mBinding.osmMap), true)
        }
    }

    //----------------------------------------------------------------------------------------------
    private fun isNeedZoomToAll() : Boolean = (mTrack.isEmpty() && mPlannedTrack.isEmpty() && (Settings.Tasks.mapTrackShowingMode == 1) ) ||
                                                (Settings.Tasks.mapTrackShowingMode == 0)

    /**
     * A box with one point is shown at zoom level 16 around it, either animated or set at once.
     * Otherwise the box is padded by the marker icon size and by offsetBottom, the part of the map
     * covered by the day selector. For example, a map at y 200 with height 1500 ends at 1700; a
     * selector starting at 1550 gives an offset of 150.
     */
    private fun zoomMapToBox(boundBox: GeoBoundingBox, animated: Boolean) {
        if (boundBox.containsOnlyOnePoint()) {
            val point = boundBox.center().toGeoPoint
            if (animated)
                mBinding.osmMap.controller.animateTo(point, 16.0, null)
            else {
                mBinding.osmMap.controller.setZoom(16.0)
                mBinding.osmMap.controller.setCenter(point)
                mBinding.osmMap.invalidate()
            }
        } else {
            val sizeMarker = this.drawableFromRes(R.drawable.ic_marker_a)
                ?.run {intrinsicWidth to intrinsicHeight} ?: 0 to 0
            val offsetBottom = mBinding.osmMap.getLocationOnScreenXY()[1] + mBinding.osmMap.height - mBinding.inDaySelector.root.getLocationOnScreenXY()[1]
            mBinding.osmMap.zoomToBoundingBox(boundBox.toOSMBoundingBoxPaddedForMarker(mBinding.osmMap,
                sizeMarker.first, sizeMarker.second, offsetBottom), animated)
        }
    }

    //----------------------------------------------------------------------------------------------
    private fun newMarker(logStr: String): Marker? {
        var newMarker: Marker? = null
        try {
            newMarker = Marker(mBinding.osmMap)
        } catch (ex: Exception) {
            Logs.e(LOG_TAG,  "newMarker($logStr) Exception: $ex")
        }
        return newMarker
    }

    /**
     * Draws the number onto the colour's marker drawable.
     */
    private fun iconN(markerColor: MarkerColor, number: String): Drawable? =
        Draw.iconWithText(this@MapTrackActivity, markerColor.drawResId, number, 18.0f, -0.15f)

    /**
     * Start marker A is titled with the first point's time and end marker B with the last point's
     * time; it is called only when the track is not empty.
     */
    private fun newTrackMarker(isStart: Boolean): Marker? {
        val point =  if (isStart) mTrack.firstPoint() else mTrack.lastPoint()
        newMarker(if (isStart) "track_start" else "track_end")?.let { newMarker ->
            newMarker.run {
                position = point.toGeoPoint
                icon = this@MapTrackActivity.drawableFromRes(if (isStart) R.drawable.ic_marker_a else R.drawable.ic_marker_b)
                title = if (isStart) getString(R.string.track_start_time, point.time.toStringTimeHHMM())
                    else getString(R.string.track_end_time, point.time.toStringTimeHHMM())
            }
            return newMarker
        }
        return null
    }

    /**
     * Called only when the planned track is not empty, since it reads its first and last points.
     */
    private fun newPlannedTrackMarker(isStart: Boolean): Marker? {
        val point =  if (isStart) mPlannedTrack.first() else mPlannedTrack.last()
        newMarker(if (isStart) "planned_track_start" else "planned_track_end")?.let { newMarker ->
            newMarker.run {
                position = point.toGeoPoint
                icon = this@MapTrackActivity.drawableFromRes(if (isStart) R.drawable.ic_marker_a_planned else R.drawable.ic_marker_b_planned)
                title = getString(if (isStart) R.string.track_planned_start else R.string.track_planned_end)
            }
            return newMarker
        }
        return null
    }

    /**
     * The only path that adds markers, which keeps mMarkers and the map overlays in step.
     */
    private fun addMarker(marker: Marker) {
        mMarkers.add(marker)
        mBinding.osmMap.overlays.add(marker)
    }

    /**
     * The link boxes are cleared too, because their lines vanish with the next overlay clear and
     * must be redrawn on the next click.
     */
    private fun removeAllMarkers() {
        mMarkers.forEach {
            it.infoWindow?.close()
            it.remove(mBinding.osmMap)
        }
        mMarkers.clear()
        mTaskEventsLinksBoxes.clear()
    }

    //----------------------------------------------------------------------------------------------
    inner class ContextMapTrackBottomDialog {
        fun show(): com.google.android.material.bottomsheet.BottomSheetDialog {
            val contextBottomDialog = BottomDialogActivityMapTrackContextBinding.inflate(LayoutInflater.from(this@MapTrackActivity))
            val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(this@MapTrackActivity).apply {
                setContentView(contextBottomDialog.root)
                DialogHelper.setOnShowBottomDialog(this)
            }

            contextBottomDialog.updateRadioItems()

            val activity = this@MapTrackActivity

            // Show the whole track
            contextBottomDialog.tvShowTrack.setOnClickListener {
                // Mode 1 fits the actual track, plus the planned track when it is shown.
                Settings.Tasks.mapTrackShowingMode = 1
                contextBottomDialog.updateRadioItems()

                if (activity.mTrack.isEmpty() && activity.mPlannedTrack.isEmpty() ) toast(activity.getString(R.string.map_message_no_track))
                else {
                    var boundBox = GeoBoundingBox()
                    if (Settings.Tasks.showPlannedTrack.isTrue()) {
                        activity.mPlannedTrack.expandBox(boundBox)
                    }
                    activity.mTrack.expandBox(boundBox)
                    // Empty even though a track exists when only a hidden planned track has
                    // points; the view then falls back to the last known location.
                    if (boundBox.isEmpty()) {
                        boundBox.add(LatLon.lastActual.toGeoPoint)
                        toast(activity.getString(R.string.map_message_no_track))
                    }
                    activity.zoomMapToBox(boundBox, true)
                }

                dialog.dismissDelayed()
            }

            // Show track and all markers
            contextBottomDialog.tvShowAll.setOnClickListener {
                // Mode 0 fits the actual track together with every marker on the map.
                Settings.Tasks.mapTrackShowingMode = 0
                contextBottomDialog.updateRadioItems()

                if (activity.mTrack.isEmpty() && activity.mMarkers.isEmpty()) toast(activity.getString(R.string.map_message_no_data))
                else {
                    val boundBox = activity.mTrack.boundingBox
                    activity.mMarkers.forEach{
                        boundBox.add(it.position)
                    }
                    activity.zoomMapToBox(boundBox, true)
                }

                dialog.dismissDelayed()
            }

            // Planned track checkbox
            contextBottomDialog.tvCheckboxShowPlannedTrack.setEnabledWithTextColor(true)
            contextBottomDialog.tvCheckboxShowPlannedTrack.setBoxChecked(Settings.Tasks.showPlannedTrack.isTrue())

            // The setting changes what loadAndShowTasksAndTrack draws, so the day is reloaded,
            // with a network request, using that day's route or UUID(0L, 0L).
            contextBottomDialog.tvCheckboxShowPlannedTrack.setOnClickListener {

                Settings.Tasks.showPlannedTrack.inverse()
                contextBottomDialog.tvCheckboxShowPlannedTrack.setBoxChecked(Settings.Tasks.showPlannedTrack.isTrue())

                activity.mDaySelector?.selectedDay?.asTimeX?.let { selectedDay ->
                    activity.mSelectedRoutes[selectedDay].let {
                        activity.loadAndShowTasksAndTrack(true, it ?: UUID(0L, 0L))
                    }
                }
                dialog.dismissDelayed()
            }

            dialog.show()
            return dialog
        }

        /**
         * Unchecks both items and then checks the one for the current mode; any mode other than 0
         * or 1 leaves both unchecked.
         */
        private fun BottomDialogActivityMapTrackContextBinding.updateRadioItems() {
            with(Icons) {
                arrayOf(this@updateRadioItems.tvShowTrack, this@updateRadioItems.tvShowAll).setRadioChecked(false)
                when (Settings.Tasks.mapTrackShowingMode) {
                    0 -> this@updateRadioItems.tvShowAll.setRadioChecked(true)
                    1 -> this@updateRadioItems.tvShowTrack.setRadioChecked(true)
                }
            }
        }
    }
}
