@file:JvmName("ExtKt")

package com.renvabex.tochki.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.renvabex.tochki.util.log.Logs
import com.renvabex.tochki.util.ui.Palette
import android.Manifest
import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.TypedValue
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.util.concurrent.HandlerExecutor
import com.huawei.hms.api.HuaweiApiAvailability
import com.renvabex.tochki.R
import java.util.concurrent.Executor
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Base64
import com.renvabex.tochki.app.MainApplication
import java.util.UUID
import android.text.TextUtils
import android.webkit.URLUtil
import java.util.Locale
import android.content.SharedPreferences
import android.database.sqlite.SQLiteStatement
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageButton
import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.gson.JsonObject
import kotlin.math.abs
import java.lang.Math.rint
import android.content.ActivityNotFoundException
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.BaseBundle
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.TooltipCompat
import java.io.Serializable
import java.text.DecimalFormat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.onStart
import org.apache.commons.lang3.StringUtils
import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.style.LeadingMarginSpan
import android.view.animation.LinearInterpolator
import androidx.core.animation.doOnEnd
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator
import com.renvabex.tochki.util.ui.BulletSpanWithRadius
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.apache.commons.text.StringEscapeUtils
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.telephony.PhoneNumberUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupMenu
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement

/**
 * Looks up the content frame (android.R.id.content) under the window's decor view; the !! turns a
 * missing view into a NullPointerException.
 */
val Activity.rootView: View
    get() = window.decorView.findViewById<View>(android.R.id.content)!!


/**
 * Catches every exception from startActivity, not only ActivityNotFoundException, logs it with
 * logInfo as context and reports false; true means startActivity returned without throwing.
 */
fun Activity.tryStartFromIntent(intent: Intent, logInfo: String): Boolean {
    return try {
        startActivity(intent)
        true
    } catch (e: Exception) {
        Logs.e("Ext", "${logInfo}: error start activity! Exception:\n${e}")
        false
    }
}

/**
 * Passes 0 as the flags to hideSoftInputFromWindow, so the keyboard is hidden whether it was
 * opened explicitly or implicitly.
 */
fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    var view = currentFocus
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
        view = View(this)
    }
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Activity.setPortraitOrientation() {
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

/**
 * Runs f once, on the first layout change of the content root after this call; the listener
 * removes itself before invoking f, so later layouts do not call it again. If the root never lays
 * out again after registration, f never runs.
 */
inline fun Activity.afterMeasured(crossinline f: () -> Unit) {
    rootView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            view.removeOnLayoutChangeListener(this)
            f()
        }
    })
}

/**
 * On API 34 and newer only the closing transition is overridden, with zero animations and the
 * "background" palette colour behind it; older versions use the deprecated
 * overridePendingTransition, which acts on the transition just started or finished, so it belongs
 * right after startActivity or finish.
 */
@SuppressLint("NewApi")
fun Activity.clearTransitionEffect() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0, Palette.getColor(this, "background"))
    } else {
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }
}


/**
 * Same lookup as the Activity version but through requireActivity(), which throws
 * IllegalStateException when the fragment is not attached.
 */
val Fragment.rootView: View
    get() = requireActivity().window.decorView.findViewById<View>(android.R.id.content)!!

/**
 * Fragment twin of the Activity afterMeasured: f runs once on the next layout change of the host
 * activity's content root, not of the fragment's own view.
 */
inline fun Fragment.afterMeasured(crossinline f: () -> Unit) {
    rootView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            view.removeOnLayoutChangeListener(this)
            f()
        }
    })
}

/**
 * viewLifecycleOwner throws when the fragment has no view (before onCreateView returns or after
 * onDestroyView); that case becomes null so callers can skip view-bound work.
 */
fun Fragment.viewLifecycleOwnerNullable() : LifecycleOwner? {
    return try {
        viewLifecycleOwner
    } catch (_: Exception) { null }
}

/**
 * Corner flags are single bits so they can be or-ed together; CORNER_ALL is 15 (1 or 2 or 4 or 8),
 * and setRoundRect matches the combined value exactly.
 */
const val CORNER_TOP_LEFT = 1
const val CORNER_TOP_RIGHT = 2
const val CORNER_BOTTOM_LEFT = 4
const val CORNER_BOTTOM_RIGHT = 8
const val CORNER_ALL = CORNER_TOP_LEFT or CORNER_TOP_RIGHT or CORNER_BOTTOM_LEFT or CORNER_BOTTOM_RIGHT
/**
 * Rounds chosen corners by clipping to an outline; corners that should stay square are pushed
 * outside the view by growing the rounded rect by cornerSize on those sides, so their arcs are
 * clipped away. Example with CORNER_TOP_LEFT, width 100, height 50, cornerSize 8: the rect is 0,0
 * to 108,58, so only the top-left arc lies inside the view.
 */
fun View.setRoundRect(handler: () -> Pair<Int, Float>) {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            // The handler is called every time the framework asks for the outline, so it may
            // return different corners or radius later; invalidateOutline is needed for a changed
            // value to be read.
            val (corner, cornerSize) = handler()
            // Branches exist for each single corner, the four pairs of adjacent corners and
            // CORNER_ALL; any other combination, such as two opposite corners or three corners,
            // matches nothing and this provider sets no outline.
            when(corner) {
                CORNER_ALL -> {
                    outline?.setRoundRect(0, 0, view!!.width, view.height, cornerSize)
                }
                CORNER_TOP_LEFT -> {
                    outline?.setRoundRect(0, 0, view!!.width + cornerSize.toInt(), view.height + cornerSize.toInt(), cornerSize)
                }
                CORNER_TOP_RIGHT -> {
                    outline?.setRoundRect(-cornerSize.toInt(), 0, view!!.width, view.height + cornerSize.toInt(), cornerSize)
                }
                CORNER_TOP_LEFT or CORNER_TOP_RIGHT -> {
                    outline?.setRoundRect(0, 0, view!!.width, view.height + cornerSize.toInt(), cornerSize)
                }
                CORNER_BOTTOM_LEFT -> {
                    outline?.setRoundRect(0, -cornerSize.toInt(), view!!.width + cornerSize.toInt(), view.height, cornerSize)
                }
                CORNER_TOP_LEFT or CORNER_BOTTOM_LEFT -> {
                    outline?.setRoundRect(0, 0, view!!.width + cornerSize.toInt(), view.height, cornerSize)
                }
                CORNER_BOTTOM_RIGHT -> {
                    outline?.setRoundRect(-cornerSize.toInt(), -cornerSize.toInt(), view!!.width, view.height, cornerSize.toInt().toFloat())
                }
                CORNER_TOP_RIGHT or CORNER_BOTTOM_RIGHT -> {
                    outline?.setRoundRect(-cornerSize.toInt(), 0, view!!.width, view.height, cornerSize)
                }
                CORNER_BOTTOM_LEFT or CORNER_BOTTOM_RIGHT -> {
                    outline?.setRoundRect(0, -cornerSize.toInt(), view!!.width, view.height, cornerSize)
                }
            }
        }
    }
    // Makes drawing clip to the outline set above; without it the outline would only shape the
    // shadow.
    clipToOutline = true
}

/**
 * Walks the ContextWrapper chain through baseContext until an Activity is found; returns null when
 * the chain ends in something else, such as the application context.
 */
fun View.extGetActivity(): Activity? {
    var context = this.context
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

/**
 * Returns the view's top-left corner in screen coordinates as [x, y], the same result as
 * getLocationOnScreenXY.
 */
fun View.extLocationOnScreen1(): IntArray {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return location
}

/**
 * Allocates a fresh two-element array per call so callers can keep the result; index 0 is screen
 * x, index 1 is screen y.
 */
fun View.getLocationOnScreenXY(): IntArray {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return location
}

/**
 * Moves this view so its centre lands on the point at fractions percentX and percentY of toView's
 * size, plus the dx/dY offset; both positions are compared on screen and the difference is added
 * to x and y. Example: toView at (100, 200) sized 50x40 with 0.5/0.5 gives target (125, 220); this
 * view at (10, 10) sized 20x20 has centre (20, 20), so x grows by 105 and y by 200.
 */
fun View.moveTo(toView: View, percentX: Float, percentY: Float, dx: Int = 0, dY: Int = 0) {
    val coordinatesFrom = getLocationOnScreenXY()
    val coordinatesTo = toView.getLocationOnScreenXY()

    val centerFromX = coordinatesFrom[0] + width/2
    val centerFromY = coordinatesFrom[1] + height/2

    val centerToX = coordinatesTo[0] + (percentX*toView.width).toInt()
    val centerToY = coordinatesTo[1] + (percentY*toView.height).toInt()

    this.x = this.x + (centerToX - centerFromX + dx)
    this.y = this.y + (centerToY - centerFromY + dY)
}

/**
 * Offset of this view's top-left corner from toView's, in screen pixels; passing the saved result
 * to moveTo(toView, xy) later puts this view back at the same offset even after toView has moved.
 */
fun View.coordinatesTo(toView: View) : IntArray {
    val coordinatesFrom = getLocationOnScreenXY()
    val coordinatesTo = toView.getLocationOnScreenXY()

    return intArrayOf(coordinatesFrom[0] - coordinatesTo[0], coordinatesFrom[1] - coordinatesTo[1])
}

/**
 * Shifts x and y by the screen-space difference between the two views plus xy, so afterwards this
 * view's screen position equals toView's position plus xy.
 */
fun View.moveTo(toView: View, xy: IntArray) {
    val coordinatesFrom = getLocationOnScreenXY()
    val coordinatesTo = toView.getLocationOnScreenXY()

    this.x = this.x + (coordinatesTo[0] - coordinatesFrom[0] + xy[0])
    this.y = this.y + (coordinatesTo[1] - coordinatesFrom[1] + xy[1])
}

/**
 * Needs existing layout params, otherwise the height assignment throws NullPointerException;
 * assigning them back goes through setLayoutParams, which requests a new layout.
 */
fun View.setHeight(value: Int) {
    val params = this.layoutParams
    params.height = value
    layoutParams = params
}

/**
 * Hit test in screen coordinates: x and y are truncated to Int and compared inclusively, so a
 * point exactly on the right or bottom edge (left + width) still counts as inside.
 */
fun View.isContain(x: Float, y: Float) : Boolean {
    val viewLocation = IntArray(2)
    getLocationOnScreen(viewLocation)

    val left = viewLocation[0]
    val right = left + width

    val top = viewLocation[1]
    val bottom = top + height

    return (left <= x.toInt() && x.toInt() <= right) && (top <= y.toInt() && y.toInt() <= bottom)
}

@SuppressLint("ClickableViewAccessibility")
fun View.showRipple(x: Float = -1f, y: Float = -1f, hold: Boolean = false) {
    if (background is RippleDrawable) {
        val (xHold, yHold) = if (x == -1f) {
            Pair((width / 2).toFloat(), (height / 2).toFloat())
        } else {
            Pair(x, y)
        }
        background.setHotspot(xHold, yHold)
    }
    isPressed = true
    if (!hold) {
        isPressed = false
    }
}

/**
 * Foreground variant of showRipple; View.foreground exists only from API 23, so older devices get
 * the pressed-state toggle without a hotspot.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.showRippleForeground(x: Float = -1f, y: Float = -1f, hold: Boolean = false) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (foreground is RippleDrawable) {
            val (xHold, yHold) = if (x == -1f) {
                Pair((width / 2).toFloat(), (height / 2).toFloat())
            } else {
                Pair(x, y)
            }
            foreground.setHotspot(xHold, yHold)
            Log.d("EXT_VIEW", "showRippleForeground")
        }
    }
    isPressed = true
    if (!hold) {
        isPressed = false
    }
}

/**
 * Registers a layout listener that is never removed and calls runnable only when width or height
 * changed between layouts, not when the view merely moved. Returns the receiver for chaining, or
 * null when called on null.
 */
inline fun View?.onSizeChange(crossinline runnable: () -> Unit) : View? {
    this?.apply {
        addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val newRect = Rect(left, top, right, bottom)
            val oldRect = Rect(oldLeft, oldTop, oldRight, oldBottom)
            if (newRect.width() != oldRect.width() || newRect.height() != oldRect.height()) {
                runnable()
            }
        }
        return this
    }
    return null
}

