/*
 * Identity transform that returns each string unchanged as a CharSequence, so "ab" gives "ab".
 */
package com.renvabex.tochki.net

internal object ConnectionStateItemText : (@ParameterName(name = "item") String) -> CharSequence {
    override fun invoke(item: String): CharSequence = item
}
