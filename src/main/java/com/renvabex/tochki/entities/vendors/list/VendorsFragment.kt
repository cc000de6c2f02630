/*
 * Shows a paged list of vendors, either inside the main navigation graph or inside
 * VendorsActivity, where tapping a vendor returns it as the result for a new task. Arguments read
 * in onCreateView choose the mode. onViewCreated wires the RecyclerView, the paging adapter and
 * its load-state listener, while observeUI, started from onResume and from swipe-to-refresh, asks
 * the view model for data and streams it into the adapter. Searches go through sendSearchQuery,
 * which replaces any running collection. When the sort mode needs distances,
 * tryUpdateDistancesIfNeed recalculates them, reports progress in a status line and then reloads
 * the list.
 */
package com.renvabex.tochki.entities.vendors.list

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.paging.LoadState
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvabex.tochki.R
import com.renvabex.tochki.app.ui.main.FragmentsStateViewModel
import com.renvabex.tochki.app.ui.main.MainActivity
import com.renvabex.tochki.app.ui.main.SearchUI
import com.renvabex.tochki.app.ui.main.SearchViewHolder
import com.renvabex.tochki.databinding.FragmentVendorsBinding
import com.renvabex.tochki.entities.vendors.Vendor
import com.renvabex.tochki.entities.vendors.dialogs.ContextBottomDialogForVendor
import com.renvabex.tochki.entities.vendors.list.adapters.VendorsListAdapter
import com.renvabex.tochki.entities.vendors.list.models.VendorsViewModel
import com.renvabex.tochki.settings.Settings
import com.renvabex.tochki.util.bug
import com.renvabex.tochki.util.warn
import com.renvabex.tochki.util.isEmpty
import com.renvabex.tochki.util.isNotAvailable
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.putExtras
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.showOrHide
import com.renvabex.tochki.util.toByteArray
import com.renvabex.tochki.util.toast
import com.renvabex.tochki.util.vibrate
import com.renvabex.tochki.util.viewLifecycleOwnerNullable
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class VendorsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; every use is null-checked, so
     * callbacks that arrive after the view is gone leave the UI untouched.
     */
    private var mBinding: FragmentVendorsBinding? = null
    private val mViewModel: VendorsViewModel by viewModels()
    /**
     * Scoped to the nav_graph back stack entry, so every fragment in that graph sees the same
     * instance. It stays null in VendorsActivity mode, which turns off saving of the search text
     * and the scroll position.
     */
    private var mStateModel: FragmentsStateViewModel? = null
    /**
     * Both are set in onViewCreated, so observeUI, updateSortModeInAdapter and the list-state
     * helpers must not run before the view exists.
     */
    internal lateinit var mVendorsListAdapter: VendorsListAdapter
    private lateinit var mRecyclerView: RecyclerView

    // Переменные используемые для ограничения количества запросов к API:
    private var mLastCallNetRequestTime = 0L
    /**
     * Holds the collection started by the latest search, so the next search can cancel it and only
     * one query feeds the adapter.
     */
    private var mSearchJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Arguments are read before inflating; without arguments the fragment runs in
        // main-activity mode and the task time is 0.
        mViewModel.isAttachedToVendorsActivity =
            arguments
                ?.getBoolean(IS_ATTACHED_TO_VENDORS_ACTIVITY, false)
                ?: false
        mViewModel.currentTimeForTaskCreation =
            arguments
                ?.getLong("date_time_for_new_task", 0L) ?: 0L
        // getBoolean without a default yields false for a missing key, so this is null only when
        // the fragment has no arguments at all.
        mViewModel.disableAddingTasks =
            arguments
                ?.getBoolean("disable_adding_tasks")
        mBinding = FragmentVendorsBinding.inflate(inflater, container, false)
        return mBinding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mBinding?.let { binding ->

            if (!mViewModel.isAttachedToVendorsActivity) {
                // Only the main-activity host has this nav graph, which is why this lookup is
                // skipped in VendorsActivity mode.
                Navigation.findNavController(view).getBackStackEntry(R.id.nav_graph)
                    .also { backStackEntry ->
                        mStateModel = ViewModelProvider(backStackEntry)[FragmentsStateViewModel::class.java]
                    }
            }
            // Stop IDE complaining about possibly not initialized variable
            @Suppress("LeakingThis")
            mRecyclerView = binding.vendorsList
            mRecyclerView.layoutManager = LinearLayoutManager(context)
            @Suppress("LeakingThis")
            mVendorsListAdapter = VendorsListAdapter(
                handlers = VendorsListAdapter.Handlers(this::onClickItem, this::onLongClickItem),
                showInfoBtn = mViewModel.isAttachedToVendorsActivity
            )
            // PREVENT_WHEN_EMPTY keeps a saved scroll position from being applied before the
            // adapter has any items.
            mVendorsListAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY)
            mRecyclerView.adapter = mVendorsListAdapter
            // Stays visible until a load state reports that prepend reached the end of pagination.
            showProgressIndicator()

            // Prepend reaching its end marks the first page as loaded, so only that branch hides
            // the spinner. Both branches pick the placeholders or the list from the item count;
            // for example, a search with zero matches shows the not-found placeholder.
            mVendorsListAdapter.addLoadStateListener { loadState ->
                if (loadState.prepend is LoadState.NotLoading && loadState.prepend.endOfPaginationReached) {
                    hideProgressIndicator()
                    if (mVendorsListAdapter.itemCount < 1) {
                        showNoClientsMessage()
                    } else {
                        hideNoClientsMessage()
                    }
                }
                if (loadState.append is LoadState.NotLoading && loadState.append.endOfPaginationReached) {
                    if (mVendorsListAdapter.itemCount < 1) {
                        showNoClientsMessage()
                    } else {
                        hideNoClientsMessage()
                    }
                }
            }

            // SwipeRefreshAction.
            binding.srlPoolToRefresh.apply {
                setOnRefreshListener {
                    // If no data arrives within 7 seconds, the swipe spinner is stopped anyway.
                    runDelayed(7000) {
                        if (isRefreshing) isRefreshing = false
                    }
                    // The "refresh" tag bypasses the 60-second limit in observeUI, and passing a
                    // handler keeps the central progress bar hidden; the handler stops the swipe
                    // spinner when a page is emitted.
                    observeUI("refresh") {
                        isRefreshing = false
                    }

                }
            }

            // Tapping the distance status line dismisses it manually.
            binding.tvDistanceProgress.setOnClickListener {
                hideStatusCalculateDistances()
            }
        }

        // Подсказка в FAB, при открытом окне списка вендоров.
        if (activity is MainActivity) {
            (activity as MainActivity).setFabHint(getString(R.string.fab_main_hint_new_vendor))
        }
        super.onViewCreated(view, savedInstanceState)
    }

    internal fun onClickItem(vendorId: UUID) {
        // Saved before leaving, so the same scroll position can be restored on return.
        saveListState()
        mBinding?.let { binding ->
            if (mViewModel.isAttachedToVendorsActivity) {
                (activity as VendorsActivity).let { activity ->
                    activity.intent.putExtras(
                        "result_vendor_id_for_task" to vendorId.toByteArray(),
                        "result_date_time_for_new_task" to mViewModel.currentTimeForTaskCreation
                    )
                    @Suppress("DEPRECATION")
                    activity.setResult(VendorsActivity.RESULT_CODE_SELECTED_VENDOR_FOR_TASK, activity.intent)
                    activity.finish()
                }
            } else {
                // When isEmpty reports the id as empty, a toast built with bug is shown instead of
                // opening the vendor.
                if (vendorId.isEmpty()) {
                    binding.root.context.toast("Empty UUID!".bug)
                } else {
                    Vendor.open(binding.root.context, vendorId, false)
                }
            }
        }
    }

    internal fun onLongClickItem(vendorId: UUID) {
        saveListState()
        mBinding?.let { binding ->
            if (activity == null || activity !is MainActivity) {
                return@let
            }
            val activity = activity as MainActivity
            ContextBottomDialogForVendor(
                context = binding.root.context,
                vendorId = vendorId,
                routeId = UUID(0L, 0L),
                forEventsTime = null,
                dialogHelper = activity.mDialogHelper,
                openTaskHandler = null,
                makeNewPhotoHandler = this::makeNewVendorPhoto
            ).show()
        }
    }

    /**
     * Passed to the dialog as its photo handler; under any host other than MainActivity it does
     * nothing.
     */
    internal fun makeNewVendorPhoto(vendorId: UUID) {
        if (activity is MainActivity) {
            (activity as MainActivity).makeNewPhotoVendor(vendorId)
        }
    }

    override fun onPause() {
        // Saved here because onResume restores it.
        saveListState()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Data is requested first; the search text and the scroll position are restored
        // afterwards.
        observeUI("resume")
        restoreSearchState()
        restoreListState()
    }

    /**
     * Returns the query only when the activity implements SearchUI and its search field is
     * visible; a hidden search field counts as no filter and gives null.
     */
    private fun getSearchStringFromUI(): String? {
        activity?.let {
            if (it is SearchUI)
                return if (it.isSearchVisible)
                    it.searchQuery
                else
                    null
        }
        return null
    }

    // Для обновления списка, при редактировании записи (меняются данные, полученные после сортировки)
    // так же используется сохранённое состояние строки поиска.
    internal fun refreshList() {
        // With no active search, the empty string is sent, so the list is requested without a
        // filter.
        val searchString = getSearchStringFromUI() ?: ""
        sendSearchQuery(searchString)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun sendSearchQuery(query: String) {
        // The query is saved even when no view exists, but a new collection starts only while a
        // view lifecycle owner is available.
        mStateModel?.saveVendorsSearchQueryState(query)
        viewLifecycleOwnerNullable()?.let {
            mSearchJob?.cancel()
            // collectLatest abandons an unfinished submitData as soon as newer PagingData arrives.
            mSearchJob = it.lifecycleScope.launch {
                // Вызов suspend функции - корутина.
                mViewModel.searchVendors(query).collectLatest { pagingData ->
                    mVendorsListAdapter.submitData(pagingData)
                }
            }
        }
    }

    fun onVendorPhotoUpdated(vendorId: UUID) {
        // Reopens the vendor's context dialog 300 ms after a photo update, and only while the
        // fragment is visible.
        if (!isVisible) return
        runDelayed(300) {
            onLongClickItem(vendorId)
        }
    }

    private fun observeUI(tag: String, handlerOnFinish: (() -> Unit)? = null) {
        // Pushes the sort mode to the adapter without reloading, because this method loads the
        // data itself.
        updateSortModeInAdapter(false)

        // With a handler, as in swipe-to-refresh, the central progress bar stays hidden.
        if (handlerOnFinish == null) showProgressIndicator()
        val searchQuery = getSearchStringFromUI()

        // Saved only when the search field is visible; a null query leaves the stored text
        // unchanged.
        searchQuery?.let { mStateModel?.saveVendorsSearchQueryState(searchQuery) }

        /*
            Ограничение на запросы: обновляем данные только если с последнего запроса
            прошло не менее 60 секунд.
            Если запрос происходит через SwipeRefresh, то обновление происходит обязательно.
         */
        val needToUpdateData = tag == "refresh" || run {
            // Example: with the last request at 100000 ms, a call at 130000 ms gives a difference
            // of 30000, below 60000, so no network update and the stamp stays. A call at 170000 ms
            // gives 70000, so an update is made and the stamp becomes 170000.
            val now = SystemClock.elapsedRealtime()
            if (now - mLastCallNetRequestTime < 60 * 1000) {
                false
            } else {
                // The stamp is updated only for allowed requests; forced refreshes do not touch
                // it.
                mLastCallNetRequestTime = now
                true
            }
        }

        // The callback receives a flow of paging data, collected below for as long as the view
        // lifecycle lasts.
        mViewModel.requestVendors(
            needToUpdateData,
            query = searchQuery
        ) { aLiveData ->

            tryUpdateDistancesIfNeed("observeUI($tag)") {
                // After distances are recalculated, the list is reloaded from the database only
                // when it already shows items.
                if (mVendorsListAdapter.itemCount != 0) {
                    refreshList() // Update adapter from DB
                }
            }
            viewLifecycleOwnerNullable()?.let {
                it.lifecycleScope.launch {
                    aLiveData.collect { pagingData ->
                        handlerOnFinish?.invoke()
                        restoreListState() // При создании контакта
                        viewLifecycleOwnerNullable()?.let {
                            // The lifecycle-based submitData is used here, and the view owner is
                            // checked again because the view can be destroyed while the flow is
                            // still emitting.
                            mVendorsListAdapter.submitData(it.lifecycle, pagingData)
                        }
                    }
                }
            }
        }
    }

    private fun restoreSearchState() {
        // A saved empty query is not pushed back into the search view.
        mStateModel?.restoreVendorsSearchQueryState()?.let { savedStateSearchModel ->
            if (savedStateSearchModel.searchQuery.isNotEmpty()) {
                (activity as SearchViewHolder?)?.restoreSearchViewState(savedStateSearchModel)
            }
        }
    }

    private fun showProgressIndicator() {
        mBinding?.progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgressIndicator() {
        mBinding?.progressBar?.visibility = View.GONE
    }

    private fun showNoClientsMessage() {
        val binding = mBinding ?: return
        // A non-blank query means the filter matched nothing; otherwise there are no vendors at
        // all, and each case shows its own placeholder.
        if (!getSearchStringFromUI().isNullOrBlank()) {
            // По фильтру ничего не найдено.
            binding.noClientsPlaceholder.root.visibility = View.GONE
            binding.notFoundClientsPlaceholder.root.visibility = View.VISIBLE
        } else {
            // Список пустой
            binding.noClientsPlaceholder.root.visibility = View.VISIBLE
            binding.notFoundClientsPlaceholder.root.visibility = View.GONE
        }
    }

    private fun hideNoClientsMessage() {
        val binding = mBinding ?: return
        binding.noClientsPlaceholder.root.visibility = View.GONE
        binding.notFoundClientsPlaceholder.root.visibility = View.GONE
    }

    internal fun showStatusCalculateDistances(message: String?) {
        mBinding?.let { binding ->
            if (getSortMode() != "distance") return
            binding.tvDistanceProgress.text = message
            binding.tvDistanceProgress.showOrHide(true, false)
        }
    }

    internal fun hideStatusCalculateDistances() {
        mBinding?.let { binding ->
            binding.tvDistanceProgress.showOrHide(false, true)
        }
    }

    internal fun showStatusCalculateDistancesError(message: String?) {
        mBinding?.let { binding ->
            if (getSortMode() != "distance") return
            binding.tvDistanceProgress.text = message
            binding.tvDistanceProgress.showOrHide(true, false)
            // Errors also vibrate and hide themselves after 3 seconds.
            vibrate()
            runDelayed(3000) {
                hideStatusCalculateDistances()
            }
        }
    }

    private fun getSortMode() = Settings.Tasks.Vendors.sortMode.value

    private fun tryUpdateDistancesIfNeed(tag: String, onSuccess: () -> Unit) {
        // Vendor decides whether a recalculation is needed; otherwise only a log line is written
        // and onSuccess is never called.
        if (Vendor.isNeedToCalculateDistances()) {
            Log.i("Paging", "tag = $tag, tryUpdateDistancesIfNeed updateDistances - start")
            // The first callback clears this flag. If it is still set after 2 seconds and the
            // fragment is resumed and visible, a message about waiting for the GPS signal is
            // shown.
            var waitResult = true // Если ответ не получен n секунд выведем сообщение
            runDelayed(2000) {
                if (waitResult && isResumed && isVisible) {
                    activity?.let { activity ->
                        if (!activity.isNotAvailable()) {
                            val msg = activity.getString(R.string.gps_state_message_wait_signal)
                            showStatusCalculateDistances(msg)
                        }
                    }
                }
            }
            mBinding?.tvDistanceProgress?.let { progress ->
                progress.post {
                    Vendor.updateDistances { msg, percent ->
                        // ТОЛЬКО В UI ПОТОКЕ!
                        Log.i("Paging", "updateDistances - msg: $msg, percent: $percent")
                        waitResult = false
                        activity?.let { activity ->
                            activity.runOnUiThread {
                                when (msg) {
                                    "progress" -> {
                                        showStatusCalculateDistances(
                                            activity.getString(R.string.distance_calculation, percent)
                                        )
                                        // At 100 percent, the adapter is told that distances are
                                        // current, the status line hides after a second and
                                        // onSuccess reloads the list; lower percentages only
                                        // update the text.
                                        if (percent == 100) {
                                            // Ждём, возможно таблица ещё не пересчиталась.
                                            mVendorsListAdapter.setIsDistanceActual(true)
                                            runDelayed(1000) {
                                                hideStatusCalculateDistances()
                                            }
                                            onSuccess()
                                        }
                                    }
                                    "no_user_latlon" -> {
                                        // Если координаты пользователя недоступны, результат дистанции не получим.
                                        val strWarn = getString(R.string.error_get_coordinates_for_calculate_distance)
                                        // Without user coordinates no distances can be computed,
                                        // so a warning is shown and the adapter is told that its
                                        // distances are not current.
                                        showStatusCalculateDistancesError(strWarn.warn)

                                        mVendorsListAdapter.setIsDistanceActual(false)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Log.i("Paging", "tag = $tag, tryUpdateDistancesIfNeed updateDistances - skip")
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun updateSortModeInAdapter(refreshList: Boolean) {
        val sortMode = getSortMode()
        Logs.i("Paging", "Changed sort mode to: $sortMode")
        mVendorsListAdapter.setSortMode(sortMode)
        // Reloads twice: once at once with the stored distances, then again after the
        // recalculation finishes.
        if (refreshList) {
            // Обновимся из БД, с текущей дистанцией, а ниже, расчитаем и снова обновимся.
            refreshList()
            tryUpdateDistancesIfNeed("updateSortModeInAdapter") {
                refreshList()
            }
        }
    }

    /**
     * Does nothing in VendorsActivity mode or when no state has been saved.
     */
    internal fun restoreListState() {
        // The list position saved in the shared state model is applied to the layout manager.
        mStateModel?.restoreRecyclerViewState()?.let { state ->
            mRecyclerView.layoutManager?.onRestoreInstanceState(state)
        }
    }

    private fun saveListState() {
        // Stores state only when the layout manager produces it and a shared state model exists.
        mRecyclerView.layoutManager?.onSaveInstanceState()?.let { state ->
            mStateModel?.saveRecyclerViewState(state)
        }
    }

    override fun onDestroyView() {
        // Dropping the binding keeps no views after destruction; the null-checked helpers then
        // leave the UI untouched.
        mBinding = null
        super.onDestroyView()
    }

    companion object {
        /*
            Так как фрагмент используется и в главном активити и в VendorsActivity то нужно указывать,
            в каком активити фрагмент находится для корректной работы SharedViewModel.
         */
        const val IS_ATTACHED_TO_VENDORS_ACTIVITY = "ATTACHED_TO_VENDORS_ACTIVITY"
    }
}
