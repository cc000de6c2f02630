/*
 * Builds and shows a bottom-sheet dialog for one vendor. The dialog shows the vendor's name and
 * address, a default photo or an add-photo button, and a list of the vendor's tasks and events for
 * the day of forEventsTime. show() creates the BottomSheetDialog, registers it with dialogHelper
 * and calls updateDialog, which reads the vendor, photos, planned tasks, Tasks rows and Events
 * rows and merges them into one TaskForMap list. RVAdapter draws that list; tapping a row
 * dismisses the dialog and passes the task id and planned date to openTaskHandler. When
 * forEventsTime is null the list stays empty.
 */
package com.renvabex.tochki.entities.routes.todoList

import android.content.Context
import android.graphics.Paint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.databinding.BottomDialogGroupTasksBinding
import com.renvabex.tochki.databinding.MapListItemTaskBinding
import com.renvabex.tochki.entities.routes.vplan.VPlan
import com.renvabex.tochki.entities.tasks.taskResultType.TaskResultType
import com.renvabex.tochki.entities.tasks.taskType.TaskType
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.photos.NetVendorPhotoLoader
import com.renvabex.tochki.entities.vendors.photos.PhotoViewActivity
import com.renvabex.tochki.entities.vendors.photos.VendorPhoto
import com.renvabex.tochki.settings.Tariff
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.toStringTimeHHMM
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.UUIDx
import com.renvabex.tochki.util.dismissDelayed
import com.renvabex.tochki.util.setTooltipTextCompat
import com.renvabex.tochki.util.setRoundRect
import com.renvabex.tochki.util.extGetActivity
import com.renvabex.tochki.util.mutableCopyOf
import com.renvabex.tochki.util.getDimensionInPx
import com.renvabex.tochki.util.toSQLiteString
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.geo.isValid
import com.renvabex.tochki.util.geo.LatLon
import com.renvabex.tochki.util.log.Logs
import org.osmdroid.config.Configuration
import java.util.UUID

/*
    Создаём диалог групп заданий
*/

