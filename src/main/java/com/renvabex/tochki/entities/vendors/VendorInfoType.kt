/*
 * Kinds of vendor info rows; UNKNOWN is the UI model's default type.
 */
package com.renvabex.tochki.entities.vendors

enum class VendorInfoType {
    PHONE,
    ADDRESS,
    COMMENTS,
    CONTACT,
    UNKNOWN
}
