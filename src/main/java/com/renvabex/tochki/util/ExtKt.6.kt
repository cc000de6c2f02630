package com.renvabex.tochki.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.BaseBundle
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import java.io.Serializable
import java.text.DecimalFormat
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.onStart
import org.apache.commons.lang3.StringUtils

fun TextView.setStartDrawableAndTint(imageRes: Int, color: Int) =
        setStartDrawable(context.drawableFromRes(imageRes)?.apply { setTintExt(color) })

fun TextView.removeDrawable() = setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

fun TextView.setStartDrawable(image: Drawable?) = setCompoundDrawablesWithIntrinsicBounds(image, null, null, null)

fun TextView.setEndDrawable(image: Drawable?) = setCompoundDrawablesWithIntrinsicBounds(null, null, image, null)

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
    // Deferred with post because the ellipsis check reads the layout, which only exists after
    // measuring.
    post {
        var s = text
        val view = this@setTextAndSuffix
        if (isEllipsized()) {
            val width = view.width
            val textSize = view.textSize
            val maxLines = view.maxLines
            // Each pass drops one trailing character until "text…suffix" fits. The width is the
            // view width times maxLines, so wrapping is only approximated, and a newline count at
            // or above maxLines counts as overflow.
            while (textHasEllipsized("$s…$suffix", width, textSize, maxLines)) {
                s = s.removeLast(1).trim()
            }
            // One more character is dropped after the loop, so the result ends one character under
            // the measured limit.
            s = s.removeLast(1).trim()
            view.text = "$s…$suffix"
        }
    }
}

/**
 * The layout is null until the view has been laid out, so call this only afterwards.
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
        // The listener removes itself only after it trims. While the text fits, it stays attached
        // and rechecks on every layout change.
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
                // For example, an 8-character string with the one-character suffix "…" gives
                // endIdx 6, which becomes "abcdef…". When endIdx is 0 or less, the text is left
                // trimmed but without the suffix.
                val endIdx = s.length - suffix.length - 1
                if (endIdx > 0) {
                    s = s.substring(0, endIdx).trim() + suffix
                }

                text = s
                removeOnLayoutChangeListener(this)
            }
        }
    })

fun View.setTooltipText2(tooltipText: CharSequence) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        this.tooltipText = tooltipText
    } else {
        TooltipCompat.setTooltipText(this, tooltipText)
    }
}

fun EditText.setReadOnly() {
    // Disabling greys the text, so the theme's normal text colour is restored.
    isEnabled = false
    setTextColor(context.colorFromAttr(android.R.attr.textColor))
}

/**
 * @return размер ДПИ. Пример: getDimensionInDP(R.dimen.abc) = 24f
 */
fun Resources.getDimensionInDP(idOfRes: Int): Float {
    val str = getString(idOfRes)
    return when (str.unit.toLowerCase(Locale.ROOT)) {
        "dip" -> str.take(str.length - 3).toFloat()
        "dp" -> str.take(str.length - 2).toFloat()
        "px" -> Draw.getPxToDp(str.take(str.length - 2).toInt())
        else -> throw IllegalArgumentException("Can't parse value: $str")
    }
}
/**
 * @return размер ПИКСЕЛИ. Пример: getDimensionInPx(R.dimen.abc) = 24f
 */
fun Resources.getDimensionInPx(idOfRes: Int): Float {
    val str = getString(idOfRes)
    return when (str.unit.toLowerCase(Locale.ROOT)) {
        "dip" -> Draw.getDpToPxFloat(str.take(str.length - 3).toFloat())
        "dp" -> Draw.getDpToPxFloat(str.take(str.length - 2).toFloat())
        "px" -> str.take(str.length - 2).toFloat()
        else -> throw IllegalArgumentException("Can't parse value: $str")
    }
}

/**
 * Negative values and values of 100 or more give "E!" instead of a padded number.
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
 * Uses the default locale's grouping, so 1234567 gives "1,234,567" in English.
 */
val Int.separateThousands: String get() = String.format("%,d", this)

val Int.nullIfZero: Int? get() = if (this == 0) null else this

/**
 * @return Пример формата: #FF0000
 */
fun Int.toHexColor(): String = String.format("#%06X", 0xFFFFFF and this)

inline fun Int.ifAnyBit(mask: Int, handler: () -> Unit) {
    if (this and mask != 0) {
        handler()
    }
}

inline fun Int.ifGreaterOrEqual(v: Int, f: (Int) -> Unit) {
    if (this >= v) f(this)
}

fun Int.isIndex(f: (Int) -> Unit) {
    if (this >= 0) f(this)
}

/**
 * Устанавливает или сбрасывает биты маски (null считается как 0)
 */
fun Int?.setBits(mask: Int, set: Boolean): Int =
    if (set) (this ?: 0).setBits(mask) else (this ?: 0).clearBits(mask)

private fun toArgbHexByte(i: Int) = String.format("%02X", i)

fun Int.toArgbHex(): String {
    val a = Color.alpha(this)
    val r = Color.red(this)
    val g = Color.green(this)
    val b = Color.blue(this)
    return "a:${toArgbHexByte(a)}, rgb:${toArgbHexByte(r)}${toArgbHexByte(g)}${toArgbHexByte(b)}"
}

private fun Int.getBitmapFromVectorDrawable(context: Context): Bitmap {
    // The !! throws if the resource cannot be loaded. createBitmap also throws when the intrinsic
    // size is not positive, as with drawables that have no intrinsic size.
    val drawable = ContextCompat.getDrawable(context, this)!!
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

fun Int.vectorToBitmap(context: Context): BitmapDrawable =
    BitmapDrawable(context.resources, this.getBitmapFromVectorDrawable(context))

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


fun Intent.isAvailable(context: Context): Boolean =
    resolveActivity(context.packageManager) != null

fun Intent.tryToStart(context: Context): Boolean =
    try {
        context.startActivity(this)
        true
    } catch (e: ActivityNotFoundException) {
        Log.e("Ext:Intent", "error", e)
        false
    }

fun Intent.putExtras(vararg extras: Pair<String, Serializable?>): Intent {
    extras.forEach {
        // Null values are skipped, so no key is added for them.
        if (it.second != null)
            putExtra(it.first, it.second)
    }
    return this
}

/**
 * For example, 1536 gives "1.5" and 1024 gives "1".
 */
val Long.asKBytesAccuracy1: String get() = DecimalFormat("0.#").format(this.toDouble() / 1024)

val Long.separateThousands: String get() = String.format("%,d", this)

val Boolean.onOff: String get() = if (this) "ON" else "OFF"

fun <T> Array<T>.toStr(): String =
    this.fold("", {one, two -> if (one == "") "'$two'" else "$one, '$two'"} )

/**
 * Emits the query text on every change, starting with an empty string.
 */
fun SearchView.textChanges(): Flow<CharSequence> = callbackFlow<CharSequence> {
    val listener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean = false

        override fun onQueryTextChange(newText: String?): Boolean {
            // The query text is never null when sent, because null becomes "".
            trySend(newText.orEmpty())
            return true
        }
    }
    this@textChanges.setOnQueryTextListener(listener)
    awaitClose { channel.close() }
}.onStart { emit("") }
