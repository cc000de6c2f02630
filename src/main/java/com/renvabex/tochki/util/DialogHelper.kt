/*
 * Holds at most one AlertDialog and one BottomSheetDialog and dismisses them when an optional
 * LifecycleOwner is destroyed. Assigning either property first dismisses both current dialogs, so
 * setting a new alert also closes any open bottom sheet. The companion styles a bottom sheet to
 * open fully expanded with rounded top corners. Icons picks radio and checkbox start drawables for
 * TextViews, and tints checked ones when they are disabled.
 */
package com.renvabex.tochki.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renvabex.tochki.R

/**
 * Registers itself as an observer only when owner is non-null; with a null owner, dialogs close
 * only through dismiss() or finalize().
 */
class DialogHelper(owner: LifecycleOwner?) : DefaultLifecycleObserver {
    private val mOwner: LifecycleOwner? = owner
    private var mDialog: AlertDialog? = null
    private var mBottomDialog: BottomSheetDialog? = null

    /**
     * The getter reads mDialog, so after dismiss() this property reports null.
     */
    var dialog: AlertDialog? = null
        get() = mDialog
        set(value) {
            // Dismisses both dialogs, not just the alert, before storing the new one, so assigning
            // null acts as a full dismiss.
            dismiss()
            field = value
            mDialog = value
        }

    var bottomDialog: BottomSheetDialog? = null
        get() = mBottomDialog
        set(value) {
            dismiss()
            field = value
            mBottomDialog = value
        }

    init {
        owner?.lifecycle?.addObserver(this)
        logD("DialogHelper", "create() mOwner=${owner?.hashCode() ?: 0}")
    }

    /**
     * Each reference is cleared after dismissing, so a second call, such as finalize() after
     * onDestroy(), does nothing.
     */
    fun dismiss() {
        mDialog?.let {
            it.dismiss()
            mDialog = null
        }
        mBottomDialog?.let {
            it.dismiss()
            mBottomDialog = null
        }
    }

    /**
     * Runs only if and when the garbage collector finalizes the helper, so it cannot replace
     * onDestroy() or an explicit dismiss().
     */
    protected fun finalize() {
        dismiss()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        logD("DialogHelper", "onDestroy() mOwner=${mOwner?.hashCode() ?: 0}")
        dismiss()
    }

    companion object {
        /**
         * Call this before show(), because it only installs a show listener and the styling is
         * applied when the window appears.
         */
        fun setOnShowBottomDialog(dialog: BottomSheetDialog) {
            var isMeasured = false
            dialog.setOnShowListener { di ->
                (di as BottomSheetDialog).rootLayout?.let {
                    it.setBackgroundResource(R.drawable.shape_rounded_corners_top)
                    BottomSheetBehavior.from(it).apply {
                        // With skipCollapsed and isHideable set, dragging down from expanded goes
                        // straight to hidden instead of stopping at the peek height.
                        state = BottomSheetBehavior.STATE_EXPANDED
                        skipCollapsed = true
                        isHideable = true
                        addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

                            override fun onStateChanged(bottomSheet: View, newState: Int) {
                                if (newState == BottomSheetBehavior.STATE_EXPANDED && !isMeasured) {
                                    isMeasured = true
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    object Icons {
        /**
         * When enabled, the drawable is returned as loaded; when disabled, it is tinted with
         * Draw.iconDefColor.
         */
        fun radioChecked(context: Context, isEnabled: Boolean): Drawable? {
            return context.drawableFromRes(R.drawable.ic_radio_checked)
                ?.let {
                    if (isEnabled) it
                    else it.setTintExt(
                        Draw.iconDefColor(context)
                    )
                }
        }

        /**
         * Unchecked icons have no disabled variant, so there is no isEnabled parameter.
         */
        fun radioUnchecked(context: Context): Drawable? {
            return context.drawableFromRes(R.drawable.ic_radio_unchecked_grey)
        }

        fun boxChecked(context: Context, isEnabled: Boolean): Drawable? {
            return context.drawableFromRes(R.drawable.ic_checkbox_checked)
                ?.let {
                    if (isEnabled) it
                    else it.setTintExt(Draw.iconDefColor(context))
                }
        }

        fun boxUnchecked(context: Context): Drawable? {
            return context.drawableFromRes(R.drawable.ic_checkbox_unchecked_grey)
        }

        /**
         * The Context comes from the first view, so an empty tvList throws NoSuchElementException;
         * all views share one drawable instance.
         */
        fun setRadioChecked(isEnabled: Boolean, vararg tvList: TextView) {
            val context = tvList.first().context
            val drawable = radioChecked(context, isEnabled)
            tvList.forEach { it.setStartDrawable(drawable) }
        }

        fun setRadioUnchecked(vararg tvList: TextView) {
            val context = tvList.first().context
            val drawable = radioUnchecked(context)
            tvList.forEach { it.setStartDrawable(drawable) }
        }

        /**
         * Because it is declared inside Icons, callers need Icons in scope through an import or
         * with(Icons).
         */
        fun TextView.setRadioChecked(isChecked: Boolean, isEnabled: Boolean = true) {
            setStartDrawable(
                if (isChecked)
                    radioChecked(context, isEnabled)
                else radioUnchecked(context)
            )
        }

        /**
         * isEnabled affects only the checked icon; the unchecked icon ignores it.
         */
        fun setBoxChecked(isChecked: Boolean, isEnabled: Boolean, vararg tvList: TextView) {
            val context = tvList.first().context
            val drawable = if (isChecked)
                boxChecked(context, isEnabled)
            else boxUnchecked(context)
            tvList.forEach { it.setStartDrawable(drawable) }
        }

        /**
         * Reads the view's current isEnabled, so set the enabled state before calling this.
         */
        fun TextView.setBoxChecked(isChecked: Boolean) {
            setStartDrawable(
                if (isChecked)
                    boxChecked(context, isEnabled)
                else boxUnchecked(context)
            )
        }

        /**
         * Like the vararg forms, this throws on an empty array because first() needs an element.
         */
        fun Array<TextView>.setRadioChecked(isChecked: Boolean, isEnabled: Boolean = true) {
            val context = this.first().context
            val drawable =
                if (isChecked)
                    radioChecked(context, isEnabled)
                else radioUnchecked(context)
            this.forEach { it.setStartDrawable(drawable) }
        }

        fun TextView.setEnabledWithTextColor(value: Boolean) {
            // The colour follows the new value: enabled uses android textColor and disabled uses
            // the app's textColorSecondary attribute.
            isEnabled = value
            if (isEnabled) {
                setTextColor(context.colorFromAttr(android.R.attr.textColor))
            } else {
                setTextColor(context.colorFromAttr(R.attr.textColorSecondary))
            }
        }
    }
}
