/*
 * Manages a footer that shows a hide-keyboard button while the soft keyboard is open. init stores
 * the view binding and must run first; until then every other call does nothing. The host calls
 * onParentSizeChange when the parent's size changes. That call reads keyboard visibility from the
 * root window insets and shows or hides the button.
 */
package com.renvabex.tochki.util.ui

import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.renvabex.tochki.databinding.ViewFooterWithButtonsBinding
import com.renvabex.tochki.util.extGetActivity
import com.renvabex.tochki.util.hideKeyboard
import com.renvabex.tochki.util.runDelayed
import com.renvabex.tochki.util.showOrHide

class FooterWithButton {

    private var mBinding: ViewFooterWithButtonsBinding? = null

    val binding get() = mBinding

    /**
     * Tapping the button hides the keyboard through the hosting activity and removes the button at
     * once, without animation and without waiting for the next size change.
     */
    fun init(binding: ViewFooterWithButtonsBinding) {
        mBinding = binding
        binding.ivHideKeyboard?.setOnClickListener {
            (it.context).extGetActivity()?.hideKeyboard()
            btRemoveKeyboardShowOrHide(false, false)
        }
    }


    /**
     * @return {@code true} if keyboard is visible, {@code false} otherwise
     */
    fun onParentSizeChange(parentViewGroup: ViewGroup): Boolean {
        // Null insets give null, so a view with no insets counts as having no keyboard.
        ViewCompat.getRootWindowInsets(parentViewGroup)?.isVisible(WindowInsetsCompat.Type.ime())
            .apply {
                if (this == true) {
                    // Visibility is checked again after runDelayed(500), so a keyboard that closes
                    // within that wait never brings the button up. Showing is animated; hiding is
                    // immediate.
                    mBinding?.ivHideKeyboard?.runDelayed(500) {
                        if (ViewCompat.getRootWindowInsets(parentViewGroup)
                                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
                        ) {
                            btRemoveKeyboardShowOrHide(true, true)
                        }
                    }
                } else {
                    btRemoveKeyboardShowOrHide(false, false)
                }
                // This return leaves onParentSizeChange from inside apply, yielding true only for
                // a definite true from isVisible.
                return this == true
            }
    }

    /**
     * Shows or hides the hide-keyboard button
     */
    private fun btRemoveKeyboardShowOrHide(show: Boolean, animated: Boolean) {
        mBinding?.ivHideKeyboard?.showOrHide(show, animated)
    }

}
