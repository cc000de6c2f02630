/*
 * Wraps an already inflated drop-down layout, finding its value text, hint text and clickable
 * foreground view by fixed ids. attach must run first; until then the text accessors return null,
 * visibility reads GONE and the setters have no effect. Clicks on the foreground call whichever
 * handler is set at that moment, so setOnClickListener works before or after attach.
 */
package com.renvabex.tochki.util.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import com.renvabex.tochki.R
import com.renvabex.tochki.util.Draw
import com.renvabex.tochki.util.setEndDrawable
import com.renvabex.tochki.util.setRoundRect

class CustomDropDown {
    private var mRootView: View? = null
    private var mTvValue: TextView? = null
    private var mTvHint: TextView? = null
    private var mOnClickHandler: (() -> Unit)? = null

    /**
     * This reads GONE and ignores writes until attach has run.
     */
    var visibility: Int
        get() {
            return mRootView?.visibility ?: View.GONE
        }
        set(value) {
            mRootView?.visibility = value
        }

    val tvValue: TextView?
        get() {
            return mTvValue
        }
    val tvHint: TextView?
        get() {
            return mTvHint
        }

    /**
     * It returns this for chaining; calling it again points every reference at the new root view.
     */
    fun attach(rootView: View, @ColorInt hintTextColor: Int) : CustomDropDown {
        mRootView = rootView
        mRootView?.run {
            mTvValue = findViewById(R.id.tvValue)
            mTvValue?.apply {
                val iconExpand = Draw.iconFromRes(rootView.context, R.drawable.ic_expand_more)
                setEndDrawable(iconExpand)
            }
            mTvHint = findViewById(R.id.tvHint)
            mTvHint?.apply {
                setTextColor(hintTextColor)
            }
            val foregroundView = findViewById<View>(R.id.vForeground)
            foregroundView?.apply {
                setRoundRect {
                    15 to with(Draw) { 6f.dpToPxFloat }
                }
                setOnClickListener {
                    // The handler is looked up at click time, and nothing happens while it is
                    // null.
                    mOnClickHandler?.invoke()
                }
            }
        }
        return this
    }

    fun setOnClickListener(handler: (() -> Unit)?){
        mOnClickHandler = handler
    }

    /**
     * setCompoundDrawablesWithIntrinsicBounds replaces all four drawables, so the expand icon is
     * set again at the end; the result is null before attach.
     */
    fun setValueStartDrawable(startIcon: Drawable?): Unit? {
        return mTvValue?.let { tv ->
            val expandIcon = Draw.iconFromRes(tv.context, R.drawable.ic_expand_more)
            tv.setCompoundDrawablesWithIntrinsicBounds(startIcon, null, expandIcon, null)
        }
    }
}
