/*
 * Single-argument comparison against a fixed id, with the sign following UUID.compareTo.
 */
package com.renvabex.tochki.data

import java.util.UUID

internal class IdComparator(private val id: UUID): (UUID) -> Int {
    override fun invoke(u: UUID): Int = u.compareTo(id)
}
