/*
 * Lets the user pick a location by tapping an osmdroid map and returns the chosen latitude and
 * longitude as the activity result. Callers build the launch intent with newIntent, and onCreate
 * reads its extras into the name, object point, user point and radius fields, then wires up the
 * toolbar, footer and map listeners. Each tap stores a new object point, enables saving,
 * recomputes the footer distance and redraws through addMarkersAndMoveMapToCenter. That method
 * first erases markers and every overlay above a remembered index, then adds fresh ones. The
 * footer distance toggle redraws the same way, and a delayed map listener shows the warning button
 * when the view is over a listed vandal zone.
 */
package com.renvabex.tochki.entities.vendors.selectOnMapActivity

import android.content.Context
import android.content.Intent
import android.graphics.DashPathEffect
import android.os.Bundle
import android.text.SpannableString
import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.FragmentActivity
import com.renvabex.tochki.R
import com.renvabex.tochki.databinding.ActivitySelectOnMapBinding
import com.renvabex.tochki.entities.vendors.dialogs.MapDialog
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.trackingService.locationProviders.LocationProvider
import com.renvabex.tochki.util.*
import com.renvabex.tochki.util.geo.*
import com.renvabex.tochki.util.ui.Dialog
import com.renvabex.tochki.util.ui.FooterWithButton
import com.renvabex.tochki.workSchedule.WorkSchedule
import org.osmdroid.config.Configuration
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * The map state lives in the fields below: the object point changes on every tap, while the user
 * point and radius come only from the launch intent.
 */
class SelectOnMapActivity : FragmentActivity() {
    /** Members */
    //Bindings
    private lateinit var mBinding: ActivitySelectOnMapBinding

    //Footer
    private val mFooter = FooterWithButton()

    //Data
    private var mObjName: String? = null
    /**
     * Null until the intent supplies a point or the user taps the map, and overwritten by each
     * tap.
     */
    private var mObjLatLon: LatLon? = null
    /**
     * Radius handed to distanceAndCheckRadius; its result picks the bullet color in the footer
     * distance text.
     */
    private var mObjAreaRadius = 0.0
    /**
     * Used only for the distance text and the optional user marker and line; taps never change it.
     */
    private var mUserLatLon: LatLon? = null

    //VandalZones
    private val mVZList = VandalZone.dbGetList()

    //Dialogs
    internal val mDialogHelper = DialogHelper(this)

    // MapDraw
    private var mOSMMapIndexOfFirstDrawOverlay = 0

    /**
     * Flipped by tapping the footer distance area; when true, the user marker and a dashed line to
     * the object are drawn.
     */
    private var mDrawUserMarker = false
    private var mObjMarkerTitle: String? = ""

    //OSM markers
    private val mMarkers = ArrayList<Marker>()

    /** Envents */

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is requested before super.onCreate, so the activity is created already in
        // portrait.
        this.setPortraitOrientation()

        super.onCreate(savedInstanceState)

        // osmdroid sends this user agent with its tile downloads, so it is set before the map view
        // is inflated.
        Configuration.getInstance().userAgentValue = this.packageName

        mBinding = ActivitySelectOnMapBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        mFooter.init(mBinding.inFooter)

        // The let is not null-safe, so a missing or blank name still reaches the block and gets
        // the fallback string; isNullOrBlank already covers the empty case.
        mObjName = intent.extras?.getString(Extra.OBJECT_NAME)
            .let { if (it.isNullOrEmpty()
                || it.isNullOrBlank()) getString(R.string.set_location_on_map)
                   else it }

        mObjMarkerTitle = intent.extras?.getString(Extra.OBJECT_NAME)
            .let { if (it.isNullOrEmpty()
                || it.isNullOrBlank()) getString(R.string.this_is_client)
                   else it }

        // Unlike the two lines above, this uses ?.let, so a missing address leaves objAddress null
        // rather than falling back; only a present but blank address becomes address_unknown.
        val objAddress = intent.extras?.getString(Extra.OBJECT_ADDRESS)
            ?.let { if (it.isNullOrEmpty()
                || it.isNullOrBlank()) getString(R.string.address_unknown)
                   else it }

        // Bundle.getDouble returns 0.0 for an absent key, so without these extras getNullable
        // receives 0.0 rather than null; it gets null only when the intent has no extras at all.
        mObjLatLon = LatLon.getNullable(intent.extras?.getDouble(Extra.OBJECT_LAT),
                                        intent.extras?.getDouble(Extra.OBJECT_LON))

        // The 50.0 fallback applies only when the extras bundle is null; a bundle without this key
        // yields 0.0.
        mObjAreaRadius = intent.extras?.getDouble(Extra.OBJECT_AREA_RADIUS)
            ?: 50.0

        mUserLatLon = LatLon.getNullable(intent.extras?.getDouble(Extra.USER_LAT),
                                         intent.extras?.getDouble(Extra.USER_LON))