class GroupTasksDialog (
        val context: Context,
        private val vendorId: UUID,
        private val forEventsTime: TimeX?,
        private val dialogHelper: DialogHelper,
        private val openTaskHandler: ((UUID, TimeX/*of event*/, Boolean) -> Unit)?,
        private val makeNewPhotoHandler: ((UUID) -> Unit)?
    ) {

        /**
         * Inflated once when the object is built, so updateDialog writes into the same views that
         * show() puts into the dialog.
         */
        private val binding = BottomDialogGroupTasksBinding.inflate(LayoutInflater.from(context))

        fun show() {
            // User agent для osmdroid
            Configuration.getInstance().setUserAgentValue(context.packageName)
            // The dialog is stored in dialogHelper and passed to setOnShowBottomDialog before
            // updateDialog runs, and content is bound before show(), so the sheet opens already
            // filled. The Boolean from updateDialog is not checked, so an unknown vendor still
            // shows the dialog with the layout as inflated.
            val vDialog = BottomSheetDialog(context)
            vDialog.setContentView(binding.root)
            dialogHelper.bottomDialog = vDialog
            DialogHelper.setOnShowBottomDialog(vDialog)
            updateDialog(vDialog)
            vDialog.show()
        }

        /**
         * Fills every part of the layout and returns true, or returns false at once, with nothing
         * bound, when Vendor.dbGet finds no vendor for vendorId. The dialog is passed in so that
         * click handlers can close it.
         */
        private fun updateDialog(vDialog: BottomSheetDialog): Boolean {

            // Vendor

            val vendor = Vendor.dbGet(vendorId) ?: return false
            binding.tvTitle.text = vendor.name
            // An empty address is replaced by the without_address string, so the subtitle is never
            // blank.
            binding.tvSubTitle.text = vendor.address.ifEmpty { context.getString(R.string.without_address) }

            // Foto

            val photos = VendorPhoto.dbGetListOnTariff(vendorId)
            // There are three photo states. No photos and a tariff that allows adding shows the
            // add-photo button. No photos without that permission hides both photo views. Any
            // photo shows the default one with a click handler.
            if (photos.isEmpty()) {
                binding.ivPhoto.visibility = View.GONE
                if (Tariff.current.canAddPhotos) {

                    binding.ivAddPhoto.visibility = View.VISIBLE
                    binding.vAddPhotoForeground.visibility = View.VISIBLE
                    binding.vAddPhotoForeground.setTooltipTextCompat(context.getString(R.string.hint_vendor_event_add_new_photo))
                    // The dialog is closed with dismissDelayed before the handler runs. When
                    // makeNewPhotoHandler is null, the tap only closes the dialog.
                    binding.vAddPhotoForeground.setOnClickListener {
                        // просто выходим из диалога
                        vDialog.dismissDelayed()
                        // создание новой фотографии
                        if (makeNewPhotoHandler != null) {
                            makeNewPhotoHandler.invoke(vendorId)
                        }
                    }
                } else {
                    binding.ivAddPhoto.visibility = View.GONE
                    binding.vAddPhotoForeground.visibility = View.GONE
                }
            } else {

                binding.ivAddPhoto.visibility = View.GONE
                binding.vAddPhotoForeground.visibility = View.GONE

                val ivPhoto = binding.ivPhoto
                ivPhoto.visibility = View.VISIBLE
                ivPhoto.setRoundRect {
                    1 to ivPhoto.context.resources.getDimensionInPx(R.dimen.dimenBottomSheetDialogCornerRadius)
                }
                // getDefault can return null, and then ivPhoto stays visible with no image set.
                // When the chosen photo isNotReady, a network load is started and the local file
                // is drawn anyway. The subscription below redraws it once the load arrives.
                with(VendorPhoto.getDefault(photos)) {
                    if (this != null) {
                        if (isNotReady) NetVendorPhotoLoader.load(vendorId, id)
                        Draw.setImageWithGlide(ivPhoto, file())
                    }
                }
                with(binding.vPhotoForeground) {
                    setRoundRect { 1 to context.resources.getDimensionInPx(R.dimen.dimenBottomSheetDialogCornerRadius) }
                    setOnClickListener {
                        Logs.i("vPhotoForeground", "Click!")
                        // Opens the photo viewer on the default photo, with 0L and true passed as
                        // given, then closes this dialog. With no default photo, the tap only
                        // closes the dialog.
                        VendorPhoto.getDefault(photos)?.let { PhotoViewActivity.open(context, vendorId, 0L, it.id, true) }
                        vDialog.dismiss()
                    }
                }

                // приём события о загрузке новой фотки с сервера и перерисовка на экране

                context.extGetActivity()?.let {
                    // The subscription is bound to the activity found from context and is skipped
                    // when none is found. An update redraws ivPhoto only if it is for this vendor,
                    // has a file name, and its photoId equals the id of the default photo from the
                    // same list. Loads of other photos are therefore ignored.
                    NetVendorPhotoLoader.visorOnNetLoadedPhoto.subscribe(it) { dwp ->
                        if (dwp != null
                                && vendorId == dwp.vendorId
                                && dwp.fileName != null
                        ) {
                            VendorPhoto.getDefault(photos)?.let { defaultPhoto ->
                                if (dwp.photoId == defaultPhoto.id) {
                                    Draw.setImageWithGlide(
                                        binding.ivPhoto,
                                        VendorPhoto.getFile(dwp.fileName)
                                    )
                                }
                            }
                        }
                    }
                }

            }

            // Открытие карточки поставщика

            with(binding.vVendorForeground) {
                setRoundRect{ 3 to context.resources.getDimensionInPx(R.dimen.dimenBottomSheetDialogCornerRadius) }
                setOnClickListener {
                    // Opens the vendor card with false as the third argument, then closes this
                    // dialog.
                    Vendor.open(rootView.context, vendorId, false)
                    vDialog.dismiss()
                }
            }

            // Сам список

            val list = mutableListOf<TaskForMap>()
            // The list is built only when a day is given. Steps 0 to 4 run in this order because
            // step 2 looks up entries added by steps 0 and 1 by taskId, and step 3 needs the
            // events attached in step 2.
            if (forEventsTime != null) {
                // Both queries below use time >= startOfDay AND time < endOfDay, so an item
                // exactly at endOfDay belongs to the next day.
                val (startOfDay, endOfDay) = RTime.startAndEndOfDay(forEventsTime.time)

                // 0. Все задачи за день (в русле плана)

                val vPlannedTasks = VPlan.dbGetVPTasks(TimeX.getAsTimeX(startOfDay), true)
                // Planned tasks for the day are filtered to this vendor in memory. Each entry is
                // marked planned, gets done = 0 and typeId UUID(0L, 0L), and keeps its time as
                // plannedDate, so a tap opens the task at that date.
                vPlannedTasks?.forEach {
                    if (it.vendorId == vendorId) {
                            list.add(
                                    TaskForMap(
                                            taskId = it.id,
                                            plannedDate = it.time.time,
                                            typeId = UUID(0L, 0L),
                                            time = it.time.time,
                                            name = it.comments,
                                            planned = true,
                                            isInFuture = false,
                                            done = 0,
                                            event = null
                                    )
                            )
                    }
                }

                // 1. Задачи за день (незапланированные)

                val query1 = "SELECT id, time, name, source, done, typeId, vpTaskID FROM Tasks WHERE time >= $startOfDay AND time < $endOfDay AND archive <> 1 AND vendorId = ${vendorId.toSQLiteString()} ORDER BY time"
                RDatabase.getInstance(MainApplication.context).use {
                    val cursor = rawQuery(query1, null)
                    while (cursor.moveToNext()) {
                        val done = cursor.getInt(4)
                        // A blob that is null or not 16 bytes long falls back to UUID(0L, 0L)
                        // instead of going to UUIDx.fromBytes. The same guard is applied to every
                        // UUID column below.
                        val vpTaskId = cursor.getBlob(6).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0L, 0L) }
                        // A Tasks row is added only if isEmpty() holds for its vpTaskID or it has
                        // done != 0. For example, a row with a 16-byte vpTaskID and done = 0 is
                        // skipped, leaving step 0's entry for the planned task. The same row with
                        // done = 1 is added.
                        if (vpTaskId.isEmpty() || done != 0) {
                            // Entries from this step have plannedDate 0L, and planned is taken
                            // from the source column being non-zero.
                            list.add(
                                    TaskForMap(
                                            taskId = cursor.getBlob(0).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0L, 0L) },
                                            plannedDate = 0L,
                                            typeId = cursor.getBlob(5).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0L, 0L) },
                                            time = cursor.getLong(1),
                                            name = cursor.getString(2),
                                            planned = cursor.getInt(3) != 0,
                                            isInFuture = false,
                                            done = done,
                                            event = null
                                    ))
                        }
                    }
                    cursor.close()
                }

                // 2. События за день (небольшая хитрая выборка)

                val query2  = """
                    SELECT t1.time, t2.id, t2.time, t2.name, t1.comments, t1.lat, t1.lon, t2.source, t2.done, t2.typeId, t1.objectId, t1.typeId  
                    FROM Events AS t1 LEFT JOIN Tasks AS t2 ON t1.TaskId = t2.id 
                    WHERE t1.time >= $startOfDay AND t1.time < $endOfDay AND t1.archive = 0 AND t2.done <> 0 AND t2.vendorId = ${vendorId.toSQLiteString()} ORDER BY t1.time
                """.trimIndent()
                RDatabase.getInstance(MainApplication.context).use {
                    // Each event of the day is joined to its task. The WHERE conditions on t2 keep
                    // only events whose task belongs to this vendor and has done != 0, ordered by
                    // event time.
                    val cursor = rawQuery(query2, null)
                    while (cursor.moveToNext()) {
                        val taskId = cursor.getBlob(1).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0L, 0L) }
                        // A linear search matches the event's task against entries from steps 0
                        // and 1. If a Tasks row from step 1 matches, the event is attached to it.
                        // Otherwise a new entry with isInFuture = true is built from the task
                        // columns.
                        var taskForMap = list.firstOrNull { it.taskId == taskId }
                        if (taskForMap == null) {
                            taskForMap = TaskForMap(
                                    taskId = taskId,
                                    plannedDate = 0L,
                                    typeId = cursor.getBlob(9).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0L, 0L) },
                                    time = cursor.getLong(2),
                                    name = cursor.getString(3),
                                    planned = cursor.getInt(7) != 0,
                                    isInFuture = true,
                                    done = cursor.getInt(8),
                                    event = null
                            )
                            list.add(taskForMap)
                        }
                        // An entry holds only one event. A later event for the same task
                        // overwrites the earlier one with an error log, and because rows come
                        // ordered by t1.time, the latest event of the day is the one kept.
                        if (taskForMap.event != null) {
                            Logs.e("MapEventsDialog", "show(): replaced event ${taskForMap.event}!")
                        }
                        // A blank comment becomes the without_comment string. isFromMT is true
                        // only when objectId is a 16-byte blob whose UUID is not isEmpty().
                        val event = EventForMap(
                                time = cursor.getLong(0),
                                comments = cursor.getString(4).let { if (it.isBlank()) context.getString(R.string.without_comment) else it },
                                latLon = LatLon(cursor.getDouble(5), cursor.getDouble(6)),
                                isFromMT = cursor.getBlob(10).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else null }.let { if (it != null && it.isEmpty()) null else it } != null,
                                typeId = cursor.getBlob(11).let { if (it != null && it.size == 16) UUIDx.fromBytes(it) else UUID(0L, 0L) }
                        )
                        taskForMap.event = event
                    }
                    cursor.close()
                }

                // 3. Определяем, есть ли запланированное

                var idxOfPlannedTask = -1
                // Only whether any planned entry exists matters; the index itself is not used
                // further.
                for ((idx, eventForMap) in list.withIndex()) {
                    if (eventForMap.planned) {idxOfPlannedTask = idx; break}
                }
                if (idxOfPlannedTask != -1) {
                    // When at least one entry is planned, every entry whose event has isFromMT
                    // becomes planned too. For example, with entry A planned and entry B unplanned
                    // but carrying an isFromMT event, B is switched to planned and its label is
                    // hidden.
                    list.forEach { if (it.event != null && it.event!!.isFromMT) it.planned = true }
                }

                // 4. Делаем сортировку, если есть что сортировать

                if (list.size > 1) {
                    // The sort key is the event time when there is an event, else the task time.
                    // sortBy is stable, so equal keys keep the merge order. For example, a task at
                    // 10:00 with an event at 09:30 sorts before a task at 09:45 with no event.
                    list.sortBy { it.event?.time ?: it.time }
                }
            }

            with(binding.rvEvents) {
                layoutManager = LinearLayoutManager(context)
                adapter = RVAdapter(
                        list,
                        context,
                        { taskId, plannedDate ->
                            if (openTaskHandler != null) {
                                // The dialog is closed first, then the task is opened with
                                // plannedDate as the event time and true. For entries from steps 1
                                // and 2, plannedDate is 0L. Without openTaskHandler, a tap does
                                // nothing.
                                vDialog.dismiss()
                                openTaskHandler.invoke(taskId, TimeX.getAsTimeX(plannedDate), true)
                            }
                        }
                )
            }

            return true
        }

        /**
         * One event attached to a TaskForMap. A latLon that is not isValid() shows the
         * no-coordinates mark, and isFromMT feeds step 3.
         */
        data class EventForMap (
                val time: Long,                   // Время события
                val comments: String,             // Название события
                val latLon: LatLon,
                val isFromMT: Boolean,
                val typeId: UUID
        )

        /**
         * One row of the list. planned and event are var because steps 2 and 3 change them after
         * the entry is created. plannedDate is non-zero only for entries from step 0.
         */
        data class TaskForMap (
                val taskId: UUID,
                val plannedDate: Long,
                val typeId: UUID,
                val time: Long,                   // Время задания
                val name: String,                 // Название задания
                var planned: Boolean,             // Запланировано ли (true) или нет (false)
                val isInFuture: Boolean,          // В будущем произошло (true) или завершено (false)
                var done: Int,                    // Результат задачи (0, 1, 2)
                var event: EventForMap?           // Соответствующее завершённой задаче событие
        )

        /**
         * Holds its own list made with mutableCopyOf, plus a task type cache that supplies type
         * names and the archive check. mOnClick receives the item's taskId and plannedDate.
         */
        private class RVAdapter(
                list: List<TaskForMap>,
                context: Context,
                private val mOnClick: (UUID, Long) -> Unit
        ) :
                RecyclerView.Adapter<RVAdapter.TaskViewHolder>()
        {

            private val mList = list.mutableCopyOf()
            override fun getItemCount() = mList.size
            override fun getItemViewType(position: Int) = 0
            private val mTaskTypesCache = TaskType.TaskTypesCache(true)

            init {
                // The cache is filled once, from the database, while the adapter is being
                // constructed.
                mTaskTypesCache.dbReload(context, "RVAdapter.init")
            }

            inner class TaskViewHolder internal constructor(val binding: MapListItemTaskBinding): RecyclerView.ViewHolder(binding.root)

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
                val binding = MapListItemTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                val vvh = TaskViewHolder(binding)
                /**
                 * The listener is set once per holder, and the position is read at click time.
                 * absoluteAdapterPosition can be RecyclerView.NO_POSITION (-1) while the holder is
                 * unbound, hence the range check before indexing.
                 */
                binding.clItemContent.setOnClickListener {
                    if (vvh.absoluteAdapterPosition in 0 until this.mList.size) {
                        val item = this.mList[vvh.absoluteAdapterPosition]
                        this.mOnClick(item.taskId, item.plannedDate)
                    }
                }
                return vvh
            }

            override fun onBindViewHolder(vh: TaskViewHolder, position: Int) {

                val item = this.mList[position]
                val binding = vh.binding

                // верхняя граница

                if (position == 0) {
                    // The first row hides its top connector line, and every other row shows it.
                    // Both branches are set because holders are recycled.
                    binding.vTopLine.visibility = View.INVISIBLE
                } else {
                    binding.vTopLine.visibility = View.VISIBLE
                }

                // задача сделана или отменена или планируется сделать

                when (item.done) {
                    // Only done values 0, 1 and 2 get an icon from TaskResultType. Any other value
                    // hides the icon with INVISIBLE, which keeps its space in the row, and logs an
                    // error.
                    0, 1, 2 ->
                    {
                        binding.ivDone.visibility = View.VISIBLE
                        binding.ivDone.setImageDrawable(TaskResultType.iconDrawable(binding.root.context, item.done))
                    }
                    else ->
                    {
                        binding.ivDone.visibility = View.INVISIBLE
                        Log.e("VendorTasksAdapter", "Unknown task.done = ${item.done}")
                    }
                }

                // запланировано ли

                if (item.planned) {
                    // Label rules: planned entries hide the label. Unplanned entries from step 2
                    // (isInFuture) show the day of their task time. All other unplanned entries
                    // show the unplanned label.
                    binding.tvUnPlanned.visibility = View.GONE
                } else if (item.isInFuture) {
                    binding.tvUnPlanned.text = RTime.dayToStringDetail(item.time, true)
                    binding.tvUnPlanned.visibility = View.VISIBLE
                } else {
                    binding.tvUnPlanned.text = binding.root.context.getString(R.string.label_unplanned)
                    binding.tvUnPlanned.visibility = View.VISIBLE
                }

                // нет координаты

                binding.tvNoCoordinates.visibility = if (item.event != null && !item.event!!.latLon.isValid()) View.VISIBLE else View.GONE

                // время и название

                val taskNameFixed = item.name.let { it.ifBlank { vh.itemView.context.getString(R.string.task_not_named) } }
                // The time shown as HH:MM is the event time when present, otherwise the task time,
                // followed by a dash and the name. A blank name is replaced by the task_not_named
                // string.
                binding.tvTaskName.text = (item.event?.time ?: item.time).toStringTimeHHMM() + " — " + taskNameFixed

                // тип задачи

                if (item.typeId.isEmpty()) {
                    binding.tvTaskType.visibility = View.GONE
                } else {
                    // A type the cache cannot find (null) or an archived type is struck through,
                    // and otherwise the flag is removed. Removing the flag matters because a
                    // recycled holder keeps the paint flags of its previous row.
                    val taskType = mTaskTypesCache.get(item.typeId)
                    binding.tvTaskType.text = mTaskTypesCache.getColoredName(item.typeId)
                    binding.tvTaskType.visibility = View.VISIBLE
                    // делаем зачёркнутым для архивных
                    binding.tvTaskType.paintFlags = if (taskType == null || taskType.archive) {
                        binding.tvTaskType.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    } else {
                        binding.tvTaskType.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    }
                }

                // Комментарий

                if (item.event?.comments.isNullOrBlank()) {
                    // Comments come only from the attached event, so entries without an event, or
                    // with a blank comment, hide this view.
                    binding.tvComments.visibility = View.GONE
                } else {
                    binding.tvComments.visibility = View.VISIBLE
                    binding.tvComments.text = item.event?.comments
                }

            }

        }

}
