/*
 * Shows task routes as a horizontally paged list of days, one DayRouteFragment per page, with a
 * day selector, the provider header, a track-length line and a distance status line. PagesDataList
 * holds the date and selected route of every page and which page is current. The pager callback,
 * the day selector and the save/restore code each change that current index, then refresh the
 * matching page and the header. The selected date and route outlive a screen change through
 * companion statics and the fragment arguments, written in onPause and read in onCreate and
 * onResume. Page fragments are looked up in the activity's fragment manager because the pager
 * adapter is built on the activity.
 */
package com.renvabex.tochki.entities.routes.routesFragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.data.RDatabase
import com.renvabex.tochki.data.deleteOldTasksAndEvents
import com.renvabex.tochki.databinding.FragmentRoutesBinding
import com.renvabex.tochki.entities.provider.Provider
import com.renvabex.tochki.entities.routes.todoList.ActualTrack
import com.renvabex.tochki.entities.routes.todoList.MapTrackActivity
import com.renvabex.tochki.entities.routes.todoList.TodoList
import com.renvabex.tochki.entities.routes.todoList.WalkmanWrapper
import com.renvabex.tochki.geoEvents.EventHandler
import com.renvabex.tochki.net.Net
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.trackingService.TrackingService
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.Draw.dpToPx
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.RTime.dt
import com.renvabex.tochki.util.RTime.dtz
import com.renvabex.tochki.util.TimeX
import com.renvabex.tochki.util.distanceMetersToString
import com.renvabex.tochki.util.getUUIDNullable
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.isNotAvailable
import com.renvabex.tochki.util.isNotEmpty
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.showOrHide
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toastErrDebug
import com.renvabex.tochki.util.vibrate
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.DaySelector
import com.renvabex.tochki.workSchedule.WorkSchedule
import java.util.UUID
import kotlin.math.abs
import kotlin.math.sign

/** В этом фрагменте отображается список задач по дням в виде [androidx.viewpager2.widget.ViewPager2]<br></br> <br></br>
 * С помощью [FragmentsCollectionAdapter] создаются фрагменты [DayRouteFragment] с данными для этих дней<br></br>
 * <br></br>
 * Сами данные хранятся в [.mPagesDataList]<br></br>
 * <br></br>
 */
class RoutesFragment : Fragment() {

    /**
     * Assigned only in onViewCreated, and only when an activity is attached; the pager callbacks
     * and day selector callbacks use it afterwards.
     */
    private lateinit var mViewPager: ViewPager2
    /**
     * Non-null between onCreateView and onDestroyView; methods that can run outside that window go
     * through mBinding?. and do nothing when it is null.
     */
    private var mBinding: FragmentRoutesBinding? = null
    private var mDaySelector: DaySelector? = null
    private var mWalkman: WalkmanWrapper? = null

    /** Список данных для каждой страницы [androidx.fragment.app.Fragment] на соответствующую дату  */
    internal val mPagesDataList = PagesDataList()


    /**
     * Адаптер создаёт фрагменты для каждой страницы [DayRouteFragment]<br></br>
     * и показывает данные для каждого дня
     */
    inner class FragmentsCollectionAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

        // There is one page per entry of mPagesDataList, so the page count follows whatever time
        // range was set on it.
        override fun getItemCount(): Int {
            return mPagesDataList.size
        }

