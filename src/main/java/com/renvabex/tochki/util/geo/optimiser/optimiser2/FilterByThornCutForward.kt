package com.renvabex.tochki.util.geo.optimiser.optimiser2

import com.renvabex.tochki.util.geo.deltaDirection
import com.renvabex.tochki.util.geo.bearing360
import kotlin.jvm.internal.Ref

/**
 * Удаляет "шипы" трека, проходя его с начала.
 * Если что-то срезали, то трек дополнительно проходится с конца через [FilterByThornCutBack].
 */
internal object FilterByThornCutForward {

    /**
     * maxNumberOfCutPoints is the largest single cut here, or the larger of that and the total
     * from FilterByThornCutBack.
     */
    data class Result(
        val list: MutableList<TrackItem>,
        val maxNumberOfCutPoints: Int
    )

    fun apply(
        list: MutableList<TrackItem>,
        stage: Int
    ): Result {
        val newList = mutableListOf<TrackItem>()

        // срезаемые участки: анкор..конечная точка
        val map = mutableListOf<IntRange>()
        /**
         * lastCutIndexRef starts at 0, so no point is skipped before the first cut. At k equal to
         * the end of a fresh cut, the anchor stays the one of that cut.
         */
        val anchor = Ref.IntRef()
        val lastCutIndexRef = Ref.IntRef()
        val lastIndex = list.lastIndex
        for (k in 1..lastIndex) {
            val tp = list[k]
            if (k < lastCutIndexRef.element) continue

            // анкор — предыдущая точка, если она не попала в срезанный участок
            if (k - 1 >= lastCutIndexRef.element) {
                anchor.element = k - 1
            }

            if (tp.numberOfPoints > 2 && tp.duration >= 30 * 1000) continue

            // Near ends are tried first: k + 1 with 80% of mtrDistance, then k + 2 with 70%. For
            // 40 m that is 32 m, then 28 m. Below 15 m only the far search can cut.
            val isSubTp = if (tp.mtrDistance >= 15) {
                // true means a range was recorded, false means try a farther end, null means stop
                // searching for this k.
                val isSkipResult = isSkip(lastIndex, list, anchor, lastCutIndexRef, map, k + 1, tp.mtrDistance * 0.8)
                if (isSkipResult == true) continue
                if (isSkipResult == false) {
                    isSkip(lastIndex, list, anchor, lastCutIndexRef, map, k + 2, tp.mtrDistance * 0.7)
                }
                else isSkipResult
            } else false

            // если по ближним точкам шип не найден, ищем дальше
            if (isSubTp == false) {
                // These are the same metre thresholds as in FilterByThornCutBack, but they are
                // read from tp rather than from the end point.
                val cf = when {
                    tp.numberOfPoints > 2 && tp.duration >= 20 * 1000 -> 5.0
                    tp.numberOfPoints > 2 && tp.duration >= 10 * 1000 -> 20.0
                    tp.numberOfPoints > 1 && tp.duration >= 5 * 1000  -> 40.0
                    else                                              -> 50.0
                }
                if (tp.mtrDistance >= cf) {
                    // коэффициент зависит от стадии и длительности стоянки в точке
                    val lastFactor = if (stage == 1) {
                        0.6
                    } else {
                        if (tp.numberOfPoints >= 2 && tp.duration >= 40 * 1000) {
                            2.0
                        } else if (tp.numberOfPoints >= 1 && tp.duration >= 20 * 1000) {
                            1.0
                        } else {
                            0.6
                        }
                    }

                    // Ends are tried in order until one is cut (true) or the search is stopped
                    // (null).
                    for (k2 in k + 3..k + 20) {
                        val isSkipResult = isSkip(lastIndex, list, anchor, lastCutIndexRef, map, k2, tp.mtrDistance * lastFactor)
                        if (isSkipResult != false) {
                            break
                        }
                    }
                }
            }
        }

        if (map.isEmpty())
            return Result(list, 0)

        /**
         * Ranges were added in ascending order, so the rebuild takes them from the front.
         */
        var mapIndex = 0
        var mapItem: IntRange? = map[mapIndex]

        var maxNumberOfCutPoints = 0
        for (i in list.indices) {

            val tp = list[i]

            // если нечего заменять, то просто запихиваем точку
            if (mapItem == null || i < mapItem.first) {
                newList.add(tp)
                continue
            }

            // если выше, чем верхняя планка рейнджа, то начинаем работать со следующим
            if (i > mapItem.last) {
                mapIndex++
                mapItem = map.getOrNull(mapIndex)
                if (mapItem == null || !mapItem.contains(i)) {
                    newList.add(tp)
                    continue
                }
            }

            // начало участка: добавляем анкор и копию конечной точки, точки между ними выпадают
            val from = maxOf(mapItem.first, i - 1)
            if (i == mapItem.first || i - 1 == map.getOrNull(mapIndex - 1)?.last) {

                // длительность от анкора до конечной точки
                val dateTopAncFrom = list[from].time
                val dateTopAncTo = list[mapItem.last].time
                val durationDiff = dateTopAncTo - dateTopAncFrom

                // считаем сколько точек срезали
                val cutCount = mapItem.last - from - 1
                // Only the largest single cut is kept, unlike the total kept by
                // FilterByThornCutBack.
                if (cutCount > maxNumberOfCutPoints) {
                    maxNumberOfCutPoints = cutCount
                }
                var pointsDiff = 0
                for (k in from + 1 until mapItem.last) {
                    val cutPoint = list[k]
                    pointsDiff += cutPoint.numberOfPoints.coerceAtLeast(1)
                }

                // добавили в список сначала точку анкор
                if (i == mapItem.first) newList.add(tp)
                // а затем копию конечной точки
                val anchorPoint = list[mapItem.last].copy()
                anchorPoint.duration = durationDiff

                anchorPoint.numberOfPoints = anchorPoint.numberOfPoints.coerceAtLeast(1) + pointsDiff
                newList.add(anchorPoint)
            }
        }

        //у нас удалились точки. Поэтому в завершение нужно откорректировать скорость на основании истории
        TrackItem.setMetrics(newList)

        // если что-то срезали, то проходим трек еще и с конца
        if (maxNumberOfCutPoints != 0) {
            // The backward pass runs on the already trimmed list. Its result is used only if it
            // also cut something.
            val tmp = FilterByThornCutBack.apply(newList, stage)
            if (tmp.maxNumberOfCutPoints != 0) {
                return Result(tmp.list, maxOf(maxNumberOfCutPoints, tmp.maxNumberOfCutPoints))
            }
        }

        return Result(newList, maxNumberOfCutPoints)
    }

