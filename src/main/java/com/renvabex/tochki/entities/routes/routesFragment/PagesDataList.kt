package com.renvabex.tochki.entities.routes.routesFragment

import com.renvabex.tochki.entities.routes.todoList.TodoList
import com.renvabex.tochki.entities.routes.todoList.route.Route
import com.renvabex.tochki.util.RTime
import com.renvabex.tochki.util.TimeX
import java.util.UUID

/*
    Holds the page data (selected route id, track length and todo list)
    for every day page in the interval [since..till].
    Only a window of LIST_SIZE consecutive days around the current page is kept
    in mList; it is shifted or rebuilt when a page outside of it is requested.
    Global indices count days from "since", local indices are positions in mList.
    mList can contain pages before "since" and after "till".
 */
class PagesDataList {
    /**
     * Both ends count: since and till on the same day give 1, and till two days later gives 3.
     */
    val size:Int
        get() = (mTimeLast.minus(mTimeFirst) / DAY_MILLIS).toInt() + 1
    val indices: IntRange
        get() = IntRange(0, size - 1)
    fun setTimeRange(since: TimeX, till: TimeX) {
        mTimeFirst = since
        mTimeLast = till
    }

    data class RoutePageData(
        val time: TimeX,
        var selectedRouteId: UUID = UUID(0, 0),
        var trackLength: Int = 0,
        var todoList: TodoList? = null
    ) {
        init {
            todoList = TodoList(this)
        }
    }
    private var mTimeFirst: TimeX = TimeX.getAsTimeX(0)
    private var mTimeLast: TimeX = TimeX.getAsTimeX(0)
    private val mList: MutableList<RoutePageData> = mutableListOf()
    // index of based 0 in compact list
    private var mLocalIndexOfCurrent: Int = 0
    // index of based 0 in container
    private var mGlobalIndexOfCurrent: Int = 0
    val indexOfCurrent
        get() = mGlobalIndexOfCurrent


