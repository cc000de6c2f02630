/*
 * Shows a bottom sheet with an OpenStreetMap view of a vendor and, optionally, an event, joined by
 * a dashed line. showVendor builds the sheet and sets up the map, the route button and the warning
 * button. It adds the markers while collecting their positions into a bounding box, then, once the
 * map is laid out, either fits that box or centres on the vendor. After each zoom or scroll a
 * delayed listener checks the visible area against the vandal zone list and shows or hides the
 * warning button.
 */
package com.renvabex.tochki.entities.vendors.dialogs

import android.content.Context
import android.content.Intent
import android.graphics.DashPathEffect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.databinding.BottomDialogMapAndTaskBinding
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.fr6
import com.renvabex.tochki.util.getDimensionInPx
import com.renvabex.tochki.util.rootLayout
import com.renvabex.tochki.util.setRoundRect
import com.renvabex.tochki.util.setTooltipTextCompat
import com.renvabex.tochki.util.showOrHide
import com.renvabex.tochki.util.tryToStart
import com.renvabex.tochki.util.geo.GeoBoundingBox
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.VandalZone
import com.renvabex.tochki.util.geo.clearCache
import com.renvabex.tochki.util.ui.Dialog
import org.osmdroid.config.Configuration
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class MapDialog {

    /**
     * A point to draw with a title; the type picks the icon and defaults to Vendor.
     */
    data class RMarker(
        val latLon: LatLon,
        val name: String,
        val type: Type = Type.Vendor
    ) {
        enum class Type {
            Vendor,
            EventNear,
            EventFar,
            User;

            /**
             * Each type has its own drawable; the result is nullable, and showVendor handles a
             * null vendor icon by skipping the padded zoom.
             */
            fun icon(context: Context): Drawable? = when (this) {
                Vendor -> context.drawableFromRes(R.drawable.ic_marker_vendor_green)
                EventNear -> context.drawableFromRes(R.drawable.ic_marker_check)
                EventFar -> context.drawableFromRes(R.drawable.ic_marker_check_far)
                User -> context.drawableFromRes(R.drawable.ic_marker_user)
            }
        }
    }

    /**
     * Returns the sheet already shown; a null eventM means only the vendor marker, no connecting
     * line, and a fixed zoom instead of fitting a box.
     */
    fun showVendor(
        context: Context,
        vendorM: RMarker,
        eventM: RMarker?
    ): BottomSheetDialog {
        // Set before the map view is inflated, so tile requests identify the app by its package
        // name.
        Configuration.getInstance().userAgentValue = context.packageName
        val bottomSheet = BottomSheetDialog(context)
        val binding = BottomDialogMapAndTaskBinding.inflate(LayoutInflater.from(context))
        bottomSheet.setContentView(binding.root)
        // Shared by both button handlers, so an open warning is closed before a new one replaces
        // it or the sheet is dismissed.
        var dialogWarn: AlertDialog? = null
        var isMeasured = false

        // Loaded once per dialog and reused by every zoom and scroll check instead of being read
        // again on each map move.
        val vzList = VandalZone.dbGetList()
        bottomSheet.setOnShowListener { di ->
            val rootLayout = (di as BottomSheetDialog).rootLayout ?: return@setOnShowListener
            rootLayout.setBackgroundResource(R.drawable.shape_rounded_corners_top)
            BottomSheetBehavior.from(rootLayout).apply {
                // Opening expanded with skipCollapsed set makes a downward drag hide the sheet
                // rather than stop at a peek height.
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
                isHideable = true
                addBottomSheetCallback(
                    object : BottomSheetBehavior.BottomSheetCallback() {
                        override fun onStateChanged(bottomSheet: View, newState: Int) {
                            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                                if (!isMeasured) {
                                    isMeasured = true
                                }
                            }
                        }

                        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                    })
            }
        }

        binding.osmMap.apply {
            setRoundRect {
                3 to context.resources
                    .getDimensionInPx(R.dimen.dimenBottomSheetDialogCornerRadius)
            }

            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            setTilesScaledToDpi(true)
            // The wrapped callbacks run only after map movement pauses for 500 ms, so the zone
            // check runs once per gesture instead of on every frame.
            addMapListener(DelayedMapListener(object : MapListener {
                override fun onZoom(e: ZoomEvent): Boolean {
                    showOrHideFabWarn(binding, vzList)
                    return true
                }

                override fun onScroll(e: ScrollEvent): Boolean {
                    showOrHideFabWarn(binding, vzList)
                    return true
                }
            }, 500))
            // keep the parent from intercepting touches meant for the map
            setOnTouchListener { v, event ->
                v.parent.requestDisallowInterceptTouchEvent(true)
                // The map's own touch handling still decides the result, so panning and pinching
                // keep working.
                v.onTouchEvent(event)
            }
        }

        binding.inFab.apply {
            vClickable.setOnClickListener {
                // The coordinates go in the q parameter of a geo URI, which lets an external map
                // app place a pin there.
                val uri = "geo:0,0?q=${vendorM.latLon.lat.fr6},${vendorM.latLon.lon.fr6}"
                // A toast appears only when tryToStart reports false; in either case the warning
                // and the sheet are closed afterwards.
                if (!Intent(Intent.ACTION_VIEW, Uri.parse(uri)).tryToStart(context)) {
                    MainApplication.oneToast(context.getString(R.string.msg_not_found_map_activity), true)
                }
                dialogWarn?.dismiss()
                bottomSheet.dismiss()
            }
            vClickable.setTooltipTextCompat(context.getString(R.string.show_route))
        }

        binding.inFabWarn.apply {
            vClickable.setOnClickListener {
                // Closes any earlier warning before the field is overwritten, so at most one stays
                // open.
                dialogWarn?.dismiss()
                dialogWarn = Dialog.onOkCancel(
                    context,
                    context.getString(R.string.help_title_warning),
                    context.getString(R.string.msg_OSM_vandalism),
                    arrayOf(
                        context.getString(R.string.ok_close),
                        context.getString(R.string.clear_cache),
                    )
                ) { cancel ->
                    dialogWarn?.dismiss()
                    // A cancel result only closes the warning; any other result also clears the
                    // map's tile cache and dismisses the sheet.
                    if (!cancel) {
                        binding.osmMap.clearCache()
                        bottomSheet.dismiss()
                    }
                }
            }
        }

        if (eventM != null) {
            binding.osmMap.apply {
                // Added before the markers so it is drawn underneath them; the dash pattern is 40
                // px drawn and then 20 px skipped.
                overlays.add(Polyline().apply {
                    addPoint(vendorM.latLon.toGeoPoint)
                    addPoint(eventM.latLon.toGeoPoint)
                    outlinePaint.apply {
                        pathEffect = DashPathEffect(floatArrayOf(40f, 20f), 0f)
                        color = context.colorFromRes(R.color.map_event_line)
                    }
                })
            }
        }

        // set marker for vendor
        val packedMarkerBox = GeoBoundingBox()
        binding.osmMap.apply {
            overlays.add(
                Marker(this).apply {
                    position = vendorM.latLon.toGeoPoint
                    icon = vendorM.type.icon(context)
                    title = vendorM.name
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    // The position is collected so the later zoom can cover both markers.
                    packedMarkerBox.add(this.position)
                })
        }
        // set marker for event
        if (eventM != null) {
            binding.osmMap.apply {
                overlays.add(
                    Marker(this).apply {
                        position = eventM.latLon.toGeoPoint
                        icon = eventM.type.icon(context)
                        title = eventM.name
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        packedMarkerBox.add(this.position)
                    })
            }
        }
        // Posted so it runs after layout, when the map has a size; zoomToBoundingBox depends on
        // the view's dimensions.
        binding.osmMap.post {
            if (eventM != null) {
                // Padding for both markers uses the vendor icon's size; if that icon is null, the
                // map is only redrawn and the zoom is skipped.
                vendorM.type.icon(context)?.let { markerIcon ->
                    binding.osmMap.zoomToBoundingBox(
                        packedMarkerBox.toOSMBoundingBoxPaddedForMarker(
                            binding.osmMap,
                            markerIcon.intrinsicWidth,
                            markerIcon.intrinsicHeight
                        ), false
                    )
                } ?: binding.osmMap.invalidate()
            } else {
                // With one marker there is no box to fit, so the view centres on the vendor at
                // zoom 16.
                binding.osmMap.controller.apply {
                    setZoom(16.0)
                    setCenter(vendorM.latLon.toGeoPoint)
                }
                binding.osmMap.invalidate()
            }
        }

        bottomSheet.show()
        return bottomSheet
    }

    /**
     * Posted to the map view's queue, so the check reads the map's current viewport rather than a
     * state from the middle of an update.
     */
    private fun showOrHideFabWarn(
        binding: BottomDialogMapAndTaskBinding,
        vzList: List<VandalZone>
    ) = binding.osmMap.post {
        // The warning button is shown only when VandalZone.contains reports that the current map
        // view touches a zone in the list.
        binding.inFabWarn.root.showOrHide(
            VandalZone.contains(vzList, binding.osmMap),
            true
        )
    }

}
