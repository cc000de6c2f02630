/*
 * Builds a bottom sheet that shows one vendor's group tasks as a list above an osmdroid map of the
 * vendor, the user and each task event that has coordinates. show() loads the tasks once with
 * TaskOfGroup.dbGetGroupTasks and hands them to RVAdapter. A row click goes back through a
 * callback, which dismisses the sheet before calling openTaskHandler. Every marker position is
 * added to a GeoBoundingBox, and that box decides whether the map zooms to one point, fits several
 * points, or is hidden. A delayed map listener checks the loaded vandal zones after each scroll or
 * zoom to show or hide the warning button.
 */
package com.renvabex.tochki.entities.routes.todoList

import android.content.Context
import android.content.Intent
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.databinding.BottomDialogMapAndVendorEventsBinding
import com.renvabex.tochki.databinding.MapListItemTaskBinding
import com.renvabex.tochki.entities.tasks.TaskOfGroup
import com.renvabex.tochki.entities.tasks.taskResultType.TaskResultType
import com.renvabex.tochki.entities.tasks.taskType.TaskType
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.toStringTimeHHMM
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.colorFromRes
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.firstWords
import com.renvabex.tochki.util.getDimensionInPx
import com.renvabex.tochki.util.fr6
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.mutableCopyOf
import com.renvabex.tochki.util.setRoundRect
import com.renvabex.tochki.util.setTooltipTextCompat
import com.renvabex.tochki.util.showOrHide
import com.renvabex.tochki.util.tryToStart
import com.renvabex.tochki.util.geo.GeoBoundingBox
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.geo.VandalZone
import com.renvabex.tochki.util.geo.clearCache
import com.renvabex.tochki.util.geo.distanceAndCheckRadius
import com.renvabex.tochki.util.geo.isValid
import com.renvabex.tochki.util.ui.Dialog
import java.util.UUID
import org.osmdroid.config.Configuration
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class MapEventsDialog {

	private class RVAdapter(
			list: List<TaskOfGroup>,
			context: Context,
			private val mOnClick: (taskId: UUID, plannedDate: Long) -> Unit
	) : RecyclerView.Adapter<RVAdapter.TaskViewHolder>() {
		private val mList: List<TaskOfGroup> = list.mutableCopyOf()

		/**
		 * The cache is filled once, while the adapter is being built, so every later
		 * onBindViewHolder lookup by typeId reads the same loaded data.
		 */
		private val mTaskTypesCache = TaskType.TaskTypesCache(true).apply {
			dbReload(context, "RVAdapter.init")
		}


		override fun onCreateViewHolder(
				parent: ViewGroup,
				viewType: Int
		): TaskViewHolder {
			val inflater = LayoutInflater.from(parent.context)
			val binding = MapListItemTaskBinding.inflate(inflater, parent, false)
			val holder = TaskViewHolder(binding)

			binding.clItemContent.setOnClickListener {
				val listSize = mList.size
				// absoluteAdapterPosition is NO_POSITION (-1) while a holder is being removed or
				// is not yet bound, so the range check stops a click in that window from indexing
				// mList out of bounds.
				if (holder.absoluteAdapterPosition in 0 until listSize) {
					val taskOfGroup = mList[holder.absoluteAdapterPosition]
					mOnClick(taskOfGroup.id, taskOfGroup.plannedDate)
				}
			}

			return holder
		}


		override fun onBindViewHolder(
				vh: TaskViewHolder,
				position: Int
		) {
			val taskOfGroup = mList[position]
			val binding = vh.binding

			// The done codes 0, 1 and 2 each map to a result-type icon. Any other value sets the
			// icon to INVISIBLE rather than GONE, so the icon keeps its space and the row text
			// stays aligned with the other rows.
			when (taskOfGroup.done) {
				0, 1, 2 -> {
					binding.ivDone.visibility = View.VISIBLE
					binding.ivDone.setImageDrawable(
							TaskResultType.iconDrawable(
									context = binding.root.context,
									id = taskOfGroup.done))
				}
				else -> {
					binding.ivDone.visibility = View.INVISIBLE
					Log.e("RVAdapter", "Unknown task.done = ${taskOfGroup.done}")
				}
			}

			// The connector line above the first row is hidden, so the chain of rows starts at the
			// first item.
			binding.vTopLine.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE

			// The badge is shown only when the task has an event whose coordinates are invalid.
			// With no event the expression is null, the comparison with true fails, and the badge
			// is GONE.
			binding.tvNoCoordinates.visibility = if (taskOfGroup.event?.let { !it.latLon.isValid() } == true) View.VISIBLE else View.GONE

			val taskName = taskOfGroup.name.ifBlank {
				vh.itemView.context.getString(R.string.task_not_named)
			}
			// The event's own time is preferred. A task with no event falls back to its planned
			// time, so it still shows an HH:MM prefix.
			val time = (taskOfGroup.event?.time ?: taskOfGroup.time).toStringTimeHHMM()

			binding.tvTaskName.text = "$time — $taskName"

			if (taskOfGroup.typeId.isEmpty()) {
				binding.tvTaskType.visibility = View.GONE
			} else {
				val taskType = mTaskTypesCache[taskOfGroup.typeId]

				binding.tvTaskType.text = mTaskTypesCache.getColoredName(taskOfGroup.typeId)

				binding.tvTaskType.visibility = View.VISIBLE
				// archive != false is also true when the type is missing from the cache. An
				// unknown typeId therefore gets struck through, as an archived type does; only a
				// type with archive == false has the strike-through flag cleared.
				binding.tvTaskType.paintFlags = if(taskType?.archive != false) {
					binding.tvTaskType.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
				} else {
					binding.tvTaskType.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
				}
			}

			if (taskOfGroup.event?.comments.isNullOrBlank()) {
				binding.tvComments.visibility = View.GONE
			} else {
				binding.tvComments.visibility = View.VISIBLE
				binding.tvComments.text = taskOfGroup.event?.comments
			}

			binding.tvReadOnly.visibility =
					if (taskOfGroup.event?.isFromMT == true) View.VISIBLE else View.GONE

			// showTopBadge is true when either the read-only badge or the no-coordinates badge is
			// visible. In that case the unplanned label moves to the top slot; otherwise it uses
			// the lower slot.
			val showTopBadge = !(binding.tvReadOnly.visibility != View.VISIBLE && binding.tvNoCoordinates.visibility != View.VISIBLE)
			val tvUnPlannedShow = if(showTopBadge) binding.tvUnPlannedTop else binding.tvUnPlanned
			val tvUnPlannedHide = if(showTopBadge) binding.tvUnPlanned else binding.tvUnPlannedTop

			// The slot not chosen is always cleared first, so a recycled row never keeps a label
			// in the other slot.
			tvUnPlannedHide.visibility = View.GONE

			if (taskOfGroup.planned) {
				binding.tvUnPlanned.visibility = View.GONE
				binding.tvUnPlannedTop.visibility = View.GONE
			}
			else {
				// For an unplanned task, a future one shows its day text in the chosen slot, and a
				// past or current one shows the generic unplanned label.
				if (taskOfGroup.isInFuture) {
					tvUnPlannedShow.text =
							RTime.dayToStringDetail(taskOfGroup.time, true)
					tvUnPlannedShow.visibility = View.VISIBLE
				} else {
					tvUnPlannedShow.text =
							binding.root.context.getString(R.string.label_unplanned)
					tvUnPlannedShow.visibility = View.VISIBLE
				}
			}

			if (taskOfGroup.event?.comments.isNullOrBlank()) {
				binding.tvComments.visibility = View.GONE
			} else {
				binding.tvComments.visibility = View.VISIBLE
				binding.tvComments.text = taskOfGroup.event?.comments
			}
		}


		override fun getItemCount(): Int {
			return mList.size
		}


		/**
		 * Every row uses the same layout, so a single view type is enough.
		 */
		override fun getItemViewType(position: Int): Int {
			return 0
		}


		inner class TaskViewHolder(
				val binding: MapListItemTaskBinding
		) : RecyclerView.ViewHolder(binding.root)
	}



	/**
	 * [openTaskHandler] = (taskId, planned date)
	 */
	fun show(
			context: Context,
			vendorId: UUID,
			routeId: UUID,
			showUser: Boolean = false,
			forEventsTime: TimeX?,
			openTaskHandler: ((taskId: UUID, plannedDate: TimeX) -> Unit)?
	): BottomSheetDialog {
		// The user's position is looked up only when showUser is set. If there is no last known
		// fix, the value stays null, and the user marker and the user-to-vendor line are skipped.
		val userLatLon: LatLon? = if (showUser) {
			EventHandler.getLastActualCoordinates(null)?.run { LatLon(lat, lon) }
		} else null
		val events = TaskOfGroup.dbGetGroupTasks(
				vendorId = vendorId,
				routeId = routeId,
				date = forEventsTime)

		// osmdroid sends this value as the HTTP user agent on tile requests, so it has to be set
		// before the map starts loading tiles.
		Configuration.getInstance().userAgentValue = context.packageName

		val dialog = BottomSheetDialog(context)
		val binding = BottomDialogMapAndVendorEventsBinding.inflate(
				LayoutInflater.from(context)
		)
		dialog.setContentView(binding.root)
		// The open warning dialog is kept here so that a repeated tap on the warning button
		// dismisses the old dialog before a new one is created.
		var dialogWarn: AlertDialog? = null
		// Vandal zones are read once per show() call and reused by every delayed scroll or zoom
		// check.
		val vzList = VandalZone.dbGetList()
		DialogHelper.setOnShowBottomDialog(dialog)

		binding.tvTitle.text = context.getString(R.string.group_tasks_title)
		binding.tvTitle.visibility = View.GONE

		val vendorLatLon = Vendor.dbGetLatLon(vendorId)

		binding.inFab.apply {
			if (vendorLatLon == null || vendorLatLon.isEmpty()) {
				root.visibility = View.GONE
			} else {
				// The tap opens a geo: URI with the vendor's coordinates as the query in any app
				// that handles it. If no app can start it, a toast is shown; in both cases the
				// sheet is dismissed.
				vClickable.setOnClickListener {
					if (!
									Intent(
											Intent.ACTION_VIEW,
											Uri.parse("geo:0,0?q=${vendorLatLon.lat.fr6},${vendorLatLon.lon.fr6}")).tryToStart(
									context)) {
						val msg = context.getString(R.string.msg_not_found_map_activity)
						MainApplication.oneToast(msg, true)
					}
					dialog.dismiss()
				}
				vClickable.setTooltipTextCompat(
						context.getString(R.string.show_route))
			}
		}

		binding.inFabWarn.vClickable.setOnClickListener {
			dialogWarn?.dismiss()

			dialogWarn = Dialog.onOkCancel(
					context = context,
					title = context.getString(R.string.help_title_warning),
					message = context.getString(R.string.msg_OSM_vandalism),
					buttonsText = arrayOf(
							context.getString(R.string.ok_close),
							context.getString(R.string.clear_cache)),
					handler = { clearCache ->
						dialogWarn?.dismiss()
						if (!clearCache) {
							binding.osmMap.clearCache()
							dialog.dismiss()
						}
					}
			)
		}

		binding.rvEvents.layoutManager = LinearLayoutManager(context)
		// The row callback does nothing when openTaskHandler is null. Otherwise it dismisses the
		// sheet first, then converts the Long planned date to a TimeX for the handler.
		binding.rvEvents.adapter = RVAdapter(
				list = events,
				context = context,
		) { taskId, plannedDate ->
			if (openTaskHandler != null) {
				dialog.dismiss()
				openTaskHandler(taskId, TimeX.getAsTimeX(plannedDate))
			}
		}

		binding.osmMap.setRoundRect {
			3 to context.resources.getDimensionInPx(R.dimen.dimenBottomSheetDialogCornerRadius)
		}

		binding.osmMap.setTileSource(TileSourceFactory.MAPNIK)
		binding.osmMap.setMultiTouchControls(true)
		binding.osmMap.setTilesScaledToDpi(true)
		// DelayedMapListener waits 500 ms, so a burst of scroll or zoom events runs the
		// vandal-zone check only after the movement pauses.
		binding.osmMap.addMapListener(
			DelayedMapListener(
				object : MapListener {
					override fun onScroll(event: ScrollEvent): Boolean {
						showOrHideFabWarn(binding, vzList)
						return true
					}

					override fun onZoom(event: ZoomEvent): Boolean {
						showOrHideFabWarn(binding, vzList)
						return true
					}
				},
				500
			)
		)
		// Taking over touch interception stops the bottom sheet from treating a map pan as a drag
		// of the sheet itself.
		binding.osmMap.setOnTouchListener { v, event ->
			v.parent.requestDisallowInterceptTouchEvent(true)
			v.onTouchEvent(event)
		}

		val markerVendor = context.drawableFromRes(R.drawable.ic_marker_vendor)
		val markerVendorGrey = context.drawableFromRes(R.drawable.ic_marker_vendor_green)
		val markerYes = context.drawableFromRes(R.drawable.ic_marker_check)
		val markerNo = context.drawableFromRes(R.drawable.ic_marker_check_far)
		val vendorAreaRadius = Vendor.dbGetAreaRadius(vendorId)
		// Only marker positions go into the box (vendor, user and events); the endpoints of the
		// dashed lines add nothing to it.
		val boundingBox = GeoBoundingBox()

			// vendorLatLon
		if (vendorLatLon != null && vendorLatLon.isValid()) {
			val vendorGeoPoint = vendorLatLon.toGeoPoint
			val lineColor = context.colorFromRes(R.color.map_event_line)
			val lineDashEffect = DashPathEffect(floatArrayOf(40f, 20f), 0f)

			// lines vendorLatLon - events
			for (event in events) {
				// Events without valid coordinates get no line, because both points are needed.
				if (event.event?.latLon?.isValid() != true) continue

				Polyline().apply {
					addPoint(vendorGeoPoint)
					addPoint(event.event?.latLon?.toGeoPoint)

					outlinePaint.pathEffect = lineDashEffect
					outlinePaint.color = lineColor
				}.also {
					binding.osmMap.overlays.add(it)
				}
			}

			// lines userLatLon - vendorLatLon
			if (userLatLon != null && userLatLon.isValid()) {
				Polyline().apply {
					addPoint(vendorGeoPoint)
					addPoint(userLatLon.toGeoPoint)

					outlinePaint.pathEffect = lineDashEffect
					outlinePaint.color = lineColor
				}.also {
					binding.osmMap.overlays.add(it)
				}
			}
		}

			// vendorLatLon as marker
		if (vendorLatLon != null && vendorLatLon.isValid()) {
			Marker(binding.osmMap).apply {
				position = vendorLatLon.toGeoPoint
				// The vendor icon switches to the second drawable as soon as at least one task has
				// an event; when no task has one, the plain vendor marker is used.
				icon = if (events.all { it.event == null }) markerVendor
					else markerVendorGrey
				title = Vendor.dbGet(vendorId)?.name?.firstWords(maxLength = 70, count = 5)
				setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
			}.also {
				boundingBox.add(it.position)
				binding.osmMap.overlays.add(it)
			}
		}

			// userLatLon as marker
		if (userLatLon != null && userLatLon.isValid()) {
			Marker(binding.osmMap).apply {
				position = userLatLon.toGeoPoint
				icon = context.drawableFromRes(R.drawable.ic_marker_user)
				title = context.getString(R.string.you)
				setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
			}.also {
				boundingBox.add(it.position)
				binding.osmMap.overlays.add(it)
			}
		}

			// events coordinates
		for (event in events) {
			if (event.event?.latLon?.isValid() != true) continue
			val latLon = event.event?.latLon ?: continue
				// true - event is nearby vendor
			val inRange = vendorLatLon.distanceAndCheckRadius(latLon, vendorAreaRadius).second

			Marker(binding.osmMap).apply {
				position = latLon.toGeoPoint
				icon = if (inRange) markerYes else markerNo
				title =
						(event.event?.time ?: event.time).toStringTimeHHMM() +
								" - " +
								event.name.firstWords(
										maxLength = 100,
										count = 10)
				setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
			}.also {
				boundingBox.add(it.position)
				binding.osmMap.overlays.add(it)
			}
		}


		// Zoom choice: an empty box hides the map. One point, for example only the vendor with no
		// events, centres at zoom 16. Two or more points fit the box, padded by the vendor
		// marker's size so that markers at the edges are not cut off.
		if (!boundingBox.isEmpty()) {
			if (boundingBox.containsOnlyOnePoint()) {
				// With a single point and no tasks at all, the separator under the map is hidden
				// because the list is empty.
				if (events.isEmpty()) {
					binding.bottomLine.visibility = View.GONE
				}
				binding.osmMap.controller.setZoom(16.0)
				binding.osmMap.controller.setCenter(boundingBox.topLeft())
				binding.osmMap.invalidate()
			}
			else {
				// zoomToBoundingBox needs the map's measured size, which is still zero before
				// layout, so the fit is posted to run after the view is laid out.
				binding.osmMap.post {
					if (markerVendor != null) {
						binding.osmMap.zoomToBoundingBox(
								boundingBox.toOSMBoundingBoxPaddedForMarker(
										binding.osmMap,
										markerVendor.intrinsicWidth,
										markerVendor.intrinsicHeight),
								false)
					} else {
						binding.osmMap.invalidate()
					}
				}
			}
		} else {
			// When there is nothing to place, the map and the route button are hidden and the
			// title is shown in their place.
			binding.osmMap.visibility = View.GONE
			binding.inFab.root.visibility = View.GONE
			binding.tvTitle.visibility = View.VISIBLE
		}

		dialog.show()
		return dialog
	}

		private fun showOrHideFabWarn(
				binding: BottomDialogMapAndVendorEventsBinding,
				vzList: List<VandalZone>
		) = binding.osmMap.post {
			// The call is posted so it reads the map's viewport after the current scroll or zoom
			// has been applied. VandalZone.contains then decides whether the warning button fades
			// in or out.
			binding.inFabWarn.root.showOrHide(
					VandalZone.contains(vzList, binding.osmMap),
					animated = true)
		}
}
