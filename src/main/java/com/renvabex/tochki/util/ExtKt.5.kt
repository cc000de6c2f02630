package com.renvabex.tochki.util

import android.content.SharedPreferences
import android.database.sqlite.SQLiteStatement
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.gson.JsonObject
import com.renvabex.tochki.R
import java.util.UUID
import kotlin.math.abs
import kotlin.math.rint

/**
 * Characters without a mapping, such as digits and Latin letters, pass through unchanged; ъ, ь and
 * й all become "j".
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
 * Each prefix is removed at most once, in the order given.
 */
fun String.removePrefixes(vararg prefixes: String): String {
    var result = this
    prefixes.forEach { result = result.removePrefix(it) }
    return result
}

/**
 * \" is unescaped first, then at most one quote is stripped from each end; a lone "\"" becomes "".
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
 * Compares numerically, part by part; the shorter version is padded with zeros, so "1.2" equals
 * "1.2.0" and "1.10" is greater than "1.9". A part that is not a number throws
 * NumberFormatException.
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
 * Collects the trailing non-digit characters: "120ml" gives "ml", "5 kg" gives " kg", and a string
 * ending in a digit gives "".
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
 * Builds a comma-separated list; an empty receiver yields just the value.
 */
fun String.addToList(value: String): String {
    return if(length == 0) value else "$this,$value"
}

/**
 * rint rounds halves to even, so 2.5f.round(0) gives 2.0.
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

val Double.round5: Double get() {
    return rint(this * 100000.0) / 100000.0
}

val Double.round6: Double get() {
    return rint(this * 1000000.0) / 1000000.0
}

infix fun Double.notNear6(other: Double): Boolean {
    // The threshold is just under 1e-5, so values that differ in the sixth decimal only by
    // rounding still count as near.
    return abs(this-other) > 0.000009
}

val Double.fr1: String
    get() {
        // The comma is replaced because the default locale may format decimals with a comma.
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

val Double.fr01: String
    get() {
        // Only one decimal is formatted, so this drops a trailing ".0": 3.0 gives "3", while 3.2
        // stays "3.2".
        return "%.1f".format(this).replace(",", ".").replace(".0", "")
    }

fun SQLiteStatement.bindUUID(index: Int, u: UUID) {
    bindBlob(index, u.toByteArray())
}

fun SQLiteStatement.bindUUIDOrNull(index: Int, u: UUID?) {
    if(u==null) bindNull(index)
    else bindUUID(index, u)
}

fun SQLiteStatement.bindUUIDFromBase64(index: Int, s: String) {
    bindUUID(index, s.toUUIDFromBase64())
}

/**
 * A string that does not decode to a UUID is also bound as NULL.
 */
fun SQLiteStatement.bindUUIDOrNullFromBase64(index: Int, s: String?) {
    if(s==null) bindNull(index)
    else bindUUIDOrNull(index, s.toUUIDOrNullFromBase64())
}

fun SQLiteStatement.bindTimeX(index: Int, t: TimeX) {
    bindLong(index, t.time)
}

fun SQLiteStatement.bindHtmlString(index: Int, s: String) {
    bindString(index, convertHtmlString(s))
}

fun SQLiteStatement.bindHtmlStringOrNull(index: Int, s: String?) {
    // Null is bound as a converted empty string, never as SQL NULL.
    bindHtmlString(index, s ?: "")
}

fun SQLiteStatement.bindStringOrNull(index: Int, s: String?) {
    if(s==null) bindNull(index)
    else bindString(index, s)
}

fun SharedPreferences.extString(name: String, defValue: String = "") =
    getString(name, defValue) ?: defValue

fun SharedPreferences.edit(setValue: (SharedPreferences.Editor) -> Unit) {
    val sharedPref = this
    val editor = sharedPref.edit()
    setValue(editor)
    // apply() updates memory at once and writes to disk asynchronously.
    editor.apply()
}

/**
 * A missing key or a value that cannot be converted both give null.
 */
fun JsonObject.getInt(name: String): Int? {
    return try { this[name]?.asInt } catch (e:Exception) { null } }
fun JsonObject.getLong(name: String): Long? {
    return try { this[name]?.asLong } catch (e:Exception) { null } }
fun JsonObject.getString(name: String): String? {
    return try { this[name]?.asString } catch (e:Exception) { null } }
fun JsonObject.getBoolean(name: String): Boolean? {
    return try { this[name]?.asBoolean } catch (e:Exception) { null } }

fun Toolbar.setTitleAndOnBackHandler(title: String?, onBackHandler: (() -> Unit)? = null) {
    val toolbar = this
    // A null title keeps the toolbar's current title.
    title?.let { toolbar.title = it }
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
    toolbar.setNavigationOnClickListener {
        // With no handler, the back arrow finishes the hosting activity.
        onBackHandler?.invoke() ?: this.extGetActivity()?.finish()
    }
}

// The subtitle is the second TextView among the toolbar's direct children
val Toolbar.tvSubtitle get(): TextView? {
    var textViewCount = 0
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child is TextView && ++textViewCount == 2)
            return child
    }
    return null
}

fun BottomAppBar.getNavigationButton(): ImageButton? {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        // The button is found by identity with the bar's navigation icon.
        if (child is ImageButton && child.drawable === this.navigationIcon)
            return child
    }
    return null
}

fun Drawable.setTintExt(@ColorInt color: Int, properDuff: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP): Drawable {
    val drawable = this
    drawable.setTint(color)
    drawable.setTintMode(properDuff)
    return drawable
}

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

fun TextView.extSetColorDrawable(@ColorInt color: Int) {
    compoundDrawablesRelative.forEach {
        // SRC_IN keeps each drawable's shape and replaces its colour; empty slots are skipped.
        it?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

fun TextView.setHtml(textHtml: String) {
    this.text = textHtml.asHtmlSpanned
}
