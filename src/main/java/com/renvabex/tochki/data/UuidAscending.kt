/*
 * Two-argument comparator that sorts UUIDs ascending in UUID.compareTo order.
 */
package com.renvabex.tochki.data

import java.util.UUID

internal object UuidAscending: (UUID, UUID) -> Int {
    override fun invoke(a: UUID, b: UUID): Int {
        return a.compareTo(b)
    }
}
