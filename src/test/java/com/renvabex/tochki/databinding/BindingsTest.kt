/*
 * Inflates every generated data-binding class of the app by reflection inside a themed
 * FragmentActivity and collects any failures, then checks that the vendor info tile shows a bound
 * vendor and hides its optional views. themedActivity supplies what the layouts need to inflate:
 * the app theme, and a fragment factory that falls back to a plain Fragment for classes it cannot
 * instantiate.
 */
package com.renvabex.tochki.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
import com.renvabex.tochki.BR
import com.renvabex.tochki.R
import com.renvabex.tochki.entities.vendors.VendorInfoUIModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.renvabex.tochki.host.AppRunner

@RunWith(AppRunner::class)
class BindingsTest {
    // Material views need a MaterialComponents theme, and activity_main's NavHostFragment container a
    // created FragmentActivity. The nav graph's destinations need not be on the test class path.
    private fun themedActivity(): FragmentActivity {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme is set before create(), so views inflated later resolve Material attributes
        // from it.
        controller.get().setTheme(R.style.AppTheme)
        return controller.create().get().apply {
            // A fragment class that cannot be instantiated becomes an empty Fragment, so layouts
            // with fragment containers still inflate.
            supportFragmentManager.fragmentFactory = object : FragmentFactory() {
                override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                    try { super.instantiate(classLoader, className) } catch (e: Fragment.InstantiationException) { Fragment() }
            }
        }
    }

    @Test
    fun everyBindingFindsAllItsViews() {
        val act = themedActivity()
        val failures = mutableListOf<String>()
        var count = 0
        // Each R.layout field is one layout; its binding class name is derived from it, e.g.
        // vendor_card_info_tile gives VendorCardInfoTileBinding. Layouts without such a class are
        // skipped and not counted.
        for (field in R.layout::class.java.fields) {
            val cls = try {
                Class.forName("com.renvabex.tochki.databinding." +
                    field.name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) } + "Binding")
            } catch (e: ClassNotFoundException) { continue }
            count++
            try {
                // The static inflate(LayoutInflater, ViewGroup, boolean) that each generated
                // binding has; the root view is non-null only if inflation and the view lookups
                // succeed.
                val inflate = cls.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
                val binding = inflate.invoke(null, act.layoutInflater, null, false)
                assertNotNull(cls.getMethod("getRoot").invoke(binding))
            } catch (e: Throwable) {
                // Reflection wraps failures in InvocationTargetException, so the innermost cause
                // is reported instead.
                val cause = generateSequence(e) { it.cause }.last()
                failures += "${field.name}: $cause"
            }
        }
        // All failures are listed in the message instead of stopping at the first.
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
        // The number of layouts with a binding class; it changes whenever one is added or removed.
        assertEquals(87, count)
    }

    @Test
    fun vendorInfoTileShowsTheBoundVendor() {
        val binding = DataBindingUtil.inflate<VendorCardInfoTileBinding>(
            themedActivity().layoutInflater, R.layout.vendor_card_info_tile, null, false)
        val vendor = VendorInfoUIModel(title = "Store 1", icon = R.drawable.ic_phone)
        // setVariable returns true only if the layout declares a variable with that id.
        assertTrue(binding.setVariable(BR.vendor, vendor))
        // Applies the bindings now instead of on the next frame.
        binding.executePendingBindings()
        assertEquals("Store 1", binding.textValue.text.toString())
        assertNotNull(binding.icon.drawable)
        // With no subtitle and no email in the model, both views are gone.
        assertEquals(View.GONE, binding.titleValue.visibility)
        assertEquals(View.GONE, binding.email.visibility)
        assertEquals(binding, DataBindingUtil.getBinding<VendorCardInfoTileBinding>(binding.root))

        // Setting the typed property replaces the model; the copy adds a subtitle and an email, so
        // both views must now be visible.
        binding.vendor = vendor.copy(subtitle = "Director", email = "a@b.c")
        binding.executePendingBindings()
        assertEquals(View.VISIBLE, binding.titleValue.visibility)
        assertEquals("a@b.c", binding.email.text.toString())
        assertEquals(View.VISIBLE, binding.email.visibility)
    }
}
