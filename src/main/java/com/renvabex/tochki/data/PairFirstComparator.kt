/*
 * Orders UUID-Long pairs by their UUID alone. Pairs with equal UUIDs compare as equal, whatever
 * their Long.
 */
package com.renvabex.tochki.data

import java.util.UUID

internal object PairFirstComparator: (Pair<UUID, Long>, Pair<UUID, Long>) -> Int {
    override fun invoke(a: Pair<UUID, Long>, b: Pair<UUID, Long>): Int {
        return a.first.compareTo(b.first)
    }
}
