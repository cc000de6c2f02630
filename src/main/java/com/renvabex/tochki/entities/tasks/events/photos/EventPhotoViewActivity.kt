/*
 * Shows the photos of one task as a swipeable full-screen pager, opening at the photo whose id
 * came in the launch intent. onCreate reads both ids and loads the task's photos into mList. It
 * hands them to a FragmentStateAdapter whose page count is the list size and which builds one
 * EventPhotoFragment per position. Two subscriptions then keep mList current: one swaps an old
 * photo id for a new one, the other stores a downloaded file name and asks the attached fragment
 * showing that index to redraw. A zoom hint toast repeats until a persisted counter passes 2.
 */
package com.renvabex.tochki.entities.tasks.events.photos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.Draw.dpToPx
import com.renvabex.tochki.util.className
import com.renvabex.tochki.util.getUUID
import com.renvabex.tochki.util.isIndex
import com.renvabex.tochki.util.putExtras
import com.renvabex.tochki.util.setPortraitOrientation
import com.renvabex.tochki.util.setTitleAndOnBackHandler
import com.renvabex.tochki.util.toByteArray
import java.util.UUID

class EventPhotoViewActivity : FragmentActivity() {

    /**
     * Built at construction, before onCreate, but it reads mList on every call, so the list
     * assigned in onCreate is what the pager sees.
     */
    private val mFragmentsCollectionAdapter: FragmentsCollectionAdapter = FragmentsCollectionAdapter(this)
    internal lateinit var mViewPager: ViewPager2
    /**
     * Shared by the pager adapter and both subscriptions; entries are only replaced by index,
     * never inserted or removed, so page positions do not shift.
     */
    internal var mList = mutableListOf<EventPhoto>()
    /**
     * Nil UUID until onCreate reads the intent; used to ignore downloads that belong to other
     * tasks.
     */
    private var taskId = UUID(0L, 0L)


    object Extra {
        const val TASK_ID = "TaskId"
        const val PHOTO_ID = "PhotoId"
    }

    companion object {

        private val LOG_TAG = className(this)

        /**
         * Both ids travel as byte arrays and are read back with getUUID in onCreate.
         */
        fun open(context: Context, taskId: UUID, photoId: UUID) {
            context.startActivity(
                Intent(context, EventPhotoViewActivity::class.java).putExtras(
                    Extra.TASK_ID to taskId.toByteArray(),
                    Extra.PHOTO_ID to photoId.toByteArray()
                )
            )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setPortraitOrientation()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_pager_view)

        taskId = intent.getUUID(Extra.TASK_ID)
        val startPhotoId = intent.getUUID(Extra.PHOTO_ID)

        //загружаем фотки
        findViewById<Toolbar>(R.id.abPhotoView).setTitleAndOnBackHandler(getString(R.string.photos))
        // The order of this list fixes the order of the pages.
        mList = EventPhoto.dbGetList(taskId).toMutableList()

        mViewPager = findViewById<ViewPager2>(R.id.viewPager).apply {
            adapter = mFragmentsCollectionAdapter
            registerOnPageChangeCallback(mOnPageChangedListener)
            // Leaves a 6 dp gap between neighbouring pages while swiping.
            setPageTransformer(MarginPageTransformer(6f.dpToPx))
            // Keeps one page on each side alive, so neighbour fragments are among
            // supportFragmentManager.fragments and can be refreshed by the download handler below.
            offscreenPageLimit = 1
        }

        val pos = mList.indexOfFirst { it.id == startPhotoId }

        // Position 0 is already the pager's default, so no jump is made there; false switches
        // without animation.
        if (pos != 0) {
            mViewPager.setCurrentItem(pos, false)
        }


        //подписываемся, чтобы временные UUID заменить на постоянные
        EventPhoto.visorOnNetChangedPhotoId.subscribe(this) { ids ->
            ids ?: return@subscribe
            // The list change is posted to the UI thread, where the adapter also reads mList. For
            // example, an old id found at index 3 makes mList[3] a copy carrying the new id, with
            // its other fields unchanged.
            runOnUiThread {
                val pos = mList.indexOfFirst { it.id == ids.oldId }
                pos.isIndex { index ->
                    val photo = mList[index]
                    mList[index] = photo.copy(id = ids.newId)
                }
            }
        }


        //ловим сообщение о том, что что-то загрузилось из сети
        //мб, это - то, что мы пытаемся показать?
        NetEventPhotoLoader.visorOnNetLoadedPhoto.subscribe(this) { fileInfo ->
            fileInfo ?: return@subscribe

            //загрузка относится к текущей задаче?
            if (taskId != fileInfo.taskId) return@subscribe
            // A download report without a file name has nothing to show, so it is ignored.
            if (fileInfo.fileName == null) return@subscribe

            val fileName = fileInfo.fileName
            val index = mList.indexOfFirst { it.id == fileInfo.photoId }
            // The block runs with the found position; a photo that is not in this task's list
            // gives no update.
            index.isIndex { ind ->
                mList[ind].fileName = fileName

                //фоточка может быть "развернута"
                //ищем среди загруженных фрагментов, если тот, где необходима запрошенная фоточка
                //то, заполняем
                val fragments = supportFragmentManager.fragments
                for (f in fragments) {
                    if (f is EventPhotoFragment) {
                        // Only an added, non-detached fragment showing position ind is redrawn;
                        // fragments for other positions are left alone.
                        if (f.getPhotoIndex() == ind && !f.isDetached && f.isAdded) {
                            f.updatePhoto()
                        }
                    }
                }
            }
        }


        //ябы не мешал
        if (!Settings.UserExperience.knowsHowToZoomPhoto) {
            // Counted once per opening while the flag is false. Starting from 0, the first and
            // second openings show the toast, and the third sets the flag, so the hint stops.
            Settings.UserExperience.knowsHowToZoomPhotoToastCounter++
            if (Settings.UserExperience.knowsHowToZoomPhotoToastCounter > 2) {
                Settings.UserExperience.knowsHowToZoomPhoto = true
            } else {
                MainApplication.oneToast(
                    getString(R.string.hint_double_click_zoom_photo),
                    true
                )
            }
        }

    }


    /**
     * Колбэк для отслеживания пейджера
     */
    private val mOnPageChangedListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
        }
    }


    /**
     * The page count follows mList.size, and each page is given only its position.
     */
    inner class FragmentsCollectionAdapter(activity: FragmentActivity) :
        FragmentStateAdapter(activity) {

        override fun getItemCount(): Int {
            return mList.size
        }

        override fun createFragment(position: Int): Fragment {
            return EventPhotoFragment(position)
        }
    }


}
