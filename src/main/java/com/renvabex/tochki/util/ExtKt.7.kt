package com.renvabex.tochki.util

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.animation.doOnEnd
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.BulletSpanWithRadius
import java.util.UUID
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.apache.commons.text.StringEscapeUtils

fun Intent.getUUID(name: String): UUID {
    // A missing extra gives UUID(0,0) instead of null; use getUUIDNullable to detect absence.
    return UUIDx.fromBytes(getByteArrayExtra(name) ?: UUID(0,0).toByteArray())
}
fun Intent.getUUIDNullable(name: String): UUID? {
    return getByteArrayExtra(name)?.let { UUIDx.fromBytes(it) }
}
fun Intent.getTimeX(name: String): TimeX {
    // A missing extra reads as 0 before conversion.
    return TimeX.getAsTimeX(getLongExtra(name, 0))
}

fun Bundle.getUUID(name: String): UUID {
    return getByteArray(name)?.let { UUIDx.fromBytes(it) } ?: UUID(0,0)
}
fun Bundle.getUUIDNullable(name: String): UUID? {
    return getByteArray(name)?.let { UUIDx.fromBytes(it) }
}
fun Bundle.getTimeX(name: String): TimeX {
    // A missing key reads as 0 before conversion.
    return TimeX.getAsTimeX(getLong(name))
}

fun createIndentedText(text: String, marginFirstLine: Int, marginNextLines: Int): SpannableString {
    val result = SpannableString(text)
    result.setSpan(LeadingMarginSpan.Standard(marginFirstLine, marginNextLines), 0, text.length, 0)
    return result
}

fun bulletedText(text: String, color: Int): SpannableString {
    var resultText = text
    val result = SpannableString(resultText)
    result.setSpan(BulletSpanWithRadius(3f, 8f, color), 0, resultText.length-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return result
}

fun bulletedText2(text: String, color: Int, outlineCoefficient: Float=1f): SpannableString {
    var resultText = text
    val result = SpannableString(resultText)
    result.setSpan(BulletSpanWithRadius(4.5f, 10f, color, outlineCoefficient), 0, resultText.length-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return result
}

/**
 * For "a.b.Outer$Inner" this returns "Outer": nested, anonymous and lambda classes report their
 * outermost class.
 */
fun className(c: Any): String {
    var className = c.javaClass.name

    val firstCharOfInnerMostClass = className.indexOf('$')
    if (firstCharOfInnerMostClass != -1) {
        className = className.substring(0, firstCharOfInnerMostClass)
    }

    val lastDotIndex = className.lastIndexOf('.')
    if (lastDotIndex != -1) className = className.substring(lastDotIndex + 1)

    return className
}

fun toastErr(tag: String, text: String) {
    // Only this variant shows a toast; the Debug variants below only log.
    MainApplication.context.toast("$tag: $text".bug)
    Logs.e(tag, text)
}
fun toastErrDebug(tag: String, text: String) {
    Logs.e(tag, text)
}
fun toastOkDebug(tag: String, text: String) {
    Logs.i(tag, text)
}

// Joins the non-null results with ",", skipping the separator while the result is still empty
inline fun <T> Iterable<T>.joinTo(action: (T) -> String?): String {
    var result = ""
    for (element in this) {
        val s = action(element)
        if (s != null) {
            result = if (result.isNotEmpty()) "$result,$s" else s
        }
    }
    return result
}

fun convertHtmlString(s: String): String {
    return StringEscapeUtils.unescapeHtml4(s)
}

fun runDelayed(delayMillis: Long, f: () -> Unit) {
    Handler().postDelayed({f()}, delayMillis)
}

fun runDelayed2(delayMillis: Long, f: () -> Unit): Job {
    return GlobalScope.launch(Dispatchers.IO) {
        delay(delayMillis)
        // The inner launch is a child of the outer job, so cancelling the returned Job before the
        // delay ends also stops f, which runs on an IO thread.
        launch(Dispatchers.IO) {
            f()
        }
    }
}
fun Context.runDelayedOnUIThread(delayMillis: Long, f: () -> Unit): Job {
    return GlobalScope.launch(Dispatchers.IO) {
        delay(delayMillis)
        launch(Dispatchers.IO) {
            (this@runDelayedOnUIThread as? Activity)?.runOnUiThread { f() }
        }
    }
}

fun View.getBackgroundColor(): Int? {
    return (this.background as? ColorDrawable)?.color
}
fun animatePulseBackgroundColorChange(fromColor: Int, toColor: Int, vararg views: View): Long {
    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor)
    colorAnimation.duration = 200L
    colorAnimation.interpolator = LinearInterpolator()
    colorAnimation.addUpdateListener { animator -> views.forEach{ it.setBackgroundColor(animator.animatedValue as Int) } }
    colorAnimation.addListener(object: Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}
        override fun onAnimationCancel(animation: Animator?) {}
        // Cancelling colorAnimation still fires onAnimationEnd, so the fade back runs after a
        // cancel too.
        override fun onAnimationEnd(animation: Animator?) {
            val colorAnimation2 = ValueAnimator.ofObject(ArgbEvaluator(), toColor, fromColor)
            colorAnimation2.duration = 1200L
            colorAnimation2.startDelay = 200L
            colorAnimation2.interpolator = LinearInterpolator()
            colorAnimation2.addUpdateListener { animator -> views.forEach{ it.setBackgroundColor(animator.animatedValue as Int) } }
            colorAnimation2.start()
        }
        override fun onAnimationStart(animation: Animator?) {}
    })
    colorAnimation.start()
    // 1600 ms in all: 200 ms fade in, 200 ms start delay and 1200 ms fade back.
    return 200L+1200L+100L+100L
}

