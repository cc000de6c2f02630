/*
 * Compares a pair's UUID against a fixed UUID. The pair's Long plays no part.
 */
package com.renvabex.tochki.data

import java.util.UUID

internal class PairIdComparator(private val u: UUID): (Pair<UUID, Long>) -> Int {
    override fun invoke(p: Pair<UUID, Long>): Int = p.first.compareTo(u)
}
