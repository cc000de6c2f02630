/*
 * Function object that always returns the funName it was built with.
 */
package com.renvabex.tochki.net

class GetVendorsFunName(private val funName: String) : ()->String  {
    override fun invoke() = funName
}
