package com.renvabex.tochki.util.geo.optimiser.optimiser2

import com.renvabex.tochki.util.geo.deltaDirection
import com.renvabex.tochki.util.geo.bearing360
import kotlin.jvm.internal.Ref

/**
 * Walks the track from its end. In each cut range only the anchor and a copy of the end point are
 * kept.
 */
object FilterByThornCutBack {

    /**
     * Here maxNumberOfCutPoints is the total of dropped points over all ranges, not the largest
     * single range.
     */
    data class Result(
        val list: MutableList<TrackItem>,
        val maxNumberOfCutPoints: Int
    )

    /**
     * Decides whether every point strictly between a and b may be removed. apply only passes b - a
     * from 2 to 20.
     */
    private fun isSkip(
        list: MutableList<TrackItem>,
        s: Int,
        a: Int,   // анкор, то есть точка, из которой движемся
        b: Int    // проверяемая точка, если удалим все, что между ними
    ): Boolean {
        val diff = b - a
        val distanceAB = list[a].distance(list[b])

        // если предыдущая перед анкором точка ближе к проверяемой, то срезаем не отсюда
        if (
            a > 0
            && diff < 20
            && distanceAB > list[a - 1].distance(list[b])
        )
            /**
             * A smaller anchor will be tried next by apply, because it walks k downwards.
             */
            return false

        val minCutDistance: Double
        if (list[b].mtrDistance < 15.0) {
            return false
        } else {
            // For diff 2 or 3, cf scales mtrDistance directly: 100 m at b with diff 2 gives
            // minCutDistance 80. For longer ranges, cf is first a metre threshold (5, 20, 40 or
            // 50, by stop at b) that mtrDistance must exceed, then it is replaced by a stage
            // factor.
            var cf = when (diff) {
                2    -> 0.8
                3    -> 0.7
                else -> if (list[b].numberOfPoints > 2 && list[b].duration >= 20 * 1000) 5.0
                else if (list[b].numberOfPoints > 2 && list[b].duration >= 10 * 1000) 20.0
                else if (list[b].numberOfPoints > 1 && list[b].duration >= 5 * 1000) 40.0
                else 50.0
            }

            // для более длинных участков сначала проверяем минимальную дистанцию
            if (diff != 2 && diff != 3) {
                if (list[b].mtrDistance <= cf) {
                    return false
                } else {
                    // коэффициент зависит от стадии и длительности стоянки в точке
                    cf = if (s == 1) {
                        0.6
                    } else {
                        if (list[b].numberOfPoints >= 2 && list[b].duration >= 40 * 1000) {
                            2.0
                        } else if (list[b].numberOfPoints >= 1 && list[b].duration >= 20 * 1000) {
                            1.0
                        } else {
                            0.6
                        }
                    }
                }
            }

            minCutDistance = list[b].mtrDistance * cf
        }
        var farDistance = minCutDistance

        // если между анкором и проверяемой точкой есть точки дальше от проверяемой,
        // то берем наибольшее из этих расстояний
        val ref = Ref.DoubleRef().also {
            it.element = farDistance
        }

        /**
         * ref becomes the farthest distance from any intermediate point to b, but never less than
         * minCutDistance. With minCutDistance 80 and one point 150 m from b, ref is 150, and the
         * anchor must be within 75 m of b.
         */
        for (k in a + 1 until b) {

            val k2bDistance = list[k].distance(list[b])
            if (list[k].numberOfPoints > 1 && list[k].duration >= 30 * 1000) {
                // на участке была долгая стоянка, не обрезаем
                return false
            }

            if (k2bDistance > ref.element) {
                ref.element = k2bDistance
            }
        }

        // если корень слишком далеко, то не обрезаем
        if (list[a].distance(list[b]) > ref.element / 2) {
            return false
        }

        // на первой стадии не обрезаем, если в проверяемой точке стояли дольше минуты
        if (
            s == 1 &&
            list[b].numberOfPoints > 1 && list[b].duration > 60 * 1000
        ) {
            return false
        }

        // на следующих стадиях не обрезаем, если в проверяемой точке стояли от 30 секунд
        if (
            s > 1 &&
            list[b].numberOfPoints > 1 && list[b].duration >= 30 * 1000
        ) {
            return false
        }

        /**
         * ref is passed on so that isThorn uses the same half-distance cut-off for its bearing
         * samples.
         */
        return isThorn(a, b, list, ref)
    }