        // Only the position is handed to the page; the data for that day stays in mPagesDataList
        // under the same index.
        override fun createFragment(position: Int): Fragment {
            return DayRouteFragment.createNew(position)
        }
    }

    /**
     * Built in onViewCreated with the activity, so the page fragments it creates are held by the
     * activity's supportFragmentManager.
     */
    private lateinit var mFragmentsCollectionAdapter: FragmentsCollectionAdapter


    /**
     * Слушатель для отлова смены даты (перехода на новую страницу)<br></br>
     * <br></br>
     * Регистрируется в [.mViewPager]<br></br>
     */
    private val mOnPageChangedListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // The direction (-1, 0 or 1) must be taken before setCurrent moves the index. For
            // example, with current index 5 and a swipe to 6, the direction is 1 and page 7 is
            // refreshed below.
            val direction = (position - mPagesDataList.indexOfCurrent).sign
            mPagesDataList.setCurrent(position)

            super.onPageSelected(position)
            // Read after setCurrent, so the header and track length that updateStateInfo shows
            // belong to the newly selected day.
            val time = mPagesDataList[position].time
            updateStateInfo("onPageSelected($position, page.time=$time," +
                    "daySelectorOld=${mDaySelector?.let{it.selectedDay.dt}})")

            if (direction != 0) {
                // Допозагрузим следующую страницу, чтобы она была сразу видна при прокрутке
                val nextIndex = position + direction
                // At either end of the list there is no next page, so nothing is refreshed.
                if (nextIndex in mPagesDataList.indices) {
                    getPageFragment(nextIndex)?.let { fragment->
                        fragment.updatePageView()
                    }  ?: Logs.e("DayRouteFragment", "onPageSelected: getPageFragment(nextIndex=$nextIndex) is null!")
                }
            }
            Log.i("DayRouteFragment", "onPageSelected: " + mPagesDataList.indexOfCurrent)
        }
    }

    /**
     * One dialog slot for the screen; the click handlers below check it so that a second dialog is
     * not opened over a showing one.
     */
    internal val mDialogHelper = DialogHelper(this)

    internal fun dialogHelper(): DialogHelper = mDialogHelper

    // Обновляет выбор дня и длину трека; tag пишется в лог
    private fun updateStateInfo(tag: String) {
        Logs.i(LOG_TAG, "updateStateInfo($tag)")
        updateDaySelector()
        updateTrackLength()
    }

    /**
     * Data of the current page, so it changes whenever mPagesDataList.setCurrent or setForTime
     * runs.
     */
    private val routePageData: PagesDataList.RoutePageData
        get() = mPagesDataList.get()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Берём сохранённое состояние, а если его нет - аргументы фрагмента
        val bundle: Bundle? = savedInstanceState ?: arguments
        // With no stored date, the screen opens on the start of today.
        val dateTime = getExtraSelectedDate(bundle) ?: RTime.startOfDay(RTime.exact)
        val routeId = getExtraSelectedRoute(bundle)
        // The range is set first and the date chosen inside it. The route is restored after the
        // date, matching saveRoutesState, which stores the date and route of the same current
        // page.
        mPagesDataList.setTimeRange(TodoList.minTime, TodoList.maxTime)
        mPagesDataList.setForTime(TimeX.getAsTimeX(dateTime))
        if (routeId != null) {
            mPagesDataList.restoreRoute(routeId)
        }
        super.onCreate(savedInstanceState)

        Net.signalUserProfileUpdateCounter.subscribe(this) {
            // Signals that arrive while the screen is not shown are dropped; onResume refreshes
            // the provider and plan itself.
            if (!(isAdded && !isDetached && isVisible)) return@subscribe
            Logs.d("MainActivity", "Updated user profile counter = $it")
            updateProviderView(false)
            // Обновим план посещений если данные изменились
            TodoList.netGet { if (it) updateVisitPlanView() }
        }
    }

    /**
     * Moves the day selector to the current page's day and writes the detailed form of that day
     * into the collapsing header.
     */
    private fun updateDaySelector() {
        val time = selectedTime
        mDaySelector?.setSelectedDay(time.time, true)
        mBinding?.tvDateTime?.text = time.dayToStringDetail(true )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentRoutesBinding.inflate(inflater, container, false)
        mBinding = binding
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a binding there is nothing to wire, so only the base class runs.
        val binding = mBinding ?: return super.onViewCreated(view, savedInstanceState)

        // "Провайдер графика работ" на главный экран
        binding.inProvider.llProviderTitleGroup.setOnClickListener {
            if (mDialogHelper.dialog?.isShowing != true) {
                Provider.showInfoDialog(requireActivity(), true ) { mDialogHelper.dialog = it }
            }
        }

        // "Логотип"
        binding.inProvider.vLogoForeground.setOnClickListener {
            if (mDialogHelper.dialog?.isShowing != true) {
                Provider.showLogo(requireActivity() ) { mDialogHelper.dialog = it }
            }
        }


        // Выбор дня
        val s = DaySelector(
            binding.inDaySelector.btDayPrev,
            binding.inDaySelector.btDayNext,
            binding.inDaySelector.tvSelectedDay,
            mDialogHelper
        )
        // The selector offers the same day range that was given to mPagesDataList in onCreate.
        s.onGetRange {
            Pair(TodoList.minTime, TodoList.maxTime)
        }
        // A picked day jumps the pager without animation. notifyDataSetChanged and the explicit
        // updatePageView refresh pages that are already built, because they may still show data
        // from before the jump.
        s.onDaySelect {
            mPagesDataList.setForTime(TimeX.getAsTimeX(s.selectedDay))
            mViewPager.setCurrentItem(mPagesDataList.indexOfCurrent, false)
            mViewPager.adapter?.notifyDataSetChanged()
            getPageFragment()?.updatePageView()
            updateStateInfo("onDaySelect->${TimeX.getAsTimeX(s.selectedDay)}")
        }
        // Arrow buttons move one page with animation. onPageSelected then does the refresh, and a
        // move past either end is ignored.
        s.onNextPrev(fun(direction) {
            mPagesDataList.indexOfCurrent.let {
                val next = it + direction
                if (next in mPagesDataList.indices) {
                    mViewPager.setCurrentItem(next, true)
                }
            }
        })
        mDaySelector = s


        // Прозрачность даты зависит от того, насколько свёрнута панель
        binding.appbar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener {
                // i is zero when the bar is expanded and -totalScrollRange when it is fully
                // collapsed. With a range of 200, i = -100 gives alpha 0.5, so the date fades in
                // as the bar collapses.
                appBarLayout: AppBarLayout, i: Int ->
            val alpha = abs(i.toFloat() / appBarLayout.totalScrollRange)
            binding.tvDateTime.alpha = alpha
        })


        // 'Ход выполнения' и переход к карте треков
        mWalkman = WalkmanWrapper(binding.ivTrack)
         binding.groupShowTrack.setOnClickListener{
             // Найдём все треки в пределах 15 дней от этого экрана
             val idx = mPagesDataList.indexOfCurrent
             val paths = ArrayList<Pair<TimeX, UUID>>()
             if (idx in mPagesDataList.indices) {
                 val indexBackStart = (idx - 15).coerceAtLeast(mPagesDataList.indices.first)
                 val indexBackEnd = (idx + 15).coerceAtMost(mPagesDataList.indices.last)
                 for (i in indexBackStart..indexBackEnd) {
                     mPagesDataList[i].let {
                         if (it.selectedRouteId.isNotEmpty) {
                             paths.add(Pair(it.time, it.selectedRouteId))
                         }
                     }
                 }
             }

             // Покажем эти треки
             MapTrackActivity.open(it.context, selectedTime.time, paths)
         }

        // 'Расчёт дистанций' - нажатие скрывает сообщение
        binding.tvDistanceProgress.setOnClickListener {
            hideStatusCalculateDistances()
        }

        // Настройки -> Показывать провайдер в главном окне
        Settings.Main.visorShowProviderInMainWindow.subscribeAndInvoke(this) { visible ->
            val visibility = if (visible) View.VISIBLE else View.GONE
            // Both the whole provider block and its title group follow the setting.
            binding.inProvider.root.visibility = visibility
            binding.inProvider.llProviderTitleGroup.visibility = visibility
        }


        // Внутри экрана создаём список страниц, на каждой из которых будет свой [androidx.fragment.app.Fragment]
        activity?.let {
            mFragmentsCollectionAdapter = FragmentsCollectionAdapter(it)

            mViewPager = binding.viewPager
            mViewPager.adapter = mFragmentsCollectionAdapter
            mViewPager.registerOnPageChangeCallback(mOnPageChangedListener)
            // MarginPageTransformer adds this margin between neighbouring pages while swiping.
            val nextItemVisibleDp = 6f
            mViewPager.setPageTransformer(MarginPageTransformer(  nextItemVisibleDp.dpToPx)  )
            mViewPager.offscreenPageLimit = 3 // Предзагрузка соседних страниц
            // Opens on the page chosen in onCreate without animation; onPageSelected then syncs
            // the header.
            mViewPager.setCurrentItem(mPagesDataList.indexOfCurrent, false)
        }

        // true takes the full layout setup through WorkSchedule.UI.initView; later calls only
        // refresh the provider view.
        updateProviderView(true)
        updateVisitPlanView()


        if (activity is MainActivity) {
            (activity as MainActivity).setFabHint(getString(R.string.fab_main_hint_new_task))
        }

        super.onViewCreated(view, savedInstanceState)
    }


    override fun onResume() {
        // The date and route saved in onPause are applied again before the plan is reloaded.
        super.onResume()
        // Восстановим выбранный день и путь
        restoreRoutesState()

        updateProviderView(false)
        // Удалим старые задачи и события
        RDatabase.getInstance(MainApplication.context).deleteOldTasksAndEvents()

        // Обновим план посещений если данные изменились
        TodoList.netGet { if (it) updateVisitPlanView() }
    }

    override fun onPause() {
        // saveRoutesState reads the current page, so it is skipped once the view has been torn
        // down.
        if (mBinding != null)
            saveRoutesState()
        super.onPause()
    }


    /**
     * Finds the live page whose day starts exactly at time, in milliseconds. Page fragments left
     * over in the activity's manager are skipped when their index is no longer in the list, they
     * are detached, or they are not added. Returns null when no page matches.
     */
    private fun getPageFragmentByTime(time: Long): DayRouteFragment? {
        activity?.let {
            val fragments = it.supportFragmentManager.fragments
            for (fragment in fragments) {
                if (fragment is DayRouteFragment) {
                    // Не будем пытаться подготовить данные для неактуального фрагмента
                    if (fragment.pageIndex !in mPagesDataList.indices || fragment.isDetached || !fragment.isAdded) continue

                    if (mPagesDataList[fragment.pageIndex].time.time == time) {
                        return fragment
                    }
                }
            }
        }
        return null
    }


    /**
     * -1 means the current page. Other indices are first checked against the list, then matched
     * against each live DayRouteFragment's pageIndex, with the same filtering of stale fragments
     * as getPageFragmentByTime.
     */
    private fun getPageFragment(index: Int = -1): DayRouteFragment? {
        activity?.let {
            val actualIndex = if (index == -1) mPagesDataList.indexOfCurrent else index
            if (actualIndex in mPagesDataList.indices) {
                val fragments = it.supportFragmentManager.fragments
                for (fragment in fragments) {
                    if (fragment is DayRouteFragment) {
                        // Не будем пытаться подготовить данные для неактуального фрагмента
                        if (fragment.pageIndex !in mPagesDataList.indices || fragment.isDetached || !fragment.isAdded) continue

                        if (fragment.pageIndex == actualIndex) {
                            return fragment
                        }
                    }
                }
            }
        }
        return null
    }


    // При временном закрытии экрана сохраняем выбранный день
    // Восстанавливаем при возврате в этот фрагмент.
    // Это для возврата после перехода на другой экран
    private fun saveRoutesState() {
        // Stores the current page both in the companion statics, which outlive this fragment
        // instance, and in a fresh arguments bundle that replaces the old one. The route is stored
        // as a byte array under EXTRA_SELECTED_ROUTE.
        routePageData.let {
            // Сохраним дату и ID выбранного пути в статические переменные
            sDateTime = it.time.timeOrNull
            sRouteId = it.selectedRouteId

            // Сохраним текущую дату и путь в аргументы фрагмента
            val b = Bundle()
            b.putLong(EXTRA_SELECTED_DATE, it.time.time)
            b.putByteArray(EXTRA_SELECTED_ROUTE, it.selectedRouteId.toByteArray())
            arguments = b
        }
    }

    // При возврате на экран восстанавливаем состояние
    private fun restoreRoutesState() {
        // The getters read the statics before the arguments, so the values saved by
        // saveRoutesState win. Nothing is changed when no date is found.
        val dateTimeOrNull = getExtraSelectedDate(arguments)
        val routeId = getExtraSelectedRoute(arguments)
        if (dateTimeOrNull != null) {
            mPagesDataList.setForTime(TimeX.getAsTimeX(dateTimeOrNull))
            if (routeId != null)
                mPagesDataList.restoreRoute(routeId)
            // The restored date is passed so that the page for that exact day is refreshed, rather
            // than whichever page the pager reports as current.
            updateVisitPlanView(dateTimeOrNull)
        }
    }

    val selectedTime: TimeX
        get() = routePageData.time



    /**
     * The static value wins when it is non-zero. Bundle.getLong returns 0 for a missing key, so a
     * 0 in either place counts as absent and null is returned.
     */
    private fun getExtraSelectedDate(bundle: Bundle?): Long? {
        sDateTime?.let {
            if (it != 0L) return it
        }
        bundle?.let {
            val getLong = it.getLong(EXTRA_SELECTED_DATE)
            if (getLong != 0L) return getLong
        }
        return null
    }

    /**
     * The static route wins over the one stored in the bundle; null when neither is set.
     */
    private fun getExtraSelectedRoute(bundle: Bundle?): UUID? {
        return sRouteId ?: bundle?.getUUIDNullable(EXTRA_SELECTED_ROUTE)
    }

    // Передаёт результат текущей странице
    fun onTaskActivityResult(result: ActivityResult) =
         getPageFragment()?.onTaskActivityResult(result)


    // Передаёт результат выбора продавцов текущей странице
    fun onVendorsActivityResult(result: ActivityResult) =
        getPageFragment()?.onVendorsActivityResult(activity as MainActivity, result)


    /** После обновления фото продавца покажем для него контекстный диалог */
    fun onVendorPhotoUpdated(vendorId: UUID) {
        // The 300 ms delay gives the page time to settle after the photo screen closes before the
        // vendor's dialog is shown on the current page.
        if (!isVisible) return
        runDelayed(300) {
            getPageFragment()?.showContextDialogForVendor(vendorId)
        }
    }


    fun updateProviderView(initializeLayout: Boolean) {
        // Does nothing while there is no view.
        mBinding?.also { binding ->
            if (initializeLayout) {
                WorkSchedule.UI.initView(binding.root, mDialogHelper)
            } else {
                // Later refreshes only update the already laid-out provider views.
                Provider.updateView(binding.root, 0L)
            }
        }
    }


    /** Обновим данные 'Плана посещений' */
    fun updateVisitPlanView(timeFromActivityIntent: Long? = null) {

        // Callers that pass a date get the page for that day; otherwise the current page is used.
        // When the matching page is not live yet, the call does nothing.
        val fragment = if (timeFromActivityIntent != null)
            getPageFragmentByTime(timeFromActivityIntent)
        else
            getPageFragment()

        fragment ?: return

        // Нужен ли сейчас расчёт дистанций
        if (Settings.Tasks.sortMode.value == "distance") {
            // Если за 2 секунды координаты не пришли - покажем ожидание сигнала
            var showDelay = true
            runDelayed(2000) {
                if (!showDelay) return@runDelayed
                // The waiting message is shown only if, after 2 s, the screen is still shown and
                // still has no coordinates.
                if (!isResumed || !isVisible) return@runDelayed
                activity?.let {
                    if (!it.isNotAvailable()) {
                        // Координат всё ещё нет - покажем ожидание сигнала GPS
                        if (EventHandler.getActualCoordinatesBackTime() == null) {
                            showStatusCalculateDistances(activity?.getString(R.string.gps_state_message_wait_signal))
                        }
                    }
                }
            }

            // Если актуальных координат нет - дождёмся их
            if (EventHandler.getActualCoordinatesBackTime() == null) {
                EventHandler.waitForGPSCoordinates { item, error ->
                    showDelay = false
                    if (!isAdded || isDetached) return@waitForGPSCoordinates
                    if (item != null) {
                        hideStatusCalculateDistances()
                        // The rows are drawn again with the distances from this location
                        fragment.updatePageView()
                    } else {
                        toastErrDebug("Vendor", "Coordinates not received! Error: $error")
                        // An error shows a warning line, which showStatusCalculateDistancesError
                        // hides again after 3 s.
                        showStatusCalculateDistancesError(getString(R.string.error_get_coordinates_for_calculate_distance).warn)
                    }
                }
            }
        } else {
            hideStatusCalculateDistances()
        }

        // The page is redrawn right away in every mode. In distance mode it is redrawn a second
        // time when coordinates arrive.
        fragment.updatePageView()
        updateStateInfo("updateVisitPlanView(${timeFromActivityIntent?.let{it.dtz}})")
    }


    override fun onDestroyView() {
        // The page fragments live in the activity's manager, not in this fragment's, so they are
        // removed here before the binding is dropped.
        clearFragments()
        mBinding = null
        super.onDestroyView()
    }

    /**
     * Удалить все фрагменты [DayRouteFragment] из менеджера фрагментов активности
     */
    private fun clearFragments() {
        activity?.let { a ->
            // Выберем все наши фрагменты, на случай если их несколько
            val fragments = a.supportFragmentManager.fragments.let { fragments ->
                val list = ArrayList<DayRouteFragment>()
                for (fragment in fragments) {
                    if (fragment is DayRouteFragment)
                        list.add(fragment)
                }

                // The return leaves clearFragments entirely, so no empty transaction is started.
                if (list.isEmpty()) {
                    Logs.e(LOG_TAG, "clearFragments: list is empty!")
                    return
                }
                list
            }
            // All pages are removed in one transaction. Any exception it throws, such as a commit
            // after the activity state is saved, is logged and not rethrown.
            try {
                val transaction = a.supportFragmentManager.beginTransaction()
                fragments.forEach {
                    transaction.remove(it)
                }
                transaction.commit()
            } catch (e: Exception) {
                Logs.e(LOG_TAG, "clearFragments(), list.size = " + fragments.size + ", Exception: " + e)
            }
        }
    }


    // Обновим значок записи трека и длину трека за выбранный день
    private fun updateTrackLength() {
        val pageData = routePageData
        val time= selectedTime.time
        // The recording icon can show as running only when the selected day is today.
        val trackIsRunning = if (time == RTime.startOfDay(RTime.exact)) {
            val isRunning = TrackingService.isTrackingShouldNowBeRunning()
            isRunning
        } else
            false
        mWalkman?.update(trackIsRunning)

        // Уточнённая длина трека придёт в колбэке
        pageData.trackLength = ActualTrack.getLengthForDay(time) { path, length, complete ->
            // Проверим что время не изменилось
            if (path == time && length != null && complete) {
                pageData.trackLength = length
                updateTrackLengthView( pageData, time)
            }
        }
        updateTrackLengthView(pageData, null)
    }


    /**
     * A null fileTime shows the length unconditionally. With a day given, the text is left alone
     * if the user has since moved to another day: a result for day A arriving while day B is
     * selected is stored in A's page data but not shown.
     */
    private fun updateTrackLengthView(  pageData: PagesDataList.RoutePageData, fileTime: Long?) {
        fileTime?.let {  fT ->
            val time= selectedTime.time
            if (fT != time) return // Время уже изменилось
        }
        mBinding?.tvTrackLength?.text = pageData.trackLength.distanceMetersToString
    }


    /**
     * Shows the status line only in distance sort mode; message may be null.
     */
    fun showStatusCalculateDistances(message: String?) =
        mBinding?.let { binding ->
            if (Settings.Tasks.sortMode.value == "distance") {
                binding.tvDistanceProgress.text = message
                binding.tvDistanceProgress.showOrHide(true, false)
            }
        }
    /**
     * Same as showStatusCalculateDistances, but also vibrates and hides the line again after 3 s.
     */
    fun showStatusCalculateDistancesError(message: String) =
        mBinding?.let { binding ->
            if (Settings.Tasks.sortMode.value == "distance") {
                binding.tvDistanceProgress.text = message
                binding.tvDistanceProgress.showOrHide(true, false)
                vibrate()
                runDelayed(3000) {
                    hideStatusCalculateDistances()
                }
            }
        }

    /**
     * Hides the line whatever the sort mode.
     */
    fun hideStatusCalculateDistances() =
        mBinding?.let { binding ->
            binding.tvDistanceProgress.showOrHide(false, true )
        }


    companion object {

        private const val LOG_TAG = "RoutesFragment"

        /**
         * Companion statics shared by every RoutesFragment instance in the process;
         * saveRoutesState writes them and the getExtra methods read them before any bundle.
         */
        private var sRouteId: UUID? = null
        private var sDateTime: Long? = null

        /**
         * Keys for the date, as milliseconds, and for the route, as bytes, in the arguments or
         * saved-state bundle.
         */
        private const val EXTRA_SELECTED_DATE = "SelectedDate"
        private const val EXTRA_SELECTED_ROUTE = "SelectedRoute"
    }
}
