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

val Activity.rootView: View
    get() = window.decorView.findViewById(android.R.id.content)


fun Activity.tryStartFromIntent(intent: Intent, logInfo: String): Boolean {
    return try {
        startActivity(intent)
        true
    } catch (e: Exception) {
        Logs.e("Ext", "${logInfo}: error start activity! Exception:\n${e}")
        false
    }
}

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

inline fun Activity.afterMeasured(crossinline f: () -> Unit) {
    // The listener removes itself on the first layout change, so f runs once.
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

@SuppressLint("NewApi")
fun Activity.clearTransitionEffect() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // From API 34 the close transition is overridden with no animation; older versions clear
        // the pending transition.
        overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0, Palette.getColor(this, "background"))
    } else {
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }
}


val Fragment.rootView: View
    get() = requireActivity().window.decorView.findViewById(android.R.id.content)

inline fun Fragment.afterMeasured(crossinline f: () -> Unit) {
    // The listener removes itself on the first layout change, so f runs once.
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

fun Fragment.viewLifecycleOwnerNullable() : LifecycleOwner? {
    return try {
        // viewLifecycleOwner throws when the fragment has no view, before onCreateView or after
        // onDestroyView.
        viewLifecycleOwner
    } catch (_: Exception) { null }
}

const val CORNER_TOP_LEFT = 1
const val CORNER_TOP_RIGHT = 2
const val CORNER_BOTTOM_LEFT = 4
const val CORNER_BOTTOM_RIGHT = 8
const val CORNER_ALL = CORNER_TOP_LEFT or CORNER_TOP_RIGHT or CORNER_BOTTOM_LEFT or CORNER_BOTTOM_RIGHT
/**
 * corner is a bitmask of the CORNER_ flags; only the combinations listed in the when change the
 * outline.
 */
fun View.setRoundRect(handler: () -> Pair<Int, Float>) {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            // The handler runs on every outline query, so corner and size can change; the outline
            // is only queried again when it is invalidated.
            val (corner, cornerSize) = handler()
            when(corner) {
                CORNER_ALL -> {
                    // The outline rectangle is pushed past the view by cornerSize on every side
                    // whose corners should stay square, so those rounded corners fall outside the
                    // clip. With width 100, height 50, cornerSize 8 and CORNER_TOP_LEFT, the rect
                    // is 0,0,108,58 and only the top-left curve shows.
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
    clipToOutline = true
}

fun View.extGetActivity(): Activity? {
    var context = this.context
    // Walks the wrapper chain down to the Activity; returns null when the chain ends without one.
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}

fun View.extLocationOnScreen1(): IntArray {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return location
}

fun View.getLocationOnScreenXY(): IntArray {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return location
}

fun View.moveTo(toView: View, percentX: Float, percentY: Float, dx: Int = 0, dY: Int = 0) {
    val coordinatesFrom = getLocationOnScreenXY()
    val coordinatesTo = toView.getLocationOnScreenXY()

    // Moves this view so its centre lands at the given fraction of toView. From at x 10 with width
    // 40 gives centre 30; toView at 100 with width 200 and percentX 0.5 gives 200, so x grows by
    // 170.
    val centerFromX = coordinatesFrom[0] + width/2
    val centerFromY = coordinatesFrom[1] + height/2

    val centerToX = coordinatesTo[0] + (percentX*toView.width).toInt()
    val centerToY = coordinatesTo[1] + (percentY*toView.height).toInt()

    this.x = this.x + (centerToX - centerFromX + dx)
    this.y = this.y + (centerToY - centerFromY + dY)
}

fun View.coordinatesTo(toView: View) : IntArray {
    val coordinatesFrom = getLocationOnScreenXY()
    val coordinatesTo = toView.getLocationOnScreenXY()

    return intArrayOf(coordinatesFrom[0] - coordinatesTo[0], coordinatesFrom[1] - coordinatesTo[1])
}

fun View.moveTo(toView: View, xy: IntArray) {
    val coordinatesFrom = getLocationOnScreenXY()
    val coordinatesTo = toView.getLocationOnScreenXY()

    // Places this view at offset xy from toView's top-left, using the on-screen gap between the
    // two.
    this.x = this.x + (coordinatesTo[0] - coordinatesFrom[0] + xy[0])
    this.y = this.y + (coordinatesTo[1] - coordinatesFrom[1] + xy[1])
}

fun View.setHeight(value: Int) {
    val params = this.layoutParams
    params.height = value
    // Assigning layoutParams again makes the view lay out with the new height.
    layoutParams = params
}

fun View.isContain(x: Float, y: Float) : Boolean {
    val viewLocation = IntArray(2)
    getLocationOnScreen(viewLocation)

    val left = viewLocation[0]
    val right = left + width

    val top = viewLocation[1]
    val bottom = top + height

    // Edges count as inside, and the touch point is cut to whole pixels before comparing.
    return (left <= x.toInt() && x.toInt() <= right) && (top <= y.toInt() && y.toInt() <= bottom)
}

@SuppressLint("ClickableViewAccessibility")
fun View.showRipple(x: Float = -1f, y: Float = -1f, hold: Boolean = false) {
    if (background is RippleDrawable) {
        // x of -1 means no point was given, so the hotspot goes to the view centre.
        val (xHold, yHold) = if (x == -1f) {
            Pair((width / 2).toFloat(), (height / 2).toFloat())
        } else {
            Pair(x, y)
        }
        background.setHotspot(xHold, yHold)
    }
    // Pressing and then releasing right away plays one ripple; with hold the view stays pressed
    // until the caller clears it.
    isPressed = true
    if (!hold) {
        isPressed = false
    }
}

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
    // Pressing and then releasing right away plays one ripple; with hold the view stays pressed
    // until the caller clears it.
    isPressed = true
    if (!hold) {
        isPressed = false
    }
}

inline fun View?.onSizeChange(crossinline runnable: () -> Unit) : View? {
    this?.apply {
        addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val newRect = Rect(left, top, right, bottom)
            val oldRect = Rect(oldLeft, oldTop, oldRight, oldBottom)
            // A move without a resize does not call runnable.
            if (newRect.width() != oldRect.width() || newRect.height() != oldRect.height()) {
                runnable()
            }
        }
        // The same view is returned so calls can be chained; a null receiver registers nothing and
        // yields null.
        return this
    }
    return null
}

/**
 * This fires only once the view has a non-zero measured size, and the listener is removed before f
 * runs, so f is called once.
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

inline fun View.runDelayed(delayMillis: Long, crossinline f: () -> Unit) {
    postDelayed({ f() }, delayMillis)
}

fun View.extActualiseXYOnScreen(root: View) {
    val rootXY = root.getLocationOnScreenXY()
    // This expects x and y to hold screen coordinates and turns them into coordinates relative to
    // root.
    x -= rootXY[0]
    y -= rootXY[1]
}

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

    // Rect.intersect needs real overlap, so rectangles that only share an edge give false. The
    // deltas shift only other.
    return thisRect.intersect(otherRect)
}

// координаты childView относительно parentView
fun View.relativeXYTo(other: View, deltaX: Int = 0, deltaY: Int = 0): IntArray {
    val childLoc = IntArray(2)
    val parentLoc = IntArray(2)

    getLocationOnScreen(childLoc)
    other.getLocationOnScreen(parentLoc)

    return intArrayOf(childLoc[0] - parentLoc[0] + deltaX, childLoc[1] - parentLoc[1] + deltaY)
}

fun View.isCompletelyVisibleIn(parent: View): Boolean {
    val parentRect = Rect()
    // The parent's visible part is in its own local coordinates, so the child is placed relative
    // to the parent to match.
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
