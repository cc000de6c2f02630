package com.renvabex.tochki.entities.vendors.vendorActivity

import com.renvabex.tochki.databinding.FragmentVendorInfoBinding
import com.renvabex.tochki.util.onSizeChange

/**
 *  Подписка на изменение размеров корневого View: обновляет видимость блока расстояния в футере
 */
internal class RootSizeChangeListener(
    private val binding: FragmentVendorInfoBinding,
    private val fragment: VendorInfoFragment
) : Function0<Unit> {
    override fun invoke() {
        // Hands onSizeChange a fresh FooterDistanceUpdater tied to this fragment and binding.
        binding.root.onSizeChange(FooterDistanceUpdater(fragment, binding))
    }
}