/**
 * Waits for a global layout in which the view has non-zero measured width and height, then
 * unregisters and runs f with the view as receiver; layouts reporting zero size keep the listener
 * waiting.
 */
inline fun <T : View> T.afterMeasured(crossinline f: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

/**
 * Posts f to the view's message queue after delayMillis; the view's handler runs it on the UI
 * thread.
 */
inline fun View.runDelayed(delayMillis: Long, crossinline f: () -> Unit) {
    postDelayed({ f() }, delayMillis)
}

/**
 * Converts x and y that hold screen coordinates into coordinates relative to root by subtracting
 * root's screen position; the popup-menu builders rely on this after placing their anchor.
 */
fun View.extActualiseXYOnScreen(root: View) {
    val rootXY = root.getLocationOnScreenXY()
    x -= rootXY[0]
    y -= rootXY[1]
}

/**
 * Compares the two views' screen rectangles, with deltaX and deltaY shifting only other's
 * rectangle. Rect.intersect needs an overlap of positive area, so rectangles that only share an
 * edge give false; it also overwrites thisRect with the intersection, which is not used here.
 */
fun View.isOverlap(other: View, deltaX: Int = 0, deltaY: Int = 0): Boolean{
    val viewLoc = IntArray(2)
    this.getLocationOnScreen(viewLoc)

    val otherLoc = IntArray(2)
    other.getLocationOnScreen(otherLoc)
    otherLoc[0] += deltaX
    otherLoc[1] += deltaY


    val thisViewLeft = viewLoc[0]
    val thisViewRight = viewLoc[0] + this.width
    val thisViewTop = viewLoc[1]
    val thisViewBottom = viewLoc[1] + this.height

    val otherViewLeft = otherLoc[0]
    val otherViewRight = otherLoc[0] + other.width
    val otherViewTop = otherLoc[1]
    val otherViewBottom = otherLoc[1] + other.height

    val thisRect = Rect(thisViewLeft, thisViewTop, thisViewRight, thisViewBottom)
    val otherRect = Rect(otherViewLeft, otherViewTop, otherViewRight, otherViewBottom)

    return thisRect.intersect(otherRect)
}

// координаты childView относительно parentView
fun View.relativeXYTo(other: View, deltaX: Int = 0, deltaY: Int = 0): IntArray {
    // Example: this view at screen (40, 300) and other at (0, 250) give [40, 50] before the deltas
    // are added.
    val childLoc = IntArray(2)
    val parentLoc = IntArray(2)

    getLocationOnScreen(childLoc)
    other.getLocationOnScreen(parentLoc)

    return intArrayOf(childLoc[0] - parentLoc[0] + deltaX, childLoc[1] - parentLoc[1] + deltaY)
}

/**
 * parent.getLocalVisibleRect gives the visible part of parent in parent's own coordinates, and
 * relativeXYTo places the child in the same space; Rect.contains accepts shared edges, so a child
 * flush with the visible edge still counts as fully visible.
 */
fun View.isCompletelyVisibleIn(parent: View): Boolean {
    val parentRect = Rect()
    parent.getLocalVisibleRect(parentRect)

    val childLocation = relativeXYTo(parent)
    val childRect = Rect(
        childLocation[0],
        childLocation[1],
        childLocation[0] + width,
        childLocation[1] + height
    )

    return parentRect.contains(childRect)
}

/**
 * Chains the fades: fade out, swap the text while invisible, fade back in, then call completion;
 * the whole change takes about twice duration.
 */
internal fun TextView.setTextAnimation(text: CharSequence, duration: Long = 200, completion: (() -> Unit)?) {
    fadOutAnimation(duration = duration) {
        setText(text)
        fadInAnimation(duration = duration) {
            completion?.invoke()
        }
    }
}

/**
 * Animates alpha to 0 and only when it ends applies the given visibility (INVISIBLE by default,
 * which keeps the layout space) and runs function; alpha stays 0 afterwards until fadInAnimation
 * resets it.
 */
internal fun View.fadOutAnimation(
    duration: Long = 300,
    visibility: Int = View.INVISIBLE,
    function: (() -> Unit)? = null
) {
    animate()
        .alpha(0F)
        .setDuration(duration)
        .withEndAction {
            this.visibility = visibility
            function?.invoke()
        }
}

/**
 * Starts from alpha 0 and VISIBLE whatever the current state, so the view always fades in fully
 * from transparent to opaque.
 */
internal fun View.fadInAnimation(duration: Long = 300, function: (() -> Unit)? = null) {
    this.alpha = 0F
    this.visibility = View.VISIBLE

    animate()
        .alpha(1F)
        .setDuration(duration)
        .withEndAction {
            function?.invoke()
        }
}

/**
 * Visible here means alpha 0.8, not 1: the animated show fades to 0.8 and the non-animated path
 * forces 0.8. The animated hide keeps the view VISIBLE while fading to 0 and switches to INVISIBLE
 * only at the end. When visibility already matches, only the alpha correction below can run.
 */
internal fun View.showOrHide(show: Boolean, animated: Boolean, duration: Long = 300) {
    val needVisibility = if (show) View.VISIBLE else View.INVISIBLE

    if (visibility != needVisibility) {
        if (!animated) {
            visibility = needVisibility
        } else {
            if (needVisibility == View.VISIBLE) {
                visibility = View.VISIBLE
                alpha = 0F
                animate().alpha(0.8F).setDuration(duration)
            } else {
                visibility = View.VISIBLE
                animate().alpha(0F).setDuration(duration).withEndAction {
                    visibility = View.INVISIBLE
                }
            }
        }
    }
    // Also runs when no change was needed, so a visible view shown without animation is reset to
    // alpha 0.8 even if an earlier call left another alpha.
    if (!animated && visibility == View.VISIBLE) {
        if (alpha != 0.8F) alpha = 0.8F
    }
}

/**
 * Up to API 27 a dedicated dimension is used; from API 28 the general pill radius is taken one
 * pixel smaller.
 */
internal val Context.pillRadius: Float
    get() {
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            resources.getDimension(R.dimen.android_8_or_less_pill_radius)
        } else {
            resources.getDimension(R.dimen.general_pill_radius) - 1F
        }
    }

/**
 * Returns true if Google Mobile Services are available.
 */
internal val Context.isGoogleServicesAvailable: Boolean
    get() {
        // The check and the log run on every read of the property; nothing is cached.
        val result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        Logs.i("ExtService", "isGoogleServicesAvailable() = $result")
        return result
    }

internal val Context.isHmsAvailable: Boolean
    get() {
        // Same pattern as isGoogleServicesAvailable, against the HMS availability API and its own
        // SUCCESS code.
        val result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS
        Logs.i("ExtService", "isHmsAvailable() = $result")
        return result
    }

/**
 * Asks ActivityManager for running services (Integer.MAX_VALUE puts no limit on the list size) and
 * matches by fully qualified class name; from API 26 the platform reports only the caller's own
 * services here.
 */
internal fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    val runningServices = manager.getRunningServices(Integer.MAX_VALUE)

    if (runningServices.isNotEmpty()) {

        for (service in runningServices) {
            if (service.service.className == serviceClass.name) {
                return true
            }
        }
    }
    return false
}

/**
 * Runs f immediately when already on ContextHelper.mainThread, otherwise posts it to
 * ContextHelper.handler, so the block may run synchronously or later depending on the calling
 * thread.
 */
internal fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (ContextHelper.mainThread === Thread.currentThread()) {
        this.f()
    } else ContextHelper.handler.post {
        this.f()
    }
}

/**
 * True only on the main looper's thread; the toast helpers use it to refuse calls from other
 * threads.
 */
internal val Context.isRunOnUiThread: Boolean
    get() = Looper.myLooper() == Looper.getMainLooper()

/**
 * Off the main thread nothing is shown: the message is logged and null returned, so callers must
 * not count on getting a Toast back.
 */
internal fun Context.toast(message: CharSequence): Toast? {
    return if (isRunOnUiThread) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
            show()
        }
    } else {
        Log.e("Context.toast", "Can't show toast: $message")
        null
    }
}

/**
 * A gravity of 0 with both offsets 0 keeps the platform's default toast position; any non-zero
 * value applies all three through setGravity.
 */
internal fun Context.toast(message: CharSequence, gravity: Int, xOffset: Int = 0, yOffset: Int = 0): Toast? {
    return if (isRunOnUiThread) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
            if (gravity != 0 || xOffset != 0 || yOffset != 0) {
                setGravity(gravity, xOffset, yOffset)
            }
            show()
        }
    } else {
        Log.e("Context.toast", "Can't show toast: $message")
        null
    }
}

/**
 * LENGTH_LONG twin of toast with the same main-thread rule.
 */
internal fun Context.longToast(message: CharSequence): Toast? {
    return if (isRunOnUiThread) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
            show()
        }
    } else {
        Log.e("Context.longToast", "Can't show toast: $message")
        null
    }
}

/**
 * LENGTH_LONG twin of the positioned toast, with the same gravity rule.
 */
internal fun Context.longToast(message: CharSequence, gravity: Int, xOffset: Int = 0, yOffset: Int = 0): Toast? {
    return if (isRunOnUiThread) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).apply {
            if (gravity != 0 || xOffset != 0 || yOffset != 0) {
                setGravity(gravity, xOffset, yOffset)
            }
            show()
        }
    } else {
        Log.e("Context.longToast", "Can't show toast: $message")
        null
    }
}

internal fun Context.colorFromRes(@ColorRes id: Int): Int {
    return ContextCompat.getColor(this, id)
}

/**
 * Returns a mutated copy so tint or alpha changes on the result do not leak into other users of
 * the same resource; null when the resource gives no drawable or the drawable has no constant
 * state.
 */
internal fun Context.drawableFromRes(@DrawableRes id: Int): Drawable? {
    return ContextCompat.getDrawable(this, id)?.copy()
}

/**
 * Resolves a theme attribute and returns the raw TypedValue.data, which for an attribute holding a
 * plain colour is its ARGB int. An unknown attribute leaves data unchanged, which is 0 for the
 * default fresh TypedValue; a caller may pass its own TypedValue to reuse it.
 */
internal fun Context.colorFromAttr(@AttrRes attrColor: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}

/**
 * Returns the padding to be used, based on the `android.R.attr#dialogPreferredPadding`
 * value associated with the theme of this [Context].
 *
 * @return A value to be used for dialog padding, in pixels.
 */
internal fun Context.getDialogPreferredPaddingFromAttribute(): Int {
    // Below API 22 a fixed 24 dp, converted through Draw, is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        // Fall back to a fixed 24 dp padding before Lollipop MR1.
        return with(Draw) { 24F.dpToPx }
    }
    val outValue = TypedValue()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        theme.resolveAttribute(android.R.attr.dialogPreferredPadding, outValue, true)
    }
    val attribute = intArrayOf(android.R.attr.dialogPreferredPadding)
    // The resolved value is handed to obtainStyledAttributes as the style to read
    // dialogPreferredPadding from; getDimensionPixelSize yields -1 when the attribute is not found
    // there. The TypedArray is recycled after the single read, as the platform requires.
    val typedArray = obtainStyledAttributes(outValue.data, attribute)
    val preferredPadding = typedArray.getDimensionPixelSize(0, -1)
    typedArray.recycle()
    return preferredPadding
}

/**
 * @return Whether the current app is using a light theme.
 */
internal fun Context.isUsingLightTheme(): Boolean {
    // See how we're using the night mode configuration bit in current UI mode.
    val nightModeFlags = resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
    // Only UI_MODE_NIGHT_YES counts as dark; undefined and every other value fall back to light.
    return if (nightModeFlags == Configuration.UI_MODE_NIGHT_UNDEFINED ||
        nightModeFlags == Configuration.UI_MODE_NIGHT_NO
    ) {
        // We're in light mode or the mode is undefined.
        true
    } else if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES){
        // We're in dark mode
        false
    } else {
        true
    }
}

/**
 * @return The color to be used for the scroll bar.
 */
