/*
 * Switches an ImageView between a looping animated walkman icon and a static track icon, both
 * tinted with the theme's textColor. Calling update(true) shows or resumes the animation, and
 * update(false) shows the still icon. A callback kept in a field restarts the animation each time
 * it ends, and the same callback is registered on every animated drawable this wrapper creates.
 */
package com.renvabex.tochki.entities.routes.todoList

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.util.colorFromAttr
import com.renvabex.tochki.util.drawableFromRes
import com.renvabex.tochki.util.setTintExt

class WalkmanWrapper (
    imageView: ImageView
) {
    private val mImageView: ImageView = imageView
    /**
     * Built on the first animated update and kept for the wrapper's life, so later calls do not
     * create new callbacks.
     */
    private var mAnimationIconWarningCallback: Animatable2Compat.AnimationCallback? = null

    fun update(animate: Boolean) {
        val context = mImageView.context
        if(animate){
            // Create the repeat callback once
            if (mAnimationIconWarningCallback == null) {
                mAnimationIconWarningCallback = object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        if (mImageView.drawable is AnimatedVectorDrawableCompat) {
                            // Checks the view's current drawable rather than the one that ended,
                            // so the loop stops once update(false) swaps in the static icon. It
                            // also pauses while the view is hidden or the app is not in the
                            // foreground, and a later update(true) restarts it.
                            if (mImageView.visibility == View.VISIBLE && (context.applicationContext as MainApplication)
                                    .isInForeGround()
                            ) {
                                // Animation ended, restart it
                                (mImageView.drawable as AnimatedVectorDrawableCompat).start()
                            }
                        }
                    }
                }
            }
            val callback = mAnimationIconWarningCallback
            if(callback == null) return
            if (mImageView.drawable is AnimatedVectorDrawableCompat) {
                val d = mImageView.drawable as AnimatedVectorDrawableCompat
                // Restart if it has stopped
                if (!d.isRunning) {
                    d.start()
                }
            } else {
                // Reached on the first animated call or after the static icon was shown. If create
                // returns null, the view keeps its current image.
                val walkman =
                    AnimatedVectorDrawableCompat.create(context, R.drawable.walkman_anim)
                if(walkman == null) return
                walkman.registerAnimationCallback(callback)
                mImageView.setImageDrawable(walkman)
                walkman.setTint(context.colorFromAttr(android.R.attr.textColor))
                walkman.start()
            }
        } else {
            // Static track icon
            val track = context.drawableFromRes(
                R.drawable.ic_track_length
            )
            // If the resource fails to load, the previous image stays, which may be the
            // still-looping animation.
            if(track == null) return
            track.setTintExt(
                context.colorFromAttr(android.R.attr.textColor)
            )
            mImageView.setImageDrawable(track)
        }
    }
}
