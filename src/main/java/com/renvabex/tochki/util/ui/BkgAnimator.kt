package com.renvabex.tochki.util.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import java.util.WeakHashMap

/**
 * Highlights a row: over [background] (a copy of the row's own background) a colour layer pulses
 * twice from [fromColor] to [toColor] and back; then the view gets its own background again.
 */
class BkgAnimator(private val fromColor: Int, private val toColor: Int, private val background: Drawable?) {

    private val mRunning = WeakHashMap<View, ValueAnimator>()

    fun animate(view: View) {
        // Ending a running pulse first puts the view's own background back, so it is the one kept.
        mRunning.remove(view)?.end()

        val original = view.background
        val overlay = ColorDrawable(fromColor)
        val base = background?.constantState?.newDrawable(view.resources)?.mutate() ?: background
        view.background = if (base != null) LayerDrawable(arrayOf(base, overlay)) else overlay

        val animator = ValueAnimator.ofArgb(fromColor, toColor, fromColor, toColor, fromColor)
        animator.duration = DURATION
        animator.addUpdateListener { overlay.color = it.animatedValue as Int }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.background = original
                if (mRunning[view] === animation) mRunning.remove(view)
            }
        })
        mRunning[view] = animator
        animator.start()
    }

    private companion object {
        const val DURATION = 1200L
    }
}
