/*
 * On success, writes the given address into the edit field before reading the vendor's main info,
 * then hands it to the parent activity's view model; a missing binding or activity makes those
 * steps skip silently.
 */
package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.shakeAndScroll

/**
 *  Обратный вызов перед сохранением организации: при успехе сохраняет, иначе подсвечивает поле адреса
 */
internal class SaveVendorResultHandler(
    private val fragment: VendorInfoFragment,
    private val address: String
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            fragment.mBinding?.edit?.tfAddress?.editText?.setText(address)
            val vmi = fragment.getVendorMainInfo()
            if (vmi == null)
                // With no main info nothing is saved; only an error is logged.
                Logs.e("VendorCardFragment", "onSaveVendorClickListener: vmi is null!")
            else
                fragment.getParentActivity()?.viewModel?.saveVendor(vmi)
        } else {
            fragment.mBinding?.edit?.tfAddress?.shakeAndScroll()
        }
    }
}