fun highlightWrongValue(view: View, coloBkgToRestore: Int = -2) {
    var coloBkgToRestore = coloBkgToRestore
    // -2 means "use the theme's colorBkgMain"; as an ARGB int it is 0xFFFFFFFE, so that exact
    // color can't be passed.
    if (coloBkgToRestore==-2) coloBkgToRestore = view.context.colorFromAttr(R.attr.colorBkgMain)
    animatePulseBackgroundColorChange(coloBkgToRestore, colorTransparent(view.context.colorFromRes(R.color.color_highlight_value), 0.5f), view)
}

fun View.shake(onEndShake: (() -> Unit)? = null) {
    vibrate()
    if (HashTempSet.contains(this.hashCode())) return

    // Damped sine wave: three oscillations fading out over the animation
    val interpolator = TimeInterpolator { x ->
        ( sin(x * 3 * 2 * Math.PI) * exp(-x * 2.0) ).toFloat()
    }

    HashTempSet.add(this.hashCode(), 500L+1L)
    // While this view's hash is in HashTempSet, repeated calls only vibrate; the end action
    // removes it so the next shake can run.
    this.animate().withEndAction {
        HashTempSet.remove(this.hashCode())
        onEndShake?.invoke()
    }.xBy(-100f).setInterpolator(interpolator).setDuration(500L).start()
}

fun View.shakeAndScroll() {
    this.requestOnScreen()
    this.shake()
}

fun View.requestOnScreen(): Boolean {
    // Posted so the rect is read after layout; 8 dp is added above and below so the view isn't
    // flush with the scroll edge. Returns false if the message could not be queued.
    return post {
        val drawingRect = Rect()
        this.getDrawingRect(drawingRect);
        drawingRect.top -= Draw.getDpToPx(8f)
        drawingRect.bottom += Draw.getDpToPx(8f)
        this.requestRectangleOnScreen(drawingRect);
    }
}

fun View.animatePulseBackgroundColorChange2(fromColor: Int, toColor: Int): Long {
    val bkgForRestore: Drawable = this.background
    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor)
    colorAnimation.duration = 200L
    colorAnimation.interpolator = LinearInterpolator()
    colorAnimation.addUpdateListener { animator -> this.setBackgroundColor(animator.animatedValue as Int) }
    colorAnimation.addListener(object: Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}
        override fun onAnimationCancel(animation: Animator?) {}
        override fun onAnimationEnd(animation: Animator?) {
            val colorAnimation2 = ValueAnimator.ofObject(ArgbEvaluator(), toColor, fromColor)
            colorAnimation2.duration = 1200L
            colorAnimation2.startDelay = 200L
            colorAnimation2.interpolator = LinearInterpolator()
            colorAnimation2.addUpdateListener { animator -> this@animatePulseBackgroundColorChange2.setBackgroundColor(animator.animatedValue as Int) }
            colorAnimation2.start()
            // Puts back the drawable saved before the pulse, so a non-color background is not left
            // as a flat color.
            colorAnimation2.doOnEnd { this@animatePulseBackgroundColorChange2.background = bkgForRestore }
        }
        override fun onAnimationStart(animation: Animator?) {}
    })
    colorAnimation.start()
    return 200L+1200L+100L+100L
}
