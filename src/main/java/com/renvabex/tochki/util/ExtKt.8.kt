package com.renvabex.tochki.util

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonElement
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import java.util.Locale

/**
 * asString throws for objects, arrays and JSON null; their JSON text is returned instead, unless
 * it holds an escaped quote, which is logged and gives null.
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

fun colorTransparent(color: Int, transparent: Float): Int {
    // Exactly 1f returns the color unchanged, alpha included; otherwise alpha is transparent * 255
    // capped at 255, e.g. 0.5f gives 127.
    return if (transparent == 1f) return color
    else Color.argb(
        minOf(transparent.times(255).toInt(), 255),
        Color.red(color),
        Color.green(color),
        Color.blue(color)
    )
}

fun colorNotTransparent(color: Int): Int {
    return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color))
}

fun showKeyboard(focusView: View) {
    if (focusView.requestFocus()) {
        (focusView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
            focusView,
            InputMethodManager.SHOW_IMPLICIT
        )
    }
}

private fun formatSinglePhone(phone: String): String {
    // Blank input gives an empty string, with no prefix added.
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
    return try {
        num = PhoneNumberUtils.formatNumber(num, Locale.getDefault().country)
        num
    } catch (e: Exception) {
        num.trim()
    }
}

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
 * Null when total is 0; integer division truncates, e.g. 1 of 3 gives 33.
 */
fun percentage(part: Long, total: Long): Int? = if (total == 0L) null else (part * 100 / total).toInt()

val Long.distanceMetersToString: String
    get() = (this.toInt()).distanceMetersToString

/**
 * Rounded down: 0 or less shows "0"; up to 100 to 5 m (87 → "85"); below 1000 to 10 m; below
 * 100000 as km with one truncated decimal (12345 → "12.3", 5000 → "5"); above that whole km.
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
 * Same thresholds as distanceMetersToString, e.g. 12345 → 12300, 123456 → 123000; keep the Int and
 * Long versions in step.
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

fun popupMenuAtLocation(parentView: View, touchX: Float, touchY: Float, underView: Boolean): PopupMenu {
    // Throws when no activity can be reached from parentView.
    val activity = parentView.extGetActivity()
        ?: throw NullPointerException("Can't get activity from parentView parameter! (parentVie: $parentView)")
    val contentView = activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
    // Invisible 1x1 view used as the popup anchor
    val v = View(parentView.context)
    v.layoutParams = ViewGroup.LayoutParams(1, 1)
    v.setBackgroundColor(Color.TRANSPARENT)
    contentView.addView(v)

    val originalPosOnScreen = parentView.locationOnScreenXY
    v.x = originalPosOnScreen[0] + touchX
    // With underView the anchor sits at the bottom edge of parentView and touchY is ignored.
    v.y = originalPosOnScreen[1] + if (underView) parentView.height.toFloat() else touchY
    v.extActualiseXYOnScreen(contentView)

    return PopupMenu(
        parentView.context,
        v,
        Gravity.CENTER
    ).apply {
        // The anchor view is only removed when the menu is dismissed.
        setOnDismissListener {
            contentView.removeView(v)
        }
    }
}

fun popupMenuOverParent(parentView: View, menuRes: Int, gravity: Int = Gravity.BOTTOM): PopupMenu {
    val activity = parentView.extGetActivity()
        ?: throw NullPointerException("Can't get activity from parentView parameter! (parentVie: $parentView)")
    val contentView = activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
    // Invisible 1x1 view used as the popup anchor
    val v = View(parentView.context)
    v.layoutParams = ViewGroup.LayoutParams(1, 1)
    v.setBackgroundColor(Color.TRANSPARENT)
    contentView.addView(v)

    val originalPosOnScreen = parentView.locationOnScreenXY
    // Anchor placed at the bottom-right corner of parentView.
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
 * Reaches the private "mPopup" field by reflection to force icons; any failure is only printed and
 * the menu shows without icons.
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
 * Returns null without vibrating when no application context is available.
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

fun getStack(since: Int, till: Int): String {
    var msg = ""
    // since > till gives an empty string.
    if (since > till) return msg
    else
        for (i in since..till) msg += "[${i}]" + Thread.currentThread().stackTrace[i + 1].lineNumber + ":" + Thread.currentThread().stackTrace[i + 1].className + "." + Thread.currentThread().stackTrace[i + 1].methodName + "\n"
    return msg
}

fun <T : Comparable<T>> Array<T>.indexOfMax(): Int? {
    if (this.isNullOrEmpty()) return null
    var max = this[0]
    var index = 0
    // Strict comparison keeps the first index among equal maxima; a single element gives 0.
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
 * Copies hold the same element references; only the list is new.
 */