internal fun Context.scrollBarColor(): Int {
    // Picks black at alpha 72 (0x48000000) for a light theme and white at alpha 94 (0x5EFFFFFF)
    // for a dark one.
    val baseColor: Int
    val alpha: Int
    if (isUsingLightTheme()) {
        baseColor = Color.BLACK
        alpha = 72
    } else {
        baseColor = Color.WHITE
        alpha = 94
    }
    // Keep the RGB part of the base color and put the alpha into the top byte:
    return alpha shl 24 or (baseColor and 0x00FFFFFF)
}

/**
 * Below API 26 a fixed 4 dp; otherwise the theme's scrollbarSize converted to pixels with the
 * current display metrics, or 0 when the theme does not define it.
 */
@Px
internal fun Context.scrollBarSize(): Int {
    // Before API 26 a fixed 4 dp value is used as an approximation:
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return with(Draw) { 4F.dpToPx }
    }
    val typedValue = TypedValue()
    if (theme.resolveAttribute(android.R.attr.scrollbarSize, typedValue, true)) {
        return TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
    }
    // 0 by default if android.R.attr#scrollbarSize is not defined:
    return 0
}

/**
 * Checks only the active network: before API 23 through the deprecated NetworkInfo.isConnected,
 * later through its capabilities, where only Wi-Fi, cellular, Ethernet and Bluetooth transports
 * count. No check is made that the network actually reaches the internet.
 */
internal fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    } else {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            else -> false
        }
    }
}

/**
 * From API 28 the platform main executor; before that a Play services HandlerExecutor on the main
 * looper, so submitted tasks run on the main thread in both cases.
 */
internal fun Context.extMainExecutor(): Executor {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) mainExecutor else HandlerExecutor(mainLooper)
}

/**
 * Reads only the first clip item and coerces its text; null when the clipboard is empty or the
 * item carries no text.
 */
internal fun Context.getFromClipBoard(): String?  {
    return (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            ?.getItemAt(0)?.text?.toString()
}

/**
 * Only an Activity can be unavailable here, once it is finishing or destroyed; any other Context
 * always reports false.
 */
internal fun Context.isNotAvailable(): Boolean {
    return if (this is Activity) {
        isFinishing || isDestroyed
    } else false
}

/**
 * Wraps registerForActivityResult for plain startActivityForResult intents. AndroidX requires
 * registration before the activity reaches STARTED, so this belongs in a field initializer or
 * onCreate, not in a click handler.
 */
fun ComponentActivity.launcherForResult(handler: (result: ActivityResult) -> Unit): ActivityResultLauncher<Intent> = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()) { result ->
    handler.invoke(result)
}

/**
 * Same ContextWrapper walk as View.extGetActivity, starting from this context.
 */
internal fun Context.extGetActivity(): Activity? {
    var currentContext = this
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) {
            return currentContext
        }
        currentContext = currentContext.baseContext
    }

    return null
}

/**
 * On API 30 and newer the height is the bottom inset minus the top inset of the navigation bars in
 * the current window metrics, which is 0 when the bar sits at a side. Older versions read the
 * system dimension navigation_bar_height, or 0 if that resource is missing.
 */
internal fun Context.navigationBarHeight(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
        val insets = windowMetrics.windowInsets.getInsets(WindowInsets.Type.navigationBars())
        insets.bottom - insets.top
    } else {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }
}

/**
 * From API 23 runtime permissions are checked with ContextCompat; before that PermissionChecker is
 * used, which also takes app-ops into account.
 */