    private fun reset(startOfDay: TimeX):Int {
        if (!startOfDay.isIn(mTimeFirst, mTimeLast))
            throw IllegalArgumentException("PagesDataList.reset(): Wrong parameter startOfDay=$startOfDay " +
                    "- not in range $mTimeFirst..$mTimeLast")
        mList.clear()
        // The window starts CENTER_INDEX days earlier, so the current day lands at local index 16
        // of 32, even when the window reaches before since.
        var time = startOfDay.addDay(-CENTER_INDEX)
        repeat(LIST_SIZE) {
            mList.add(RoutePageData(time = time))
            time = time.addDay()
        }
        mLocalIndexOfCurrent = CENTER_INDEX
        // Example: startOfDay three days after since gives 3, while the local index stays 16.
        mGlobalIndexOfCurrent = (startOfDay.minus(mTimeFirst) / DAY_MILLIS).toInt()
        return mGlobalIndexOfCurrent
    }
    // check if startOfDay in [mTimeFirst..mTimeLast]
    // return -1, if not
    fun indexOf(startOfDay: TimeX): Int {
        if(!startOfDay.isIn(mTimeFirst, mTimeLast))
            return -1
        return((startOfDay.minus(mTimeFirst) / DAY_MILLIS).toInt())
    }
    // set/reset stored values to new startOfDay within reset (with LIST_SIZE of days)
    fun setForTime(startOfDay: TimeX): Int {
        if (!startOfDay.isIn(mTimeFirst, mTimeLast))
            throw IllegalArgumentException("PagesDataList.setForTime(): Wrong parameter startOfDay=$startOfDay " +
                    "- not in range $mTimeFirst..$mTimeLast")
        if (mList.isEmpty()) {
            return reset(startOfDay)
        }
        if (startOfDay.isIn(mList.first().time, mList.last().time)) {
            // startOfDay inside of list. Just update the current indices
            mGlobalIndexOfCurrent = indexOf(startOfDay)
            mLocalIndexOfCurrent = toLocalIndex(mGlobalIndexOfCurrent)
            return mGlobalIndexOfCurrent
        } else {
            // build the new list reusing the elements of the old list that overlap it
            val firstDay = startOfDay.addDay(-CENTER_INDEX)
            val lastDay = firstDay.addDay(LIST_SIZE - 1)
            if (firstDay <= mList.last().time &&
                lastDay >= mList.first().time
            ) {
                while (mList.first().time < firstDay) mList.removeFirst()
                while (mList.last().time > lastDay) mList.removeLast()
                if (mList.first().time > firstDay) {
                    var leftTime = mList.first().time.copy()
                    while (leftTime > firstDay) {
                        leftTime = leftTime.addDay(-1)
                        mList.add(0, RoutePageData(time = leftTime))
                    }
                }
                if (mList.last().time < lastDay) {
                    var rightTime = mList.last().time.copy()
                    while (rightTime < lastDay) {
                        rightTime = rightTime.addDay()
                        mList.add(RoutePageData(time = rightTime))
                    }
                }
                mGlobalIndexOfCurrent = indexOf(startOfDay)
                mLocalIndexOfCurrent = toLocalIndex(mGlobalIndexOfCurrent)
                return mGlobalIndexOfCurrent
            } else return reset(startOfDay)
        }
    }
    // get local index by global index
    private fun toLocalIndex(globalIndex: Int): Int {
        if (globalIndex < 0 || globalIndex >= size)
            throw IndexOutOfBoundsException("Index $globalIndex out of bounds 0..${size - 1}")
        val dateNeeded = mTimeFirst.addDay(globalIndex)
        // Actualizing may shift mList, so the offset is measured again from the new first day.
        if (dateNeeded.isIn(mList.first().time, mList.last().time)) {
            return ((dateNeeded.minus(mList.first().time) / DAY_MILLIS).toInt())
        } else {
            actualizeListForGlobalIndex(globalIndex)
            return ((dateNeeded.minus(mList.first().time) / DAY_MILLIS).toInt())
        }
    }
    // shift the list so that it contains the day of globalIndex with PRELOAD_PAGE_SIZE days beyond it,
    // or rebuild it if the shift would be LIST_SIZE days or more
    private fun actualizeListForGlobalIndex(globalIndex: Int) {
        val dateNeeded = mTimeFirst.addDay(globalIndex)
        val globalOfCurrent = mGlobalIndexOfCurrent
        val localOfCurrent = mLocalIndexOfCurrent
        if (dateNeeded < mList.first().time) {
            val firstNeeded = dateNeeded.addDay(-PRELOAD_PAGE_SIZE)
            // Example: the first day is day 10 and day 8 is needed, so firstNeeded is day 3. The
            // gap of 7 is below 32, so seven days are prepended and seven are dropped from the
            // end.
            if ((mList.first().time.minus(firstNeeded) / DAY_MILLIS) >= LIST_SIZE)
                // Rebuilding goes through setForTime; the current indices are restored afterwards.
                setForTime(dateNeeded)
            else {
                var leftTime = mList.first().time.copy()
                while (leftTime > firstNeeded) {
                    leftTime = leftTime.addDay(-1)
                    mList.add(0, RoutePageData(time = leftTime))
                    // Every added day drops one from the other end, so mList stays at LIST_SIZE.
                    mList.removeLast()
                }
            }
        } else if (dateNeeded > mList.last().time) {
            val lastNeeded = dateNeeded.addDay(PRELOAD_PAGE_SIZE)
            if ((lastNeeded.minus(mList.last().time) / DAY_MILLIS) >= LIST_SIZE)
                setForTime(dateNeeded)
            else {
                var rightTime = mList.last().time.copy()
                while (rightTime < lastNeeded) {
                    rightTime = rightTime.addDay(1)
                    mList.add(RoutePageData(time = rightTime))
                    mList.removeFirst()
                }
            }
        }
        mGlobalIndexOfCurrent = globalOfCurrent
        mLocalIndexOfCurrent = localOfCurrent
    }
    // get data by global index
    operator fun get(globalIndex: Int=-1): RoutePageData {
        // index here based 0
        val index = toLocalIndex(if(globalIndex==-1) mGlobalIndexOfCurrent else globalIndex)
        return mList[index]

    }
    fun setCurrent(globalIndex: Int) {
        if(globalIndex !in indices)
            throw IndexOutOfBoundsException("Index $globalIndex out of bounds 0..${size - 1}")
        mGlobalIndexOfCurrent = globalIndex
        // toLocalIndex may shift mList so that the new current page is held in it.
        mLocalIndexOfCurrent = toLocalIndex(globalIndex)
    }

    // select the route on the current page, if the route is on the day of that page
    fun restoreRoute(routeId: UUID) {
        val route = Route.dbGet(routeId)
        // Both sides are reduced to the start of their day, so a route at any hour of the page's
        // day matches. Otherwise the selection is left as it was.
        if (RTime.startOfDay(route.time) == get().time.startOfDay.time) {
            get().selectedRouteId = routeId
        }
    }

    companion object {
        private const val LOG_TAG = "PagesDataList"

        private const val DAY_MILLIS = 86400000L

        private const val LIST_SIZE: Int = 32

        // days loaded beyond the requested day when the list is shifted
        private const val PRELOAD_PAGE_SIZE = 5

        private const val CENTER_INDEX = LIST_SIZE / 2

    }
}
