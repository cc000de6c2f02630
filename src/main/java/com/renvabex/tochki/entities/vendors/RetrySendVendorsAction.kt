/*
 * When invoked, calls Vendor.sendVendorsToServer again with the same callback;
 * SendVendorsResultHandler schedules it as a delayed retry.
 */
package com.renvabex.tochki.entities.vendors

internal class RetrySendVendorsAction(
    private val onVendorsSent: () -> Unit
) : () -> Unit {

    override fun invoke() {
        Vendor.sendVendorsToServer(onVendorsSent)
    }
}