internal fun Context.hasPermission(permission: String): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permission == Manifest.permission.WRITE_EXTERNAL_STORAGE){
        // WRITE_EXTERNAL_STORAGE is treated as granted on Android 11 or newer.
        true
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    } else {
        PermissionChecker.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * A null or empty list counts as all granted; otherwise the check stops at the first permission
 * that fails.
 */
internal fun Context.hasPermissions(list: List<String>?): Boolean {
    if (list != null && !list.isEmpty()) {
        for (permission in list) {
            if (!hasPermission(permission)) {
                return false
            }
        }
    }
    return true
}

/**
 * newDrawable creates a drawable from the shared constant state and mutate detaches it, so later
 * tint or alpha changes stay local; null when the drawable exposes no constant state.
 */
fun Drawable.copy(): Drawable? = constantState?.newDrawable()?.mutate()

/**
 * SQL NULL becomes an empty string.
 */
fun Cursor.getStringSafe(columnIndex: Int): String = getString(columnIndex) ?: ""
/**
 * Decodes the blob as an image; null for SQL NULL, and BitmapFactory also returns null when the
 * bytes are not a decodable image.
 */
fun Cursor.getBitmapSafe(columnIndex: Int): Bitmap? =
    getBlob(columnIndex)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
/**
 * Expects a 16-byte blob; NULL or any other length gives UUID(0L, 0L) instead of null.
 */
fun Cursor.getUUIDSafe(columnIndex: Int): UUID =
    (getBlob(columnIndex)?.let { if (it.size == 16) UUIDx.fromBytes(it) else null } ?: UUID(0L, 0L))

/** getLong -> TimeX(...) */
fun Cursor.getTimeX(columnIndex: Int): TimeX   =   getLong(columnIndex).let { TimeX.getAsTimeX(it) }
/**
 * Checks isNull first, because getLong cannot tell a NULL column from a stored 0.
 */
fun Cursor.getTimeXNullable(columnIndex: Int): TimeX?   =   if (isNull(columnIndex)) null else getTimeX(columnIndex)


/** BLOB(16) -> UUID? (null, если пусто или не 16 байт) */
fun Cursor.getUUIDNullable(columnIndex: Int): UUID? =
    getBlob(columnIndex)?.takeIf { it.size == 16 }?.let { UUIDx.fromBytes(it) }

/**
 * Like getUUIDNullable, but a decoded UUID whose isEmpty() is true also becomes null.
 */
fun Cursor.getUUIDNullIfEmpty(columnIndex: Int): UUID? =
    getBlob(columnIndex)?.takeIf { it.size == 16 }?.let { UUIDx.fromBytes(it) }?.takeIf { !it.isEmpty() }

/**
 * Null for SQL NULL and also for a stored 0.0, so zero cannot be read back as a value.
 */
fun Cursor.getDoubleNullable(index: Int): Double? = if (isNull(index)) null else getDouble(index).takeIf { it != 0.0 }

/**
 * Quotes become '_', which in a LIKE pattern matches any single character, so the text fits inside
 * a quoted SQL literal and still matches the original quote.
 */
val String.toSQLSearch: String get() = this.replace("'", "_").replace("\"", "_")


/** Converts the markup ![..]!, *[..]* and /[..]/ to HTML font, bold and italic tags; line breaks become <br>. */
val String.mtxToHtml: String
    get() = this.foldIndexed(Pair("", -1)) { i, pair, s ->
        val maxIndex = this.length - 1
        // the second character of a just replaced two-character token is skipped
        if (i == pair.second) return@foldIndexed pair
        // Each position looks at a two-character window; for a token the tag is appended and the
        // next index stored in pair.second, so the token's second character is skipped. Example:
        // "*[hi]*" becomes "<b>hi</b>". Brackets that are not part of a token are copied
        // unchanged.
        if (i < maxIndex) {
            when (this.substring(i, i + 2)) {
                "![" -> "<font color=\"#FB8C00\">"
                "]!" -> "</font>"
                "*[" -> "<b>"
                "]*" -> "</b>"
                "/[" -> "<i>"
                "]/" -> "</i>"
                else -> null
            }?.let { str ->
                return@foldIndexed Pair(pair.first + str, i + 1)
            }
        }
        Pair(pair.first + s, pair.second)
    }.first.replace("\n", "<br>")


/**
 * From API 24 the separator flags end each paragraph, heading, div, list, list item and blockquote
 * with a single line break instead of the default blank line; older versions use the one-argument
 * parser.
 */
@Suppress("DEPRECATION")
val String.asHtmlSpanned: Spanned
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(this, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)
    else
        Html.fromHtml(this)


/**
 * Drops the last n characters; n of 0 returns the string unchanged, and n greater than the length
 * makes take receive a negative count and throw IllegalArgumentException.
 */
fun String.removeLast(n: Int): String = this.take(this.length - n)

/**
 * Picks a word count from the range and, per word, a length from 1 to maxWordSize, builds each
 * word with Rand.string and joins them with single spaces; the words follow this string after a
 * space, or stand alone when this is empty. An empty range, or maxWordSize below 1, makes random()
 * throw NoSuchElementException.
 */
fun String.addRandomWords(wordsNumberRange: IntRange, maxWordSize: Int): String {
    val n = wordsNumberRange.random()
    var str = ""
    for (i in 1..n) {
        val m = (1..maxWordSize).random()
        val word = Rand.string(m)
        str = if (str == "") word else "$str $word"
    }
    return if (this.isNotEmpty()) "$this $str" else str
}


/**
 * Searches backwards for the last occurrence of string starting at or before startIndex, clamping
 * the start so the substring stays inside this. Example: "a[b[c" with "[" and 4 checks index 4,
 * then 3, and returns 3. Empty inputs or a negative startIndex give -1.
 */
fun String.prevIndexOf(string: String, startIndex: Int): Int {
    if (startIndex < 0 || string.isEmpty() || this.isEmpty()) {
        return -1
    }

    for (i in (minOf(startIndex, this.length - string.length) downTo 0)) {
        if (this.substring(i , i + string.length) == string) {
            return i
        }
    }
    return -1
}


/** Splits "before[text](url)after" into {before, text, url, after}, or returns null if there is no such link. */
fun String.extractUrl(): Array<String>? {
    // The first "](" fixes the link; the opening '[' is the nearest one before it and the URL runs
    // from the '(' to the first ')' after it. Example: "see [docs](u) end" gives ["see ", "docs",
    // "u", " end"]. Only the first link is split; any later link stays as plain text in the last
    // element.
    val k = this.indexOf("](")
    if(k == -1) return null

    val i1 = this.prevIndexOf("[", k)
    val i2 = this.indexOf("(", k)
    val i3 = this.indexOf(")", i2)

    if((i1 == -1) || (k == -1) || (i2 == -1) || (i3 == -1)) return null

    return arrayOf(
        this.take(i1),
        this.substring(i1 + 1, k),
        this.substring(i2 + 1, i3),
        this.takeLast(this.length - i3 - 1)
    )
}

/**
 * isBlank already covers the empty string, so defaultValue() is used for null, empty and
 * whitespace-only strings, and it is not evaluated otherwise.
 */
inline fun String?.ifNullOrBlank(defaultValue: () -> String): String =
    if (this.isNullOrEmpty() || this.isBlank()) defaultValue()
    else this

/**
 * These properties prefix the string with a fixed symbol and one space; toastErr uses bug for its
 * message.
 */
val String.bug: String get() = "\uD83D\uDC1E $this"
val String.check: String get() = "\u2714\uFE0F $this"
val String.ok: String get() = "\uD83D\uDC4D $this"
val String.forefinger: String get() = "👉 $this"
val String.bullet: String get() = "🔸 $this"

val String.greenCircle: String get() = "🟢 $this"
val String.yellowCircle: String get() = "🟡 $this"
val String.orangeCircle: String get() = "🟠 $this"
val String.redCircle: String get() = "🔴 $this"
val String.circle: String get() = "● $this"

val String.warn: String get() = "\u26A0\uFE0F $this"

/**
 * Prefixes with warn only when condition is true; symbolIf does the same with a symbol chosen by
 * the caller.
 */
fun String.warnIf(condition: Boolean): String = if(condition) this.warn else this

fun String.symbolIf(symbol: String, condition: Boolean): String = if(condition) "$symbol $this" else this

fun String.star(color: Int? = null): SpannableString =
    (("$this *")).colored(this.length + 1, this.length + 2, color ?: ContextCompat.getColor(MainApplication.context, R.color.design_default_color_error))

/**
 * For a non-negative index the coloured range runs from index to length - index, trimming index
 * characters at both ends; a negative index colours the last -index characters. Example: "abcdef"
 * with 1 colours "bcde", with -2 colours "ef".
 */
fun String.colored(index: Int, color: Int): SpannableString =
    this.colored(
        if(index >= 0) index else this.length + index,
        if(index >= 0) this.length - index else this.length,
        color
    )

/**
 * SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either end of the
 * range.
 */
fun String.colored(startIndex: Int, endIndex: Int, color: Int): SpannableString =
    SpannableString(this).apply {
        setSpan(ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

fun String.colored(color: Int): SpannableString =
    SpannableString(this).apply {
        setSpan(ForegroundColorSpan(color), 0, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

/**
 * Appends both strings to a builder so the spans of both sides, such as those from colored,
 * survive the concatenation.
 */
operator fun SpannableString.plus(other: SpannableString) = SpannableString.valueOf(SpannableStringBuilder(this).append(other))

/**
 * Strips trailing "\n" characters, then trailing "\r\n" pairs. Example: "text\n\n" becomes "text".
 */
fun String.removeEndLine(): String {
    var str = this
    if(str.endsWith("\n") || str.endsWith("\r\n")) {
        while (str.endsWith("\n")) { str = str.removeSuffix("\n") }
        while (str.endsWith("\r\n")) { str = str.removeSuffix("\r\n") }
    }
    return str
}

/**
 * Keeps only digits, '.' and '-', wherever they stand. Example: "-12.5 kg" gives "-12.5".
 */
fun String.removeLetters(): String =
    fold("") { str, char -> if((char in '0'..'9') || char == '.' || char == '-') str + char else str }

/**
 * Removes every occurrence of each string in turn, so a later removal can act on text joined by an
 * earlier one. Example: "abc" with ("b", "ac") first becomes "ac", then "".
 */
fun String.removeSubstrings(vararg strings: String): String {
    var str = this
    strings.indices.forEach { str = str.replace(strings[it], "") }
    return str
}

/** Keeps only digits, Latin letters and '_', spaces become '_', at most 256 characters. */
fun String.normalizeForFirebaseId(): String = this.trim()
    .replace("  ", " ")
    .fold("") { str, char ->
        if (char == ' ') str + "_"
        else if ((char in '0'..'9') || (char in 'A'..'Z') || (char in 'a'..'z') || char == '_') str + char
        else str
    }
    .max(256)

/** Keeps spaces and the characters '('..'z', '/' becomes '-'. */
fun String.normalizeForDeviceStateValue(): String =
    this.fold("") { str, char ->
        if (char == '/') str + '-'
        else if ((char == ' ') || (char in '('..'z')) str + char
        else str
    }

/**
 * Truncates to at most n characters; maxWithEllipsis adds "…" after truncating, so its result can
 * be n + 1 characters long.
 */
fun String.max(n: Int): String = if(this.length > n) this.substring(0, n) else this

fun String.maxWithEllipsis(n: Int): String = if(this.length > n) this.substring(0, n) + "…" else this

/**
 * Decodes HTML entities through convertHtmlString, e.g. "&amp;" becomes "&"; tags are not removed.
 */
val String.htmlFree: String get() = convertHtmlString(this)

/**
 * A UUID in unpadded URL-safe Base64 is exactly 22 characters (132 bits carrying 16 bytes). Any
 * other length, or a decode that does not give 16 bytes, returns UUID(0L, 0L); invalid characters
 * make Base64.decode throw IllegalArgumentException, which is not caught here.
 */
fun String.toUUIDFromBase64(): UUID {
    if (this.length != 22) return UUID(0L, 0L)
    val bytes = Base64.decode(this.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    if (bytes.size != 16) return UUID(0L, 0L)
    return UUIDx.fromBytes(bytes)
}

/**
 * Same decoding as toUUIDFromBase64, but every failure, including the exception for invalid
 * characters, becomes null.
 */
fun String.toUUIDOrNullFromBase64(): UUID? {
    if (this.length != 22) return null
    val bytes = try {
        Base64.decode(this.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
        return null
    }
    if (bytes.size != 16) return null
    return UUIDx.fromBytes(bytes)
}

/**
 * Blank input gives "" without decoding; otherwise standard Base64 (DEFAULT flags) is decoded and
 * read as UTF-8, and invalid input throws IllegalArgumentException.
 */
fun String.toStringFromBase64(): String =
    if (isBlank()) "" else Base64.decode(toByteArray(Charsets.UTF_8), Base64.DEFAULT).toString(Charsets.UTF_8)

/**
 * Appends '/' unless it is already last; an empty string becomes "/".
 */
val String.trailingSlash get() = if (isEmpty() || last() != '/') "$this/" else this

/**
 * Accepts a match only where it is not preceded by a letter; otherwise the search resumes one
 * character later. The end of the match is not checked, so "cat" is found at 0 in "cats". Example:
 * in "concat cat" the match at 3 follows 'n' and is skipped, and 7 is returned; -1 when nothing
 * matches.
 */
fun String.positionOfWord(word: String, startIndex: Int = 0, ignoreCase: Boolean = true): Int {
    var start = startIndex
    do {
        val pos = this.indexOf(word, start, ignoreCase)
        if (pos > 0 && this[pos - 1].isLetter()) start = pos + 1
        else return pos
    } while (start <= lastIndex)
    return -1
}

/**
 * Returns the index of the last character of the maxNumberOfWords-th word counted from startIndex,
 * or -1. A word ends at the first character that is neither a letter nor one of / \ " '. Example:
 * "ab cd ef" with maxNumberOfWords 2 returns 4, the 'd' of "cd".
 */
@Suppress("NestedBlockDepth")
fun String.nextWordPosition(startIndex: Int = 0, maxNumberOfWords: Int): Int {
    // null before the first character, true between words, false inside a word
    var wordStart: Boolean? = null
    var wordCount = 0
    var endIndex = -1
    val endMax = lastIndex
    // A startIndex past the end leaves the loop empty and wordStart null, which ends in -1 below.
    loop@for (i in startIndex..endMax) {
        val char = this[i]
        when (wordStart) {
            // The first character only decides whether counting starts inside a word; it uses
            // isLetter, not isWordCharacter, so a leading quote or slash starts in the
            // between-words state.
            null -> wordStart = !char.isLetter()
            true -> if (char.isWordCharacter()) wordStart = false
            false -> if (!char.isWordCharacter()) {
                wordCount++
                if (wordCount >= maxNumberOfWords) {
                    endIndex = i
                    break@loop
                }
                wordStart = true
            }
        }
    }
    // Text ending inside a word counts that word, with the last index as its end. Text ending
    // after a separator with fewer than maxNumberOfWords words leaves endIndex at -1, so -1 is
    // returned, e.g. "ab " with 2.
    if (endIndex == -1 && wordStart == false) {
        wordCount++
        endIndex = endMax
    }
    // When the loop stopped at a separator, that character is never a letter, so i - 1 is returned
    // at once; the scan matters only in the end-of-text case, where endMax itself is returned if
    // it is a letter.
    if (wordCount in 1..maxNumberOfWords && endIndex != -1) {
        for (i in endIndex..endMax) {
            if (!this[i].isLetter()) return i - 1
        }
        return endMax
    }
    return -1
}

/**
 * Quotes and slashes count as part of a word, so "o'clock" or "a/b" is counted as one word.
 */
private fun Char.isWordCharacter(): Boolean = when (this) {
    '/', '\\', '"', '\'' -> true
    else -> this.isLetter()
}

/**
 * Looks for a house number: from the first digit at or after startIndex it scans at most 21
 * characters, stopping before any of ()[]{}?!@*:$+=`. Starting at the last digit seen, the result
 * is the character before the first space, comma, period or semicolon, else the end of the scanned
 * range. Example: "12a, x" returns 2, covering "12a"; -1 when there is no digit.
 */
fun String.findHouseNumberEnd(startIndex: Int = 0): Int {
    val firstDigit = (startIndex..lastIndex).firstOrNull { this[it].isDigit() } ?: -1
    if (firstDigit == -1) return -1
    val maxIndex = (firstDigit + 20).coerceAtMost(lastIndex)
    var digitEnd = -1
    var end = -1
    for (index in firstDigit..maxIndex) {
        val char = this[index]
        if (char.isDigit()) {
            digitEnd = index
        } else if (char in "()[]{}?!@*:\$+=`") {
            end = index - 1
            break
        }
    }
    if (end == -1) end = maxIndex
    if (digitEnd == -1) return -1
    for (index in digitEnd..end) if (this[index] in " ,.;") return index - 1
    return end
}

/**
 * Removes the first phone-like number: every non-digit is masked as '=' and a start is sought by
 * the patterns 8, separator(s), 9 or separator, 7, separator(s), 9. From there eleven digits must
 * be counted. Example: "call 8 912 345 67 89 now" becomes "call now". For the 7 patterns the start
 * is the separator before the 7, so a leading '+' goes too.
 */
fun String.removePhone(): String {
    if (isEmpty()) return this
    val d = buildString {
        this@removePhone.forEach { append(if (it.isDigit()) it else '=') }
    }
    var start = d.indexOf("8=9")
    if (start == -1) start = d.indexOf("8==9")
    if (start == -1) start = d.indexOf("=7=9")
    if (start == -1) start = d.indexOf("=7==9")
    if (start != -1) {
        var count = 0
        var end = -1
        for (index in start..lastIndex) {
            if (d[index].isDigit()) {
                count++
                if (count == 11 && (index == lastIndex || d[index + 1] == '=')) {
                    end = index
                    break
                }
            }
        }
        if (end != -1) {
            val first = substring(0, start)
            // One separator after the number is removed as well, so the surrounding text does not
            // keep a doubled space.
            val secondS = if (end != lastIndex && d[end + 1] == '=') end + 2 else end + 1
            val second = substring(secondS)
            return "$first$second"
        }
    }
    return this
}

/**
 * Repeats removePhone until a pass changes nothing, so every match is removed, one per pass.
 */
fun String.removePhones(): String {
    var text = this
    var removeResult = text.removePhone()
    while (removeResult != text) {
        text = removeResult
        removeResult = text.removePhone()
    }
    return text
}

/**
 * Keeps digits in order and stops after maxLength of them; every other character is dropped.
 * Example: "+7 (912) 34" with 5 gives "79123".
 */
fun String.onlyDigits(maxLength: Int): String {
    var count = 0
    return buildString {
        this@onlyDigits.forEach {
            if (it.isDigit()) {
                append(it)
                count++
                if (count >= maxLength) return@buildString
            }
        }
    }
}

fun String.containsLetters(): Boolean {
    for (index in indices) if (this[index].isLetter()) return true
    return false
}

/**
 * Accepts only digits and '-' before asking toIntOrNull, so "2147483648" passes the digit count
 * but fails the parse, and "1-2" passes the character check but fails the parse too.
 */
fun String.isInt(): Boolean {
    // Counts down from 10, so an eleventh digit fails the check; the value must also fit an Int.
    var index = 10
    if (this.isEmpty()) return false
    this.forEach {
        when {
            it.isDigit() -> {
                index--
                if (index < 0) return false
            }
            it != '-' -> return false
        }
    }
    return toIntOrNull() != null
}

/**
 * Falls back to defaultValue for anything isInt rejects, so toInt never throws here.
 */
fun String.toIntSafe(defaultValue: Int = 0): Int = if (this.isInt()) this.toInt() else defaultValue

/**
 * Null, blank, anything with a non-digit (a minus sign included, since isDigitsOnly allows digits
 * only) or more than 10 characters yields defValue.
 */
fun String?.fixLikeInt(defValue: String) = if (this == null || this.isBlank() || !TextUtils.isDigitsOnly(this) || this.length > 10) defValue else this

/**
 * Treats null and "" as equal in either order; otherwise plain equality, so " " still differs from
 * null.
 */
infix fun String?.isSameOrEmptyOrNull(other: String?): Boolean = (this == other) || (this == null && other?.length == 0) || (this?.length == 0 && other == null)

/**
 * Long counterpart of isInt: up to 19 digits, then toLongOrNull decides, e.g.
 * "9223372036854775808" passes the count and fails the parse.
 */
fun String.isLong(): Boolean {
    var index = 19
    if (this.isEmpty()) return false
    this.forEach {
        when {
            it.isDigit() -> {
                index--
                if (index < 0) return false
            }
            it != '-' -> return false
        }
    }
    return toLongOrNull() != null
}

fun String.toLongSafe(defaultValue: Long = 0): Long = if (this.isLong()) this.toLong() else defaultValue

/**
 * Example: "abcd".insert(2, "X") gives "abXcd"; an index past the end returns the string
 * unchanged.
 */
fun String.insert(index: Int, string: String): String {
    return if (index <= length) take(index) + string + takeLast(length - index) else this
}

/**
 * Skips leading spaces and returns characters up to the next space. A word longer than maxLength
 * ends the whole function early, through the inline buildString, with its first maxLength
 * characters plus "…", e.g. "abcdef" with 3 gives "abc…". Only ' ' separates words; tabs and
 * newlines count as word characters.
 */
fun String.firstWord(maxLength: Int = 20): String {
    var length = 0
    return buildString {
        this@firstWord.forEach {
            if (it == ' ') {
                if (length != 0) return@buildString
            } else {
                append(it)
                length++
                if (length > maxLength) {
                    return "${this.take(maxLength)}…"
                }
            }
        }
    }
}

/**
 * Collapses each run of spaces, tabs and newlines into one space and skips leading ones. Reaching
 * the count-th separator, or going over maxLength characters, returns the text built so far plus
 * "…"; shorter text comes back without it. Example: "a  b c" with count 2 gives "a b…".
 */
fun String.firstWords(count: Int, maxLength: Int): String {
    var wordCount = 0
    var length = 0
    var isWhitespace = true
    return buildString {
        this@firstWords.forEach {
            val wasSpace = isWhitespace
            isWhitespace = it == ' ' || it == '\n' || it == '\t'
            if (isWhitespace) {
                // repeated whitespace is skipped
                if (wasSpace) return@forEach
                wordCount++
                if (wordCount == count) return "${this}…"
            }
            append(if (isWhitespace) ' ' else it)
            length++
            if (length > maxLength) return "${this}…"
        }
    }
}

fun String.isHttpOrHttps(): Boolean = URLUtil.isNetworkUrl(this)
fun String.toUrlUri() = if (!this.isHttpOrHttps()) "http://$this" else this
fun String.toEmailUri() = if (!this.startsWith("mailto:", true)) "mailto:$this" else this
fun String.toPhoneUri() = if (!this.startsWith("tel:", true)) "tel:$this" else this
/**
 * Titlecases only a lowercase first character, using the given locale (ROOT by default, which
 * avoids locale-specific casing such as the Turkish dotted i); everything else returns unchanged.
 */
fun String.uppercaseFirst(locale: Locale = Locale.ROOT): String {
    return if (this.isNotEmpty()) {
        "${if (this[0].isLowerCase()) this[0].titlecase(locale) else this[0].toString()}${this.substring(1)}"
    } else {
        this
    }
}

/**
 * Everything before the first delimiter, or missingDelimiterValue (the whole string by default)
 * when the delimiter is absent.
 */
fun String.substringBefore(delimiter: String, missingDelimiterValue: String = this): String {
    val index = indexOf(delimiter)
    return if (index == -1) missingDelimiterValue else substring(0, index)
}

/**
 * Text before the first space, or the whole string; unlike firstWord(maxLength) it neither skips
 * leading spaces nor truncates.
 */
val String.firstWord: String
    inline get() {
        val index = indexOf(' ')
        return if (index != -1) substring(0, index) else this
    }

val String.emptyOrSet: String get() = if (this.isBlank()) "empty" else "set"

/**
 * Characters missing from the map, such as Latin letters, digits and punctuation, pass through
 * unchanged. Example: "Щука" becomes "Schuka".
 */
fun String.fromCyrillicToLat(): String{
    val map = mapOf('а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e",
        'ё' to "yo", 'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "j", 'к' to "k",
        'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r",
        'с' to "s", 'т' to "t", 'у' to "u", 'ф' to "f", 'х' to "h", 'ц' to "c",
        'ч' to "ch", 'ш' to "sh", 'щ' to "sch", 'ъ' to "j", 'ы' to "i", 'ь' to "j",
        'э' to "e", 'ю' to "yu", 'я' to "ya",
        'А' to "A", 'Б' to "B", 'В' to "V", 'Г' to "G", 'Д' to "D", 'Е' to "E",
        'Ё' to "Yo", 'Ж' to "Zh", 'З' to "Z", 'И' to "I", 'Й' to "J", 'К' to "K",
        'Л' to "L", 'М' to "M", 'Н' to "N", 'О' to "O", 'П' to "P", 'Р' to "R",
        'С' to "S", 'Т' to "T", 'У' to "U", 'Ф' to "F", 'Х' to "H", 'Ц' to "C",
        'Ч' to "Ch", 'Ш' to "Sh", 'Щ' to "Sch", 'Ъ' to "J", 'Ы' to "I", 'Ь' to "J",
        'Э' to "E", 'Ю' to "Yu", 'Я' to "Ya")
    return this.fold("") { acc, c -> acc + (map.getOrElse(c, { c }))}
}

/**
 * Each prefix is removed at most once, in the given order. Example: "abab" with ("ab", "ab")
 * becomes "".
 */
fun String.removePrefixes(vararg prefixes: String): String {
    var result = this
    prefixes.forEach { result = result.removePrefix(it) }
    return result
}

/**
 * Unescapes \" to " and then removes one leading and one trailing quote if present. Example: the
 * characters quote, x, backslash, quote, y, quote become x"y.
 */
fun String.replaceEscapeQuotes(): String {
    var string = this.replace("\\\"", "\"")
    if(string.isNotEmpty() && string.first() == '"')
        string = string.substring(1)

    if(string.isNotEmpty() && string.last() == '"')
        string = string.substring(0, string.lastIndex)
    return string
}

/**
 * Compares dot-separated numeric parts in order, treating missing parts as 0, and returns the
 * first non-zero comparison. Example: "1.2" against "1.10" compares 2 with 10 and is negative;
 * "1.0" against "1" is 0. A non-numeric part throws NumberFormatException.
 */
fun String.compareToVersion(ver: String): Int{
    val vers0 = this.split("\\.".toRegex()).toTypedArray()
    val vers1 = ver.split("\\.".toRegex()).toTypedArray()
    var cmp = 0
    val length: Int = vers0.size.coerceAtLeast(vers1.size)
    for (i in 0 until length) {
        cmp = (if (i < vers0.size) vers0[i].toInt() else 0).compareTo(if (i < vers1.size) vers1[i].toInt() else 0)
        if(cmp != 0){
            break
        }
    }
    return cmp
}

fun String.anyCase(other: String): Boolean{
    return this.equals(other, true)
}

// Single quotes are doubled so the value stays one SQL string literal
val String.toSQL get() = "'${this.replace("'", "''")}'"

/**
 * Collects the trailing non-digit characters. Example: "24.0dip" gives "dip"; an all-digit string
 * gives "", and a string without digits is returned whole. getDimensionInDP and getDimensionInPx
 * rely on it.
 */
val String.unit: String get() {
    var unit = ""
    for(i in length-1 downTo 0) {
        if (this[i].isDigit())
            break
        else
            unit = this[i] + unit
    }
    return unit
}

/**
 * Comma-separated append: "a".addToList("b") gives "a,b", and an empty receiver returns value
 * alone.
 */
fun String.addToList(value: String): String {
    return if(length == 0) value else "$this,$value"
}

/**
 * Scales by 10^decimals, rounds with Math.rint and scales back. rint sends ties to the even
 * neighbour, so 1.25 to one decimal gives 1.2 and 2.5 to none gives 2.0; a negative decimals
 * rounds to a whole number.
 */
fun Float.round(decimals: Int): Float {
    var result = 1.0
    repeat(decimals){result *= 10}
    return (rint(this * result) / result).toFloat()
}

fun Double.round(decimals: Int): Double {
    var result = 1.0
    repeat(decimals){result *= 10}
    return rint(this * result) / result
}

/**
 * Rounds to 5 decimals with rint, ties to even; round6 does the same for 6 decimals.
 */
val Double.round5: Double get() {
    return rint(this * 100000.0) / 100000.0
}

val Double.round6: Double get() {
    return rint(this * 1000000.0) / 1000000.0
}

/**
 * True when the values differ by more than 0.000009, a tolerance just under 0.00001.
 */
infix fun Double.notNear6(other: Double): Boolean {
    return abs(this-other) > 0.000009
}

/**
 * String.format uses the default locale, so a decimal comma is replaced by a dot to keep the
 * output the same everywhere. Example: 3.14159 gives "3.1".
 */
val Double.fr1: String
    get() {
        return "%.1f".format(this).replace(",", ".")
    }
val Double.fr6: String
    get() {
        return "%.6f".format(this).replace(",", ".")
    }

val Float.fr1: String
    get() {
        return "%.1f".format(this).replace(",", ".")
    }

/**
 * Also removes ".0", so 3.04 gives "3" and 10.0 gives "10", while 3.27 gives "3.3".
 */
val Double.fr01: String
    get() {
        return "%.1f".format(this).replace(",", ".").replace(".0", "")
    }

/**
 * Stores the UUID as a 16-byte blob through the UUID toByteArray extension, the form the Cursor
 * readers decode.
 */
fun SQLiteStatement.bindUUID(index: Int, u: UUID) {
    bindBlob(index, u.toByteArray())
}

fun SQLiteStatement.bindUUIDOrNull(index: Int, u: UUID?) {
    if(u==null) bindNull(index)
    else bindUUID(index, u)
}

/**
 * A wrong-length string binds UUID(0L, 0L), as returned by toUUIDFromBase64, rather than NULL.
 */
fun SQLiteStatement.bindUUIDFromBase64(index: Int, s: String) {
    bindUUID(index, s.toUUIDFromBase64())
}

/**
 * Null binds NULL, and a string that fails to decode also binds NULL through
 * toUUIDOrNullFromBase64.
 */
fun SQLiteStatement.bindUUIDOrNullFromBase64(index: Int, s: String?) {
    if(s==null) bindNull(index)
    else bindUUIDOrNull(index, s.toUUIDOrNullFromBase64())
}

/**
 * TimeX is stored as its time Long, which Cursor.getTimeX reads back.
 */
fun SQLiteStatement.bindTimeX(index: Int, t: TimeX) {
    bindLong(index, t.time)
}

/**
 * HTML entities are decoded before storing, so the column holds plain characters.
 */
fun SQLiteStatement.bindHtmlString(index: Int, s: String) {
    bindString(index, convertHtmlString(s))
}

/**
 * Null is stored as an empty string, not as SQL NULL.
 */
fun SQLiteStatement.bindHtmlStringOrNull(index: Int, s: String?) {
    bindHtmlString(index, s ?: "")
}

fun SQLiteStatement.bindStringOrNull(index: Int, s: String?) {
    if(s==null) bindNull(index)
    else bindString(index, s)
}

/**
 * The elvis turns the nullable platform result of getString into a non-null String.
 */
fun SharedPreferences.extString(name: String, defValue: String = "") =
    getString(name, defValue) ?: defValue

/**
 * Runs setValue on a fresh editor and then apply(), which updates memory at once and writes to
 * disk in the background; no success result is returned.
 */
fun SharedPreferences.edit(setValue: SharedPreferences.Editor.() -> Unit) {
    val sharedPref = this
    val editor = sharedPref.edit()
    setValue(editor)
    editor.apply()
}

/**
 * Returns null when the key is missing and also when Gson cannot convert the value, for example
 * JSON null or an object, because every exception from the accessor is swallowed; the other three
 * getters follow the same rule.
 */
fun JsonObject.getInt(name: String): Int? {
    return try { this[name]?.asInt } catch (e:Exception) { null } }
fun JsonObject.getLong(name: String): Long? {
    return try { this[name]?.asLong } catch (e:Exception) { null } }
fun JsonObject.getString(name: String): String? {
    return try { this[name]?.asString } catch (e:Exception) { null } }
fun JsonObject.getBoolean(name: String): Boolean? {
    return try { this[name]?.asBoolean } catch (e:Exception) { null } }

/**
 * A null title leaves the current title. The navigation icon becomes ic_arrow_back; tapping it
 * calls onBackHandler, or, only when none was given, finishes the activity found through the
 * toolbar's context.
 */
fun Toolbar.setTitleAndOnBackHandler(title: String?, onBackHandler: (() -> Unit)? = null) {
    val toolbar = this
    title?.let { toolbar.title = it }
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
    toolbar.setNavigationOnClickListener {
        onBackHandler?.invoke() ?: this.extGetActivity()?.finish()
    }
}

// The subtitle is the second TextView among the toolbar's direct children
val Toolbar.tvSubtitle get(): TextView? {
    // Counts TextView children in child order and returns null when fewer than two are present.
    var textViewCount = 0
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child is TextView && ++textViewCount == 2)
            return child
    }
    return null
}

/**
 * Matches by identity with navigationIcon, so the button is found only while it still holds that
 * exact Drawable instance.
 */
fun BottomAppBar.getNavigationButton(): ImageButton? {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child is ImageButton && child.drawable === this.navigationIcon)
            return child
    }
    return null
}

/**
 * Tints this drawable in place and returns it; on a drawable sharing its constant state the tint
 * reaches every user, so pass a copy such as drawableFromRes returns.
 */
fun Drawable.setTintExt(@ColorInt color: Int, properDuff: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP): Drawable {
    val drawable = this
    drawable.setTint(color)
    drawable.setTintMode(properDuff)
    return drawable
}

/**
 * Reads and toggles only the strike-through bit of paintFlags, leaving the other flags untouched.
 */
var TextView.strike: Boolean
    get() {
        val tv = this
        return tv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG == Paint.STRIKE_THRU_TEXT_FLAG
    }
        set(value) {
            val tv = this
            if(value)
                tv.paintFlags = tv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else
                tv.paintFlags = tv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }

/**
 * Applies an SRC_IN colour filter to each start, top, end and bottom compound drawable, skipping
 * empty slots; the drawables themselves are changed.
 */
fun TextView.extSetColorDrawable(@ColorInt color: Int) {
    compoundDrawablesRelative.forEach {
        it?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

fun TextView.setHtml(textHtml: String) {
    this.text = textHtml.asHtmlSpanned
}

/**
 * drawableFromRes returns a mutated copy, so the tint does not reach other users of the resource.
 */
fun TextView.setStartDrawableAndTint(imageRes: Int, color: Int) =
        setStartDrawable(context.drawableFromRes(imageRes)?.apply { setTintExt(color) })

fun TextView.removeDrawable() = setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

fun TextView.setStartDrawable(image: Drawable?) = setCompoundDrawablesWithIntrinsicBounds(image, null, null, null)

fun TextView.setEndDrawable(image: Drawable?) = setCompoundDrawablesWithIntrinsicBounds(null, null, image, null)

/**
 * Rough fit test: the text's single-line pixel width is compared with width times maxLines, and
 * the text also fails when it holds maxLines or more newlines; word wrapping is not simulated.
 * Example: width 100, maxLines 2 and text measuring 250 px gives true.
 */
private fun textHasEllipsized(s: String, width: Int, textSize: Float, maxLines: Int): Boolean {
    val ppp = Paint()
    ppp.textSize = textSize
    val pixels = ppp.measureText(s).toInt()
    val countStr = StringUtils.countMatches(s, "\n")
    return pixels > width * maxLines || countStr >= maxLines
}

@SuppressLint("SetTextI18n")
fun TextView.setTextAndSuffix(text: String, suffix: String) {
    this.text = "$text$suffix"
    post {
        var s = text
        val view = this@setTextAndSuffix
        if (isEllipsized()) {
            val width = view.width
            val textSize = view.textSize
            val maxLines = view.maxLines
            while (textHasEllipsized("$s…$suffix", width, textSize, maxLines)) {
                s = s.removeLast(1).trim()
            }
            s = s.removeLast(1).trim()
            view.text = "$s…$suffix"
        }
    }
}

/**
 * Compares the laid-out text with the TextView's text; layout is null until the view has been laid
 * out, so this must run after layout or it throws NullPointerException.
 */
fun TextView.isEllipsized() = layout.text.toString() != text.toString()

private fun textHasEllipsizedSuffix(s: String, width: Int, textSize: Float, maxLines: Int): Boolean {
    val ppp = Paint()
    ppp.textSize = textSize
    val pixels = ppp.measureText(s).toInt()
    val countStr = StringUtils.countMatches(s, "\n")
    return pixels > width * maxLines || countStr >= maxLines
}

/**
 * Ellipsize with a suffix that doesn't get chopped off
 */
fun TextView.setEllipsizedSuffix(maxLines: Int, suffix: String) =
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        // Runs on each layout change until a trim happens, then removes itself. The text is cut
        // one character at a time until the estimate fits, then suffix.length + 1 more characters
        // are dropped and the suffix appended; when too little text remains, the trimmed text is
        // set without the suffix.
        override fun onLayoutChange(
            v: View?, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            var s = text.toString()
            val width = width
            val textSize = textSize
            if (textHasEllipsizedSuffix(s, width, textSize, maxLines)) {
                while (textHasEllipsizedSuffix(s, width, textSize, maxLines)) {
                    s = s.substring(0, s.length - 1).trim()
                }
                val endIdx = s.length - suffix.length - 1
                if (endIdx > 0) {
                    s = s.substring(0, endIdx).trim() + suffix
                }

                text = s
                removeOnLayoutChangeListener(this)
            }
        }
    })

/**
 * The native tooltipText needs API 26; older versions go through TooltipCompat.
 */
fun View.setTooltipTextCompat(tooltipText: CharSequence) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        this.tooltipText = tooltipText
    } else {
        TooltipCompat.setTooltipText(this, tooltipText)
    }
}

/**
 * Disabling blocks editing, and the text colour is reset from the theme's textColor attribute so
 * the field does not show the disabled colour.
 */
fun EditText.setReadOnly() {
    isEnabled = false
    setTextColor(context.colorFromAttr(android.R.attr.textColor))
}

/**
 * @return размер ДПИ. Пример: getDimensionInDP(R.dimen.abc) = 24f
 */
fun Resources.getDimensionInDP(idOfRes: Int): Float {
    // Reads the dimension as text such as "24.0dip", splits off the unit with unit and parses the
    // number in front. "dip" and "dp" values are returned as given, "px" values are converted
    // through Draw, and any other unit, such as "sp", throws IllegalArgumentException.
    val str = getString(idOfRes)
    return when (str.unit.lowercase(Locale.ROOT)) {
        "dip" -> str.take(str.length - 3).toFloat()
        "dp" -> str.take(str.length - 2).toFloat()
        "px" -> with(Draw) { str.take(str.length - 2).toInt().pxToDp }
        else -> throw IllegalArgumentException("Can't parse value: $str")
    }
}
/**
 * @return размер ПИКСЕЛИ. Пример: getDimensionInPx(R.dimen.abc) = 24f
 */
fun Resources.getDimensionInPx(idOfRes: Int): Float {
    // Mirror of getDimensionInDP: dip and dp values are converted to pixels through Draw, px
    // values are returned as parsed.
    val str = getString(idOfRes)
    return when (str.unit.lowercase(Locale.ROOT)) {
        "dip" -> with(Draw) { str.take(str.length - 3).toFloat().dpToPxFloat }
        "dp" -> with(Draw) { str.take(str.length - 2).toFloat().dpToPxFloat }
        "px" -> str.take(str.length - 2).toFloat()
        else -> throw IllegalArgumentException("Can't parse value: $str")
    }
}

/**
 * Two-digit zero padding for 0..99, e.g. 7 gives "07"; negatives and values from 100 give the
 * marker "E!". The Int version below follows the same rule.
 */
val Long.fr2: String
    get() = when {
        (this in 10..99) -> "$this"
        (this in 0..9) -> "0$this"
        else -> "E!"
    }

val Int.fr2: String
    get() = when {
        (this in 10..99) -> "$this"
        (this in 0..9) -> "0$this"
        else -> "E!"
    }

/**
 * Return 3-digit string with leading zeros. Example: 003 for 3.
 */
val Int.fr3: String
    get() = when {
        (this in 100..999) -> "$this"
        (this in 10..99) -> "0$this"
        (this in 0..9) -> "00$this"
        else -> "EE!"
    }

/**
 * Groups digits with the default locale's separator, e.g. 1234567 gives "1,234,567" in an English
 * locale.
 */
val Int.separateThousands: String get() = String.format("%,d", this)

val Int.nullIfZero: Int? get() = if (this == 0) null else this

/**
 * @return Пример формата: #FF0000
 */
fun Int.toHexColor(): String = String.format("#%06X", 0xFFFFFF and this)

/**
 * Runs handler when any bit of mask is also set in this; a mask of 0 never runs it.
 */
inline fun Int.ifAnyBit(mask: Int, handler: () -> Unit) {
    if (this and mask != 0) {
        handler()
    }
}

inline fun Int.ifGreaterOrEqual(v: Int, f: (Int) -> Unit) {
    if (this >= v) f(this)
}

/**
 * Runs f only for non-negative values, such as an indexOf result that found something.
 */
fun Int.isIndex(f: (Int) -> Unit) {
    if (this >= 0) f(this)
}

/**
 * Устанавливает или сбрасывает биты маски (null считается как 0)
 */
fun Int?.setBits(mask: Int, set: Boolean): Int =
    if (set) (this ?: 0).setBits(mask) else (this ?: 0).clearBits(mask)

/**
 * Two uppercase hex digits per channel; toArgbHex formats 0x80FF8000 as "a:80, rgb:FF8000".
 */
private fun toArgbHexByte(i: Int) = String.format("%02X", i)

fun Int.toArgbHex(): String {
    val a = Color.alpha(this)
    val r = Color.red(this)
    val g = Color.green(this)
    val b = Color.blue(this)
    return "a:${toArgbHexByte(a)}, rgb:${toArgbHexByte(r)}${toArgbHexByte(g)}${toArgbHexByte(b)}"
}

/**
 * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap; a drawable without an
 * intrinsic size reports -1, and createBitmap then throws IllegalArgumentException.
 */
private fun Int.getBitmapFromVectorDrawable(context: Context): Bitmap {
    val drawable = ContextCompat.getDrawable(context, this)!!
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Wraps the rendered bitmap with the context's resources, so the BitmapDrawable takes their screen
 * density.
 */
fun Int.vectorToBitmap(context: Context): BitmapDrawable =
    BitmapDrawable(context.resources, this.getBitmapFromVectorDrawable(context))

/**
 * Long twin of Int.ifAnyBit.
 */
inline fun Long.ifAnyBit(mask: Long, handler: () -> Unit) {
    if (this and mask != 0L) {
        handler()
    }
}

/**
 * @return default value if no value
 */
fun BaseBundle.extString(name: String, defValue: String = ""): String =
    getString(name, defValue) ?: defValue


/**
 * True when the package manager resolves an activity for this intent.
 */
fun Intent.isAvailable(context: Context): Boolean =
    resolveActivity(context.packageManager) != null

/**
 * Unlike Activity.tryStartFromIntent, only ActivityNotFoundException is caught; other exceptions,
 * such as SecurityException, propagate to the caller.
 */
fun Intent.tryToStart(context: Context): Boolean =
    try {
        context.startActivity(this)
        true
    } catch (e: ActivityNotFoundException) {
        Log.e("Ext:Intent", "error", e)
        false
    }

/**
 * Pairs with a null value are skipped, so the key stays absent rather than holding null; the same
 * intent is returned for chaining.
 */
fun Intent.putExtras(vararg extras: Pair<String, Serializable?>): Intent {
    extras.forEach {
        if (it.second != null)
            putExtra(it.first, it.second)
    }
    return this
}

/**
 * Divides by 1024 and shows at most one decimal with the default locale's separator: 1536 gives
 * "1.5" and 1024 gives "1" in an English locale.
 */
val Long.asKBytesAccuracy1: String get() = DecimalFormat("0.#").format(this.toDouble() / 1024)

val Long.separateThousands: String get() = String.format("%,d", this)

val Boolean.onOff: String get() = if (this) "ON" else "OFF"

/**
 * Quotes each element and joins them with ", ", e.g. ["a", "b"] gives "'a', 'b'"; an empty array
 * gives "".
 */
fun <T> Array<T>.toStr(): String =
    this.fold("", {one, two -> if (one == "") "'$two'" else "$one, '$two'"} )

/**
 * Emits the query text on every change, starting with an empty string.
 */
fun SearchView.textChanges(): Flow<CharSequence> = callbackFlow<CharSequence> {
    // Each change is offered with trySend, which drops the value instead of suspending when the
    // buffer is full. onStart emits "" before any change, so collectors get an initial value, and
    // awaitClose keeps the producer alive until the collector cancels. Submit returns false so
    // SearchView handles it as usual.
    val listener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean = false

        override fun onQueryTextChange(newText: String?): Boolean {
            trySend(newText.orEmpty())
            return true
        }
    }
    this@textChanges.setOnQueryTextListener(listener)
    awaitClose { channel.close() }
}.onStart { emit("") }

/**
 * A missing extra decodes the bytes of UUID(0, 0); getUUIDNullable returns null instead.
 */
fun Intent.getUUID(name: String): UUID {
    return UUIDx.fromBytes(getByteArrayExtra(name) ?: UUID(0,0).toByteArray())
}
fun Intent.getUUIDNullable(name: String): UUID? {
    return getByteArrayExtra(name)?.let { UUIDx.fromBytes(it) }
}
/**
 * A missing extra reads as 0 and becomes TimeX.getAsTimeX(0).
 */
fun Intent.getTimeX(name: String): TimeX {
    return TimeX.getAsTimeX(getLongExtra(name, 0))
}

/**
 * Bundle twins of the Intent readers with the same defaults; getLong also gives 0 for a missing
 * key.
 */
fun Bundle.getUUID(name: String): UUID {
    return getByteArray(name)?.let { UUIDx.fromBytes(it) } ?: UUID(0,0)
}
fun Bundle.getUUIDNullable(name: String): UUID? {
    return getByteArray(name)?.let { UUIDx.fromBytes(it) }
}
fun Bundle.getTimeX(name: String): TimeX {
    return TimeX.getAsTimeX(getLong(name))
}

/**
 * marginFirstLine indents the first line of each paragraph and marginNextLines the other lines, in
 * pixels, over the whole text.
 */
fun createIndentedText(text: String, marginFirstLine: Int, marginNextLines: Int): SpannableString {
    val result = SpannableString(text)
    result.setSpan(LeadingMarginSpan.Standard(marginFirstLine, marginNextLines), 0, text.length, 0)
    return result
}

/**
 * The span covers 0 until length - 1; an empty string gives an end of -1, which setSpan rejects
 * with an exception.
 */
fun String.bulletedText(color: Int): SpannableString {
    var resultText = this
    val result = SpannableString(resultText)
    result.setSpan(BulletSpanWithRadius(3f, 8f, color), 0, resultText.length-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return result
}

/**
 * Same as bulletedText with other BulletSpanWithRadius arguments plus the outlineCoefficient, and
 * the same empty-string rule.
 */
fun bulletedText2(text: String, color: Int, outlineCoefficient: Float=1f): SpannableString {
    var resultText = text
    val result = SpannableString(resultText)
    result.setSpan(BulletSpanWithRadius(4.5f, 10f, color, outlineCoefficient), 0, resultText.length-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return result
}

/**
 * Simple name of the outermost class: everything from the first '$' is dropped, then the package.
 * Example: "com.a.Outer$Inner" gives "Outer", so anonymous and lambda classes report their
 * enclosing class.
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

/**
 * Shows the error through the application context, so off the main thread only the log appears
 * (toast refuses and returns null); Logs.e runs either way. The two debug variants only log.
 */
fun toastErr(tag: String, text: String) {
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
    // Example: [1, 2, 3] with { if (it == 2) null else "$it" } gives "1,3".
    var result = ""
    for (element in this) {
        val s = action(element)
        if (s != null) {
            result = if (result.isNotEmpty()) "$result,$s" else s
        }
    }
    return result
}

/**
 * Decodes HTML 4 entities with Commons Text, e.g. "&lt;b&gt;" becomes "<b>".
 */
fun convertHtmlString(s: String): String {
    return StringEscapeUtils.unescapeHtml4(s)
}

/**
 * Handler() binds to the calling thread's looper, so f runs on that thread; calling from a thread
 * without a looper throws RuntimeException.
 */
fun runDelayed(delayMillis: Long, f: () -> Unit) {
    Handler().postDelayed({f()}, delayMillis)
}

/**
 * Launched in GlobalScope on Dispatchers.IO, so it is not tied to any lifecycle; cancelling the
 * returned Job before the delay ends prevents f, and f runs in a child coroutine that the same
 * cancel reaches.
 */
fun runDelayedInBackground(delayMillis: Long, f: () -> Unit): Job {
    return GlobalScope.launch(Dispatchers.IO) {
        delay(delayMillis)
        launch(Dispatchers.IO) {
            f()
        }
    }
}
/**
 * Same delay in GlobalScope, then f goes to Activity.runOnUiThread of the activity found from this
 * context; when none is found, f is dropped silently. The Job allows cancelling before the delay
 * ends.
 */
fun Context.runDelayedOnUIThread(delayMillis: Long, f: () -> Unit): Job {
    return GlobalScope.launch(Dispatchers.IO) {
        delay(delayMillis)
        launch(Dispatchers.IO) {
            this@runDelayedOnUIThread.extGetActivity()?.runOnUiThread { f() }
        }
    }
}

/**
 * Null unless the background is a ColorDrawable.
 */
fun View.getBackgroundColor(): Int? {
    return (this.background as? ColorDrawable)?.color
}
/**
 * Animates the backgrounds to toColor in 200 ms, then after a 200 ms pause back to fromColor over
 * 1200 ms, all linear; the returned 1600 ms equals that total (200 + 200 + 1200). The original
 * background drawable is replaced by a plain colour and not restored;
 * animatePulseBackgroundColorChange2 keeps it.
 */
fun animatePulseBackgroundColorChange(fromColor: Int, toColor: Int, vararg views: View): Long {
    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor)
    colorAnimation.duration = 200L
    colorAnimation.interpolator = LinearInterpolator()
    colorAnimation.addUpdateListener { animator -> views.forEach{ it.setBackgroundColor(animator.animatedValue as Int) } }
    colorAnimation.addListener(object: Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            val colorAnimation2 = ValueAnimator.ofObject(ArgbEvaluator(), toColor, fromColor)
            colorAnimation2.duration = 1200L
            colorAnimation2.startDelay = 200L
            colorAnimation2.interpolator = LinearInterpolator()
            colorAnimation2.addUpdateListener { animator -> views.forEach{ it.setBackgroundColor(animator.animatedValue as Int) } }
            colorAnimation2.start()
        }
        override fun onAnimationStart(animation: Animator) {}
    })
    colorAnimation.start()
    return 200L+1200L+100L+100L
}