    private fun isThorn(
        a: Int,
        b: Int,
        list: MutableList<TrackItem>,
        ref: Ref.DoubleRef
    ): Boolean {
        // нельзя срезать шип, если в промежуточной точке стояли от 30 секунд
        for (k in a + 1 until b) {
            if (list[k].numberOfPoints > 1 && list[k].duration >= 30 * 1000) {
                return false
            }
        }

        val fromRoot = list[a]
        val toRoot = list[b]

        // ищем максимальный пеленг от анкора и минимальный пеленг от конечной точки

        var maxBearing = 0
        // начинаем идти с первой точки
        for (k in a + 1 until b) {
            val worm = list[k]
            // Points closer than ref / 2 to the root do not take part in the bearing.
            if (fromRoot.distance(worm) >= ref.element / 2) {
                val bearing360 = worm.bearingFrom(fromRoot).bearing360
                // Skipping smaller values keeps the largest bearing. The reverse loop keeps the
                // smallest. If no point passes the distance filter, the start values 0 and 1000
                // remain.
                if (bearing360 < maxBearing) {
                    continue
                }
                maxBearing = bearing360
            }
        }

        var minBearing = 1000
        // начинаем идти с конечной
        for (k in b - 1 downTo a + 1) {
            val worm = list[k]
            if (toRoot.distance(worm) >= ref.element / 2) {
                val bearing360 = worm.bearingFrom(toRoot).bearing360
                if (bearing360 > minBearing) {
                    continue
                }
                minBearing = bearing360
            }
        }

        // если направления расходятся сильнее допустимого угла, то это не шип
        if (deltaDirection(minBearing, maxBearing) > if (b - a - 1 > 2) 30 else 20) {
            // The allowed spread is 30 with more than two intermediate points, otherwise 20.
            return false
        }

        return true
    }

    /**
     * Срезает шипы трека, проходя его с конца.
     */
    fun apply(
        list: MutableList<TrackItem>,
        stage: Int
    ): Result {
        val newList = mutableListOf<TrackItem>()

        // срезаемые участки: анкор..конечная точка
        val map = mutableListOf<IntRange>()
        var anchor = list.lastIndex
        // i stops at 2 so that k = i - 2 stays non-negative. i equal to anchor is still checked,
        // so one range's anchor may end another range.
        for (i in list.lastIndex downTo 2 step 1) {

            // точки, уже попавшие в срезанный участок, пропускаем
            if (i > anchor) continue

            // в точке долго стояли, не трогаем
            if (list[i].numberOfPoints > 2 && list[i].duration >= 30 * 1000) continue

            // если направление почти не меняется, то шипа нет
            if (
                i > 1
                && list[i].deltaDirection(list[i - 1], list[i - 2]) <= 5
            )
                continue

            // Anchors are tried from the nearest (i - 2) back to at most 20 points earlier, and
            // the first one accepted ends the search.
            val lastIndexLeft = (i - 20).coerceAtLeast(0)
            for (k in i - 2 downTo lastIndexLeft) {
                if (isSkip(list, stage, k, i)) {
                    val a = k
                    val b = i
                    // Ends only decrease, so map is ordered from the track end backwards.
                    map.add(IntRange(a, b))
                    anchor = a
                    break
                }
            }
        }

        if (map.isEmpty())
            // When nothing is cut, the input list instance itself is returned.
            return Result(list, 0)

        // The rebuild runs forward, so it takes ranges from the last map element, which is the
        // earliest range.
        var mapIndex = map.lastIndex
        var mapItem: IntRange? = map.getOrNull(mapIndex)

        var maxNumberOfCutPoints = 0
        for (i in list.indices) {

            val tp = list[i]

            // если нечего заменять, то просто запихиваем точку
            if (mapItem == null || i < mapItem.first) {
                newList.add(tp)
                continue
            }

            // если выше, чем верхняя планка рейнджа, то начинаем работать со следующим
            var fromShared = false
            if (i > mapItem.last) {
                // The original end point never reaches either branch above; its copy, added at the
                // range start, replaces it.
                mapIndex--
                mapItem = map.getOrNull(mapIndex)
                if (mapItem == null || i < mapItem.first) {
                    newList.add(tp)
                    continue
                }
                fromShared = i > mapItem.first
            }

            // начало участка: добавляем анкор и копию конечной точки, точки между ними выпадают
            if (i == mapItem.first || fromShared) {

                // длительность от анкора до конечной точки
                val dateTopAncFrom = list[mapItem.first].time
                val dateTopAncTo = list[mapItem.last].time
                val durationDiff = dateTopAncTo - dateTopAncFrom

                // считаем сколько точек срезали
                val cutCounter = mapItem.last - mapItem.first - 1
                maxNumberOfCutPoints += cutCounter

                var pointsDiff = 0
                for (k in mapItem.first + 1 until mapItem.last) {
                    val cutPoint = list[k]
                    pointsDiff += cutPoint.numberOfPoints.coerceAtLeast(1)
                }

                // добавили в список сначала точку анкор
                if (!fromShared) newList.add(tp)
                // а затем копию конечной точки
                val anchorPoint = list[mapItem.last].copy()
                anchorPoint.duration = durationDiff

                // Every dropped point counts at least once. An end point with 0 points, plus cut
                // points holding 2, 0 and 1, gives 1 + (2 + 1 + 1) = 5.
                anchorPoint.numberOfPoints = anchorPoint.numberOfPoints.coerceAtLeast(1) + pointsDiff
                newList.add(anchorPoint)
            }
        }

        //у нас удалились точки. Поэтому в завершение нужно откорректировать скорость на основании истории
        TrackItem.setMetrics(newList)

        return Result(newList, maxNumberOfCutPoints)
    }
}