        with(mBinding) {
            toolbar.setTitleAndOnBackHandler(mObjName)
            toolbar.setSubtitle(objAddress)

            // The warning button opens a two-choice dialog whose second choice clears the tile
            // cache.
            inFabWarn.vClickable.setOnClickListener { view ->
                val ctx = view.context

                val tittle = ctx.getString(R.string.help_title_warning)
                val body = ctx.getString(R.string.msg_OSM_vandalism)
                val variants = arrayOf<String?>(ctx.getString(R.string.ok_close),
                                       ctx.getString(R.string.clear_cache))

                mDialogHelper.dialog =
                    Dialog.onOkCancel(ctx, tittle, body, variants) {
                        mDialogHelper.dialog?.dismiss()
                        // On a false answer the cached tiles are wiped and the activity closes
                        // without calling setResult, so the caller receives the default result
                        // rather than RESULT_CODE_OK.
                        if (!it) {
                            //Clear map tile cache and close
                            osmMap.clearCache()
                            finish()
                        }
                    }
            }

            with(inFooter) {
                btSave.setText(R.string.select_coordinates)
                btSave.setTooltipTextCompat(getString(R.string.task_button_hint_save))
                btSave.setOnClickListener { onSave() }
                // Saving stays disabled until the first tap, even when the intent already supplied
                // object coordinates.
                btSave.isEnabled = false

                // The icon is tinted while the user marker is shown and untinted otherwise, and
                // the redraw animates the map to fit the new set of markers.
                clFooterDistance.setOnClickListener {
                    //Toggle user marker
                    mDrawUserMarker = !mDrawUserMarker

                    val ctx = this@SelectOnMapActivity
                    ctx.drawableFromRes(R.drawable.ic_distance)?.let {
                        //Update distance icon
                        if (mDrawUserMarker)
                            ivDistance.setImageDrawable(
                                it.setTintExt(ctx.colorFromAttr(R.attr.colorSecondary)))
                        else
                            ivDistance.setImageDrawable(it)
                    }

                    //Update map
                    addMarkersAndMoveMapToCenter(true, true)
                }
                TooltipCompat.setTooltipText(clFooterDistance,
                    clFooterDistance.context.getString(R.string.task_hint_distance_to_vendor))
            }

            with(osmMap) {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                setTilesScaledToDpi(true)

                // Zoom buttons stay visible at all times, not only after a touch.
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.ALWAYS)

                //VandalZone
                addMapListener(DelayedMapListener(object : MapListener {
                    // DelayedMapListener waits 500 ms, so a burst of zoom or scroll events leads
                    // to one vandal zone check after the map settles.
                    override fun onZoom(event: ZoomEvent?): Boolean {
                        showOrHideFabWarn()
                        return true
                    }

                    override fun onScroll(event: ScrollEvent?): Boolean {
                        showOrHideFabWarn()
                        return true
                    }
                }, 500))

                //On map click event
                val mapReceiver =
                    MapEventsReceiverImpl { longPress, geoPoint ->
                        if (!longPress && geoPoint != null) {
                            // Only confirmed single taps with a point get here; long presses reach
                            // the receiver with longPress set and are ignored.
                            mBinding.inFooter.btSave.isEnabled = true
                            mBinding.tvHint.showOrHide(false, true)

                            mObjLatLon = LatLon(geoPoint.latitude, geoPoint.longitude)
                            updateDistance()
                            addMarkersAndMoveMapToCenter(false, true)
                        }
                    }
                // The events overlay is added before its index is recorded, so it sits below the
                // draw overlays and survives every redraw.
                getOverlays().add(MapEventsOverlay(mapReceiver))

                //Remember index of first draw overlay for eraser
                mOSMMapIndexOfFirstDrawOverlay = getOverlays().size
            }

            //Zoom
            addMarkersAndMoveMapToCenter(true, false)