/**
 * -2 is the marker for "use the theme colour", so the colour value -2 itself (0xFFFFFFFE) cannot
 * be passed; colorBkgMain is then resolved from the theme. The view pulses to the highlight colour
 * at half alpha and back.
 */
fun highlightWrongValue(view: View, coloBkgToRestore: Int = -2) {
    var coloBkgToRestore = coloBkgToRestore
    if (coloBkgToRestore==-2) coloBkgToRestore = view.context.colorFromAttr(R.attr.colorBkgMain)
    animatePulseBackgroundColorChange(coloBkgToRestore, colorTransparent(view.context.colorFromRes(R.color.color_highlight_value), 0.5f), view)
}

/**
 * The vibration fires on every call, but the animation is skipped while HashTempSet still holds
 * this view's hash code, so repeated calls do not stack shakes; the entry is added with 501 ms,
 * one more than the 500 ms duration, and removed in the end action.
 */
fun View.shake(onEndShake: (() -> Unit)? = null) {
    vibrate()
    if (HashTempSet.contains(this.hashCode())) return

    // Damped sine wave: three oscillations fading out over the animation
    val interpolator = TimeInterpolator { x ->
        ( sin(x * 3 * 2 * Math.PI) * exp(-x * 2.0) ).toFloat()
    }

    // The interpolator output is 0 at both ends, so the view ends where it started; the largest
    // swing is near x = 1/12, where sin is 1 and exp(-1/6) is about 0.85, moving the view about 85
    // px left against the xBy(-100) amplitude.
    HashTempSet.add(this.hashCode(), 500L+1L)
    this.animate().withEndAction {
        HashTempSet.remove(this.hashCode())
        onEndShake?.invoke()
    }.xBy(-100f).setInterpolator(interpolator).setDuration(500L).start()
}