    private fun isSkip(
        lastIndex: Int,
        list: MutableList<TrackItem>,
        anchor: Ref.IntRef,
        lastCutIndexRef: Ref.IntRef,
        map: MutableList<IntRange>,
        k2: Int,
        minCutDistance: Double
    ): Boolean? {
        // null here, for an end past the track or a stop over a minute at k2, stops the search for
        // farther ends.
        if (k2 > lastIndex) return null

        // в проверяемой точке стояли дольше минуты
        if (list[k2].numberOfPoints > 1 && list[k2].duration > 60 * 1000) return null

        // не далеко друг от друга, можно попробовать сократить
        return if (list[anchor.element].distance(list[k2]) <= minCutDistance) {
            val isThorn = isThorn(anchor, k2, list, minCutDistance)
            if (isThorn == true) {
                // Makes apply skip every point up to k2.
                lastCutIndexRef.element = k2
                map.add(IntRange(anchor.element, k2))
                true
            } else {
                // null from isThorn (a stop of 30 s or more between anchor and k2) is passed on
                // and ends the search.
                isThorn
            }
        } else {
            false
        }
    }

    private fun isThorn(
        anchor: Ref.IntRef,
        end: Int,
        list: MutableList<TrackItem>,
        minCutDistance: Double
    ): Boolean? {
        // нельзя срезать шип, если в промежуточной точке стояли от 30 секунд
        for (r in anchor.element + 1 until end) {
            if (list[r].numberOfPoints > 1 && list[r].duration >= 30 * 1000) {
                return null
            }
        }

        // ищем максимальный пеленг от анкора и минимальный пеленг от конечной точки;
        // это шип, если их разница не больше допустимого угла

        val fromAnchor = list[anchor.element]
        val fromEnd = list[end]

        // наибольшее расстояние от анкора до промежуточных точек
        var maxFromAnchor = minCutDistance
        // Distances are measured from the anchor here, whereas FilterByThornCutBack measures them
        // to the end point. With minCutDistance 32 and a point 50 m away, the bearing cut-off is
        // 25 m.
        for (rr in anchor.element + 1 until end) {
            val worm = list[rr]
            val distance = fromAnchor.distance(worm)
            if (distance > maxFromAnchor) {
                maxFromAnchor = distance
            }
        }

        // начинаем идти с первой точки
        var maxBearing360 = 0
        for (rr in anchor.element + 1 until end) {
            val worm = list[rr]
            // близкие точки не учитываем
            if (fromAnchor.distance(worm) >= maxFromAnchor / 2) {
                val bearing360 = worm.bearingFrom(fromAnchor).bearing360
                if (bearing360 > maxBearing360) {
                    maxBearing360 = bearing360
                }
            }
        }

        // начинаем идти с конечной
        var minBearing360 = 1000
        for (rr in end - 1 downTo anchor.element + 1) {
            val worm = list[rr]
            // близкие точки не учитываем
            if (fromEnd.distance(worm) >= maxFromAnchor / 2) {
                val bearing360 = worm.bearingFrom(fromEnd).bearing360
                if (bearing360 < minBearing360) {
                    minBearing360 = bearing360
                }
            }
        }

        // The allowed spread is 30 with more than two intermediate points, otherwise 20. Start
        // values 0 and 1000 remain if no point passes the distance filter.
        return deltaDirection(minBearing360, maxBearing360) <= if (end - anchor.element - 1 > 2) 30 else 20
    }
}