            //Update distance
            updateDistance()
        }
    }

    /** Methods */

    private fun addMarkersAndMoveMapToCenter(zoom: Boolean, animated: Boolean) {
        val map = mBinding.osmMap

        // Delete all markers
        removeAllMarkers()

        //Clear draw overlays
        with(map) {
            // The range is evaluated once, so this removes one overlay per index from the saved
            // index to the last one; with a saved index of 1 and overlays [events, line], one
            // removal leaves only the events overlay.
            for (i in mOSMMapIndexOfFirstDrawOverlay..overlays.lastIndex) {
                overlays.removeLast()
            }
        }

        //Draw Distance line
        if (mDrawUserMarker && mObjLatLon != null && mUserLatLon != null) {
            // The line is drawn only when the toggle is on and both points are known, and it is
            // added before the markers so they draw on top.
            val line = Polyline()

            // adding points to line
            line.addPoint(mObjLatLon!!.toGeoPoint)
            line.addPoint(mUserLatLon!!.toGeoPoint)

            //get the outline Paint of polyline and make it dashed and colored.
            val paint = line.outlinePaint
            // A dash pattern of 40 px drawn and 20 px skipped, starting at phase 0.
            paint.pathEffect = DashPathEffect(floatArrayOf(40F, 20F), 0F)
            paint.color = map.context.colorFromRes(R.color.map_event_line)

            map.overlays.add(line)
        }

        //Markers
        val bBox = GeoBoundingBox()

        // Every marker drawn adds its position to bBox, which later decides between fitting the
        // view to the markers and the default fallback.
        if (mDrawUserMarker && mUserLatLon != null) {
            Marker(map).also {
                it.position = mUserLatLon!!.toGeoPoint
                it.icon =
                    MapDialog.RMarker.Type.User.icon(this@SelectOnMapActivity)
                it.title = getString(R.string.you)
                it.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            }.also {
                //Expand bounding box for zoom
                bBox.add(it.position)
                addMarker(it)
            }
        }

        if (mObjLatLon != null) {
            Marker(map).also {
                it.position = mObjLatLon!!.toGeoPoint
                it.icon =
                    MapDialog.RMarker.Type.Vendor.icon(this@SelectOnMapActivity)
                it.title = mObjMarkerTitle
                it.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            }.also {
                //Expand bounding box for zoom
                bBox.add(it.position)
                addMarker(it)
            }
        }

        //Zooming
        if (zoom) {
            // With zoom the view fits the drawn markers; without it the map only pans to the
            // object point at the current zoom level, which is how a tap keeps the user's zoom.
            if (!bBox.isEmpty()) zoomMapToBox(bBox, animated)
            else centerToDefault(map)
        } else {
            if (mObjLatLon != null) map.controller.animateTo(mObjLatLon!!.toGeoPoint)
            else centerToDefault(map)
        }
    }

    /**
     * Jumps without animation to the first known point from getDefaultLatLon, at zoom level 16.
     */
    private fun centerToDefault(map: MapView) {
        map.controller.setCenter(getDefaultLatLon().toGeoPoint)
        map.controller.setZoom(16.0)
    }


    //Last known coordinates that might be on the screen:
    //1. Vendor
    //2. User
    //3. Last known GPS coordinates
    //4. Default for app
    private fun getDefaultLatLon(): LatLon {
        // Each candidate is used only if isNotEmpty accepts it; otherwise the next one is tried,
        // ending at LatLon.lastActual.
        mObjLatLon?.let { if (it.isNotEmpty()) return it }
        mUserLatLon?.let { if (it.isNotEmpty()) return it }
        LocationProvider.lastLocation().location?.let {
            val latLon = LatLon(it.latitude, it.longitude)
            if (latLon.isNotEmpty()) return latLon
        }
        return LatLon.lastActual
    }

    /**
     * Markers are tracked in mMarkers as well as on the map so that removeAllMarkers can find them
     * and close their info windows.
     */
    private fun addMarker(marker: Marker) {
        mMarkers.add(marker)
        mBinding.osmMap.overlays.add(marker)
    }

    private fun removeAllMarkers() {
        mMarkers.forEach { m ->
            m.infoWindow?.close()
            // The info window is closed first so that an open bubble does not stay on screen after
            // its marker is gone.
            m.remove(mBinding.osmMap)
        }
        mMarkers.clear()
    }

    /**
     * The work is posted to the map view's queue so it runs after layout, when the view has a size
     * to fit the box into.
     */
    private fun zoomMapToBox(boundBox: GeoBoundingBox, animated: Boolean) {
        with(mBinding.osmMap) {
            //Post message to message queue
            post {
                // A single point, such as the object marker alone, gives a box with no span, so
                // the map centers on it at zoom 16 instead.
                if (boundBox.containsOnlyOnePoint()) {
                    if (animated) {
                        controller.animateTo(boundBox.center().toGeoPoint, 16.0, null)
                    } else {
                        controller.setZoom(16.0)
                        controller.setCenter(boundBox.center().toGeoPoint)
                    }

                    invalidate()
                } else {
                    //Add padding around marker
                    //1. Get marker icon size
                    post {
                        // The vendor icon's intrinsic size is used as the padding, so markers at
                        // the edge of the box are not clipped; without the icon the map is just
                        // redrawn.
                        val d = MapDialog.RMarker.Type.Vendor.icon(this@SelectOnMapActivity)
                        if (d != null) {
                            //Zoom to padding box
                            zoomToBoundingBox(
                                boundBox.toOSMBoundingBoxPaddedForMarker(
                                    this, d.intrinsicWidth, d.intrinsicHeight
                                ), animated)
                        } else invalidate()
                    }
                }
            }
        }
    }

    /**
     * The check is posted so it reads the map's projection after the pending zoom or scroll has
     * been applied.
     */
    private fun showOrHideFabWarn() = mBinding.osmMap.post {
        mBinding.inFabWarn.root.showOrHide(VandalZone.contains(mVZList, mBinding.osmMap), true)
    }


    /**
     * Waits for a GPS fix from EventHandler and passes the point, or null on error, to handler,
     * with a debug toast in each case.
     */
    private fun getUserLatLon(handler: (LatLon?) -> Unit) {
        EventHandler.waitForGPSCoordinates { coord, err ->
            if (coord != null) {
                //OK
                toastOkDebug(LOG_TAG, "Coordinates received: " +
                        "[${coord.lat}, ${coord.lon}]")
                handler(LatLon(coord.lat, coord.lon))
            } else {
                //ERROR
                toastErrDebug(LOG_TAG, "Coordinates not received!" +
                        " Error: $err")
                handler(null)
            }
        }
    }

    /**
     * Returns a pair: the first element is formatted as meters and the second selects the bullet
     * color in updateDistance.
     */
    private fun getDistance() =
        mObjLatLon.distanceAndCheckRadius(mUserLatLon, mObjAreaRadius)


    /**
     * Held as a lambda field; it only replaces the footer distance text.
     */
    private val updateViews: (SpannableString) -> Unit = { distSpan ->
        //Distance
        mBinding.inFooter.tvDistance.text = distSpan
    }


    /**
     * A missing or empty point on either side shows the same unknown text with the false-state
     * color.
     */
    private fun updateDistance() {
        when {
            mObjLatLon.isNullOrEmpty() -> {
                updateViews(getString(R.string.distance_unknown).bulletedText(
                    WorkSchedule.UI.colorWorkState(rootView.context, false)))
            }
            mUserLatLon.isNullOrEmpty() -> {
                updateViews(getString(R.string.distance_unknown).bulletedText(
                    WorkSchedule.UI.colorWorkState(rootView.context, false)))
            }
            else -> {
                // Both latLons are not nulls
                getDistance().let {
                    it.first.distanceMetersToString
                        .bulletedText(WorkSchedule.UI.colorWorkState(rootView.context,
                            it.second)).also { span ->
                            updateViews(span)
                        }
                }
            }
        }
    }

    /**
     * Writes the chosen point back into the launching intent and returns it; the save button is
     * enabled only after a tap, so mObjLatLon is set by then.
     */
    private fun onSave() {
        intent.putExtras(Extra.OBJECT_LAT to mObjLatLon?.lat,
                         Extra.OBJECT_LON to mObjLatLon?.lon)
        setResult(RESULT_CODE_OK, intent)
        finish()
    }

    /** Data classes & Interfaces */

    class MapEventsReceiverImpl(private val onSingleTap: (longPress: Boolean,
                                                          geoPoint: GeoPoint?) -> Unit
    ) : MapEventsReceiver {
        /**
         * Returning false leaves the event unconsumed, so other overlays may still handle the same
         * tap.
         */
        override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
            onSingleTap(false, p)
            return false
        }

        override fun longPressHelper(p: GeoPoint?): Boolean {
            onSingleTap(true, p)
            return false
        }
    }

    /** Companions */

    object Extra {
        /**
         * These keys are shared by newIntent, onCreate and onSave; OBJECT_LAT and OBJECT_LON carry
         * the point both into and out of the activity.
         */
        const val OBJECT_NAME = "object_name"
        const val OBJECT_ADDRESS = "object_address"
        const val OBJECT_LAT = "object_lat"
        const val OBJECT_LON = "object_lon"
        const val OBJECT_AREA_RADIUS = "object_area_radius"
        const val USER_LAT = "user_lat"
        const val USER_LON = "user_lon"
    }

    companion object {
        /**
         * Null points become null lat and lon values; onCreate then reads them with getDouble, as
         * noted there.
         */
        fun newIntent(context: Context,
                      name: String, address: String,
                      objLatLon: LatLon?,
                      objAreaRadius: Double,
                      userLatLon: LatLon?): Intent =
            Intent(context, SelectOnMapActivity::class.java).putExtras(
                                                         Extra.OBJECT_NAME to name,
                                                         Extra.OBJECT_ADDRESS to address,
                                                         Extra.OBJECT_LAT to objLatLon?.lat,
                                                         Extra.OBJECT_LON to objLatLon?.lon,
                                                         Extra.OBJECT_AREA_RADIUS to objAreaRadius,
                                                         Extra.USER_LAT to userLatLon?.lat,
                                                         Extra.USER_LON to userLatLon?.lon)

        /**
         * The result code is 100 rather than Activity.RESULT_OK, so callers must compare against
         * this constant.
         */
        const val RESULT_CODE_OK = 100
        private const val LOG_TAG = "SelectOnMapActivity"

    }
}