/**
 * The scroll request is posted, so it runs after the shake has already been started.
 */
fun View.shakeAndScroll() {
    this.requestOnScreen()
    this.shake()
}

/**
 * Extends the drawing rect by 8 dp above and below so a margin shows around the view, then asks
 * the ancestors to scroll it on screen; returns post's result, true when the work was queued.
 */
fun View.requestOnScreen(): Boolean {
    return post {
        val drawingRect = Rect()
        this.getDrawingRect(drawingRect);
        drawingRect.top -= with(Draw) { 8f.dpToPx }
        drawingRect.bottom += with(Draw) { 8f.dpToPx }
        this.requestRectangleOnScreen(drawingRect);
    }
}

/**
 * Like animatePulseBackgroundColorChange for one view, but the original background drawable is put
 * back when the return animation ends, so a shaped or selector background survives the pulse.
 */
fun View.animatePulseBackgroundColorChange2(fromColor: Int, toColor: Int): Long {
    val bkgForRestore: Drawable? = this.background
    val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor)
    colorAnimation.duration = 200L
    colorAnimation.interpolator = LinearInterpolator()
    colorAnimation.addUpdateListener { animator -> this.setBackgroundColor(animator.animatedValue as Int) }
    colorAnimation.addListener(object: Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            val colorAnimation2 = ValueAnimator.ofObject(ArgbEvaluator(), toColor, fromColor)
            colorAnimation2.duration = 1200L
            colorAnimation2.startDelay = 200L
            colorAnimation2.interpolator = LinearInterpolator()
            colorAnimation2.addUpdateListener { animator -> this@animatePulseBackgroundColorChange2.setBackgroundColor(animator.animatedValue as Int) }
            colorAnimation2.start()
            // The end listener is added right after start and still fires, because the animation
            // runs over later frames.
            colorAnimation2.doOnEnd { this@animatePulseBackgroundColorChange2.background = bkgForRestore }
        }
        override fun onAnimationStart(animation: Animator) {}
    })
    colorAnimation.start()
    return 200L+1200L+100L+100L
}