fun <T> Collection<T>.copyOf(): Collection<T> = mutableListOf<T>().apply { addAll(this@copyOf) }

fun <T> Collection<T>.mutableCopyOf(): MutableCollection<T> = mutableListOf<T>().apply { addAll(this@mutableCopyOf) }

fun <T> List<T>.copyOf(): List<T> = mutableListOf<T>().apply { addAll(this@copyOf) }

fun <T> List<T>.mutableCopyOf(): MutableList<T> = mutableListOf<T>().apply { addAll(this@mutableCopyOf) }

/**
 * Returns how many elements were removed; each removal restarts the scan from the start, so it
 * costs up to O(n²) on long lists.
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

fun popupSnackbar(text: String, actionText: String = "OK", color: Int = Color.WHITE, parentView: View, handlerOnClick: (snackbar: Snackbar) -> Unit): Snackbar {
    val snackbar = Snackbar.make(parentView, text, Snackbar.LENGTH_INDEFINITE).apply {
        // An action listener must be set for the action button to appear; the real handler is
        // attached in onShown.
        setAction(actionText) { }
        // White keeps the default Snackbar background.
        if (color != Color.WHITE) {
            view.setBackgroundColor(color)
        }
        setActionTextColor(Color.WHITE)
        setTextColor(Color.WHITE)
        // Allows the message to wrap onto several lines.
        view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.setSingleLine(false)

        addCallback(object: BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onShown(transientBottomBar: Snackbar) {
                super.onShown(transientBottomBar)
                // This listener replaces the one installed by setAction, so tapping the action
                // does not dismiss the snackbar; the handler gets it and decides.
                transientBottomBar.view.findViewById<View>(com.google.android.material.R.id.snackbar_action).setOnClickListener {
                    handlerOnClick(this@apply)
                }
            }
        })
    }
    snackbar.show()
    return snackbar
}

val BottomSheetDialog.rootLayout: FrameLayout?
    get() = findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)

fun BottomSheetDialog.dismissDelayed(delay: Long = 150) {
    context.runDelayedOnUIThread(delay) { this.dismiss() }
}

/**
 * Case-insensitive match on the manufacturer name.
 */
fun isDeviceHuawei(): Boolean = android.os.Build.MANUFACTURER.equals("Huawei", true)

fun isDeviceXiaomi(): Boolean = android.os.Build.MANUFACTURER.equals("Xiaomi", true)

fun isDeviceSamsung(): Boolean = android.os.Build.MANUFACTURER.equals("Samsung", true)

/**
 * Parsed as (this and mask) != 0 because infix calls bind tighter than comparisons; true when any
 * bit of mask is set, false for mask 0.
 */
fun Int.anyBit(mask: Int): Boolean = this and mask != 0

fun Long.anyBit(mask: Long): Boolean = this and mask != 0L

fun Int.clearBits(mask: Int): Int = this and (mask.inv())

/**
 * Returns the smaller of this and value.
 */
fun Long.minOf(value: Long): Long = if (this >= value) value else this

fun Int.setBits(mask: Int): Int = this or mask