/**
 * asString works for primitives; for objects and arrays it throws, and their JSON text is returned
 * instead, unless that text contains an escaped quote, which gives null. Example: the object
 * {"a":1} gives the string {"a":1}.
 */
val JsonElement.stringOrNull: String?
    get() {
        return try {
            asString
        } catch (e: Exception) {
            toString().let {
                if (it.contains("\\\"")) {
                    Log.e("Ext.JsonElement", "Error convert to string: $this")
                    null
                } else it
            }
        }
    }

/**
 * transparent is the alpha as a fraction: 0.5 gives alpha 127 (0.5 × 255 truncated), values above
 * 1 are capped at 255, and exactly 1 returns color unchanged with its own alpha. The RGB channels
 * are kept.
 */
fun colorTransparent(color: Int, transparent: Float): Int {
    return if (transparent == 1f) return color
    else Color.argb(
        minOf(transparent.times(255).toInt(), 255),
        Color.red(color),
        Color.green(color),
        Color.blue(color)
    )
}

/**
 * Forces alpha to 255 and keeps the RGB channels.
 */
fun colorNotTransparent(color: Int): Int {
    return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color))
}

/**
 * The keyboard is requested only if focusView accepted focus; SHOW_IMPLICIT marks the request as
 * not coming from the user, and the system may then decline to show the keyboard.
 */
fun View.showKeyboard(focusView: View = this) {
    if (focusView.requestFocus()) {
        (focusView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
            focusView,
            InputMethodManager.SHOW_IMPLICIT
        )
    }
}

/**
 * Blank input gives ""; formatting uses the device locale's country as the region.
 */
private fun formatSinglePhone(phone: String): String {
    if (phone.isBlank()) return ""
    var num = phone
    // Numbers starting with neither '+' nor '8' get an international prefix
    when (num.firstOrNull()) {
        '+' -> {
        }
        '8' -> {
        }
        else -> num = "+$num"
    }
    // If formatNumber throws, the prefixed number is returned trimmed.
    return try {
        num = PhoneNumberUtils.formatNumber(num, Locale.getDefault().country)
        num
    } catch (e: Exception) {
        num.trim()
    }
}

/**
 * Numbers separated by ';' are formatted one by one and joined with "; "; the split stops at 7
 * parts, so anything after the sixth ';' stays inside the seventh part.
 */
fun formatPhone(phone: String): String {
    var num = ""
    if (phone.indexOf(";") == -1)
        num += formatSinglePhone(phone)
    else
        phone.split(";", limit = 7).forEach { p ->
            num = formatSinglePhone(p).let {
                if (num != "") "$num; $it"
                else it
            }
        }
    return num
}

/**
 * Integer percentage truncated toward zero, e.g. 1 of 3 gives 33; null when total is 0 instead of
 * dividing by zero.
 */
fun percentage(part: Long, total: Long): Int? = if (total == 0L) null else (part * 100 / total).toInt()

/**
 * Narrows the Long to Int and uses the Int formatting.
 */
val Long.distanceMetersToString: String
    get() = (this.toInt()).distanceMetersToString

/**
 * Distances are rounded down for display: up to 100 m to 5 m steps, below 1000 m to 10 m steps,
 * below 100 km to kilometres with one decimal that is left out when it is 0, beyond that to whole
 * kilometres. Examples: 87 gives 85 m, 456 gives 450 m, 1234 gives 1.2 km, 2050 gives 2 km, 123456
 * gives 123 km; zero and negatives show 0 m.
 */
val Int.distanceMetersToString: String
    get() {
        return MainApplication.context.run {
            if (this@distanceMetersToString <= 0) {
                val d = "0"
                getString(R.string.distance_meters, d)
            } else if (this@distanceMetersToString <= 100) {
                val d = (this@distanceMetersToString / 5 * 5).toString()
                getString(R.string.distance_meters, d)
            } else if (this@distanceMetersToString < 1000) {
                val d = (this@distanceMetersToString / 10 * 10).toString()
                getString(R.string.distance_meters, d)
            } else if (this@distanceMetersToString < 100000) {
                val d1 = this@distanceMetersToString / 1000
                val d0 = (this@distanceMetersToString % 1000) / 100
                val d = if (d0 == 0) d1.toString() else "$d1.$d0"
                getString(R.string.distance_kilometers, d)
            } else {
                val d1 = this@distanceMetersToString / 1000
                val d = d1.toString()
                getString(R.string.distance_kilometers, d)
            }
        }
    }

/**
 * Same tiers as distanceMetersToString but returned as metres: 1234 becomes 1200 and 123456
 * becomes 123000; the Long version below matches.
 */
val Int.roundDistanceInMeters: Int
    get() = when {
        this <= 0 -> 0
        this <= 100 -> this / 5 * 5
        this < 1000 -> this / 10 * 10
        this < 100000 -> this / 100 * 100
        else -> this / 1000 * 1000
    }

val Long.roundDistanceInMeters: Long
    get() = when {
        this <= 0 -> 0
        this <= 100 -> this / 5 * 5
        this < 1000 -> this / 10 * 10
        this < 100000 -> this / 100 * 100
        else -> this / 1000 * 1000
    }

/**
 * PopupMenu needs an anchor view, so an invisible 1x1 view is added to the activity's content
 * frame at the touch point (its y under parentView when underView is true) and removed when the
 * menu is dismissed. The position is first computed on screen, then made relative to the content
 * frame; a parentView outside any Activity throws NullPointerException.
 */
fun popupMenuAtLocation(parentView: View, touchX: Float, touchY: Float, underView: Boolean): PopupMenu {
    val activity = parentView.extGetActivity()
        ?: throw NullPointerException("Can't get activity from parentView parameter! (parentVie: $parentView)")
    val contentView = activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
    // Invisible 1x1 view used as the popup anchor
    val v = View(parentView.context)
    v.layoutParams = ViewGroup.LayoutParams(1, 1)
    v.setBackgroundColor(Color.TRANSPARENT)
    contentView.addView(v)

    val originalPosOnScreen = parentView.getLocationOnScreenXY()
    v.x = originalPosOnScreen[0] + touchX
    v.y = originalPosOnScreen[1] + if (underView) parentView.height.toFloat() else touchY
    v.extActualiseXYOnScreen(contentView)

    return PopupMenu(
        parentView.context,
        v,
        Gravity.CENTER
    ).apply {
        setOnDismissListener {
            contentView.removeView(v)
        }
    }
}

/**
 * Same anchor technique with the anchor at parentView's bottom-right corner; menuRes is inflated
 * here and gravity aligns the menu to that anchor.
 */
fun popupMenuOverParent(parentView: View, menuRes: Int, gravity: Int = Gravity.BOTTOM): PopupMenu {
    val activity = parentView.extGetActivity()
        ?: throw NullPointerException("Can't get activity from parentView parameter! (parentVie: $parentView)")
    val contentView = activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
    // Invisible 1x1 view used as the popup anchor
    val v = View(parentView.context)
    v.layoutParams = ViewGroup.LayoutParams(1, 1)
    v.setBackgroundColor(Color.TRANSPARENT)
    contentView.addView(v)

    val originalPosOnScreen = parentView.getLocationOnScreenXY()
    v.x = originalPosOnScreen[0] + parentView.width.toFloat()
    v.y = originalPosOnScreen[1] + parentView.height.toFloat()
    v.extActualiseXYOnScreen(contentView)

    return PopupMenu(
        parentView.context,
        v,
        gravity
    ).apply {
        inflate(menuRes)
        setOnDismissListener {
            contentView.removeView(v)
        }
    }
}

/**
 * Reads the private mPopup field and calls its setForceShowIcon(true) so menu items show their
 * icons; any failure is only printed, and the menu then shows as before.
 */
fun PopupMenu.useIcons() {
    try {
        this@useIcons.javaClass.declaredFields.forEach { field ->
            if ("mPopup" == field.name) {
                field.isAccessible = true
                val menuPopupHelper = field[this@useIcons]
                Class.forName(menuPopupHelper.javaClass.name)
                    .getMethod("setForceShowIcon", Boolean::class.java)
                    .invoke(menuPopupHelper, true)
                return
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Returns null without vibrating when MainApplication.contextNullable is null. API 31 and newer
 * use the default vibrator of VibratorManager, API 26 and newer a one-shot effect at default
 * amplitude, older devices the legacy duration call.
 */
fun vibrate(duration: Long = 150): Unit? = MainApplication.contextNullable?.let { context ->
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vibratorManager =
            context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        val vibrator = vibratorManager.defaultVibrator
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(duration)
    }
}

// Debug logging is disabled; the call has no effect
fun logD(tag: String, msg: String) {
}

/**
 * For each i from since to till, stack frame i + 1 of the current thread is appended as
 * "[i]line:Class.method"; since greater than till gives "", and an index past the stack depth
 * throws ArrayIndexOutOfBoundsException.
 */
fun getStack(since: Int, till: Int): String {
    var msg = ""
    if (since > till) return msg
    else
        for (i in since..till) msg += "[${i}]" + Thread.currentThread().stackTrace[i + 1].lineNumber + ":" + Thread.currentThread().stackTrace[i + 1].className + "." + Thread.currentThread().stackTrace[i + 1].methodName + "\n"
    return msg
}

/**
 * Index of the first maximum; later equal values do not replace it because the comparison is
 * strict. Example: [3, 7, 7] gives 1, and an empty array gives null.
 */
fun <T : Comparable<T>> Array<T>.indexOfMax(): Int? {
    if (this.isNullOrEmpty()) return null
    var max = this[0]
    var index = 0
    for (i in 1..this.lastIndex) {
        this[i].let {
            if (max < it) {
                max = it
                index = i
            }
        }
    }
    return index
}

/**
 * Shallow copies into a new ArrayList: the elements are shared, and the read-only return types
 * only hide mutation.
 */
fun <T> Collection<T>.copyOf(): Collection<T> = mutableListOf<T>().apply { addAll(this@copyOf) }

fun <T> Collection<T>.mutableCopyOf(): MutableCollection<T> = mutableListOf<T>().apply { addAll(this@mutableCopyOf) }

fun <T> List<T>.copyOf(): List<T> = mutableListOf<T>().apply { addAll(this@copyOf) }

fun <T> List<T>.mutableCopyOf(): MutableList<T> = mutableListOf<T>().apply { addAll(this@mutableCopyOf) }

/**
 * Removes every element matching predicate and returns how many; each pass removes at most one
 * element and restarts, because continuing after removeAt would break the running iterator.
 * Example: [1, 2, 3, 4] with an even test removes 2, then 4, then a third pass finds nothing and 2
 * is returned.
 */
inline fun <reified T> MutableList<T>.extRemoveIf(predicate: (T) -> Boolean): Int {
    var updated = 0
    while (true) {
        val old = updated
        // Remove at most one element per pass, then start over with a fresh iterator
        for ((index, t) in this.withIndex()) {
            if (predicate(t)) {
                this.removeAt(index)
                updated++
                break
            }
        }
        if (old == updated) break
    }
    return updated
}

/**
 * The snackbar stays until dismissed (LENGTH_INDEFINITE). setAction with an empty lambda only
 * makes the action button appear; once shown, the button's click listener is replaced, so tapping
 * calls handlerOnClick with the snackbar and does not dismiss it by itself.
 */
fun popupSnackbar(text: String, actionText: String = "OK", color: Int = Color.WHITE, parentView: View, handlerOnClick: (snackbar: Snackbar) -> Unit): Snackbar {
    val snackbar = Snackbar.make(parentView, text, Snackbar.LENGTH_INDEFINITE).apply {
        setAction(actionText) { }
        // White means "keep the default background", so a white background cannot be requested;
        // text and action are always white.
        if (color != Color.WHITE) {
            view.setBackgroundColor(color)
        }
        setActionTextColor(Color.WHITE)
        setTextColor(Color.WHITE)
        // Lets the message wrap over several lines instead of the default line limit.
        view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.setSingleLine(false)

        addCallback(object: BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onShown(transientBottomBar: Snackbar) {
                super.onShown(transientBottomBar)
                transientBottomBar.view.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.setOnClickListener {
                    handlerOnClick(this@apply)
                }
            }
        })
    }
    snackbar.show()
    return snackbar
}

/**
 * design_bottom_sheet is the Material container of the sheet content; null before the dialog has
 * built its views.
 */
val BottomSheetDialog.rootLayout: FrameLayout?
    get() = findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)

/**
 * Goes through runDelayedOnUIThread, so the dismiss happens only when the dialog's context leads
 * to an Activity.
 */
fun BottomSheetDialog.dismissDelayed(delay: Long = 150) {
    context.runDelayedOnUIThread(delay) { this.dismiss() }
}

/**
 * Case-insensitive comparison of Build.MANUFACTURER with a fixed name; the next two helpers work
 * the same way.
 */
fun isDeviceHuawei(): Boolean = android.os.Build.MANUFACTURER.equals("Huawei", true)

fun isDeviceXiaomi(): Boolean = android.os.Build.MANUFACTURER.equals("Xiaomi", true)

fun isDeviceSamsung(): Boolean = android.os.Build.MANUFACTURER.equals("Samsung", true)

/**
 * True when any bit of mask is set; clearBits and setBits return new values, e.g. 6.clearBits(2)
 * is 4 and 4.setBits(1) is 5.
 */
infix fun Int.anyBit(mask: Int): Boolean = this and mask != 0

fun Long.anyBit(mask: Long): Boolean = this and mask != 0L

fun Int.clearBits(mask: Int): Int = this and (mask.inv())

/**
 * Returns the smaller of the two values, e.g. 5L.minOf(3L) is 3.
 */
fun Long.minOf(value: Long): Long = if (this >= value) value else this

fun Int.setBits(mask: Int): Int = this or mask
