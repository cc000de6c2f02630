package com.renvabex.tochki.util

import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Base64
import androidx.core.content.ContextCompat
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import java.util.UUID

/**
 * mutate() keeps changes to the copy from reaching drawables that share the same constant state.
 * The result is null when there is no constant state.
 */
fun Drawable.copy(): Drawable? = constantState?.newDrawable()?.mutate()

fun Cursor.getStringSafe(columnIndex: Int): String = getString(columnIndex) ?: ""
fun Cursor.getBitmapSafe(columnIndex: Int): Bitmap? =
    getBlob(columnIndex)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
/**
 * A NULL blob, or one that is not 16 bytes, gives UUID(0, 0) instead of null.
 */
fun Cursor.getUUIDSafe(columnIndex: Int): UUID =
    (getBlob(columnIndex)?.let { if (it.size == 16) UUIDx.fromBytes(it) else null } ?: UUID(0L, 0L))

/** getLong -> TimeX(...) */
fun Cursor.getTimeX(columnIndex: Int): TimeX   =   getLong(columnIndex).let { TimeX.getAsTimeX(it) }
/**
 * This checks isNull first because getLong returns 0 for a SQL NULL.
 */
fun Cursor.getTimeXNullable(columnIndex: Int): TimeX?   =   if (isNull(columnIndex)) null else getTimeX(columnIndex)


/** BLOB(16) -> UUID? (null, если пусто или не 16 байт) */
fun Cursor.getUUIDNullable(columnIndex: Int): UUID? =
    getBlob(columnIndex)?.takeIf { it.size == 16 }?.let { UUIDx.fromBytes(it) }

/**
 * UUIDs for which isEmpty() is true also give null.
 */
fun Cursor.getUUIDNullIfEmpty(columnIndex: Int): UUID? =
    getBlob(columnIndex)?.takeIf { it.size == 16 }?.let { UUIDx.fromBytes(it) }?.takeIf { !it.isEmpty() }

/**
 * A stored 0.0 is treated the same as NULL.
 */
fun Cursor.getDoubleNullable(index: Int): Double? = if (isNull(index)) null else getDouble(index).takeIf { it != 0.0 }

val String.toSQLSearch: String get() = this.replace("'", "_").replace("\"", "_")


/** Converts the markup ![..]!, *[..]* and /[..]/ to HTML font, bold and italic tags; line breaks become <br>. */
val String.mtxToHtml: String
    get() = this.foldIndexed(Pair("", -1)) { i, pair, s ->
        val maxIndex = this.length - 1
        // the second character of a just replaced two-character token is skipped
        if (i == pair.second) return@foldIndexed pair
        if (i < maxIndex) {
            // The two-character window is read only while i < maxIndex. A matched token stores i +
            // 1 so its second character is skipped. For example, "*[a]*" gives "<b>a</b>".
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


@Suppress("DEPRECATION")
val String.asHtmlSpanned: Spanned
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        /**
         * Each block element is followed by a single line break rather than the default blank
         * line.
         */
        Html.fromHtml(this, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE
                or Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH)
    else
        Html.fromHtml(this)


/**
 * If n is greater than the length, take() receives a negative count and throws.
 */
fun String.removeLast(n: Int): String = this.take(this.length - n)

fun String.addRandomWords(wordsNumberRange: IntRange, maxWordSize: Int): String {
    val n = wordsNumberRange.random()
    var str = ""
    for (i in 1..n) {
        // If maxWordSize is below 1, the range is empty and random() throws
        // NoSuchElementException. An empty wordsNumberRange does the same.
        val m = (1..maxWordSize).random()
        val word = Rand.string(m)
        str = if (str == "") word else "$str $word"
    }
    return if (this.isNotEmpty()) "$this $str" else str
}


fun String.prevIndexOf(string: String, startIndex: Int): Int {
    if (startIndex < 0 || string.isEmpty() || this.isEmpty()) {
        return -1
    }

    // The start is capped so that the substring never runs past the end. If the needle is longer
    // than the string, the range starts below zero, the loop never runs, and -1 is returned.
    for (i in (minOf(startIndex, this.length - string.length) downTo 0)) {
        if (this.substring(i , i + string.length) == string) {
            return i
        }
    }
    return -1
}


/** Splits "before[text](url)after" into {before, text, url, after}, or returns null if there is no such link. */
fun String.extractUrl(): Array<String>? {
    val k = this.indexOf("](")
    if(k == -1) return null

    // The "[" is searched backwards from the "](" position. For example, "see [doc](x) now" gives
    // {"see ", "doc", "x", " now"}.
    val i1 = this.prevIndexOf("[", k)
    // Since "](" was found at k, this is always k + 1.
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

inline fun String?.ifNullOrBlank(defaultValue: () -> String): String =
    if (this.isNullOrEmpty() || this.isBlank()) defaultValue()
    else this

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

fun String.warnIf(condition: Boolean): String = if(condition) this.warn else this

fun String.symbolIf(symbol: String, condition: Boolean): String = if(condition) "$symbol $this" else this

/**
 * Only the appended '*' is colored, at length + 1 until length + 2.
 */
fun String.star(color: Int? = null): SpannableString =
    (("$this *")).colored(this.length + 1, this.length + 2, color ?: ContextCompat.getColor(MainApplication.getContext(), R.color.design_default_color_error))

/**
 * A negative index counts from the end. With "abcdef", -2 colors 4..6. A positive index colors
 * index..length - index, so 2 colors 2..4.
 */
fun String.colored(index: Int, color: Int): SpannableString =
    this.colored(
        if(index >= 0) index else this.length + index,
        if(index >= 0) this.length - index else this.length,
        color
    )

fun String.colored(startIndex: Int, endIndex: Int, color: Int): SpannableString =
    SpannableString(this).apply {
        setSpan(ForegroundColorSpan(color), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

fun String.colored(color: Int): SpannableString =
    SpannableString(this).apply {
        setSpan(ForegroundColorSpan(color), 0, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

/**
 * Spans from both operands are kept in the result.
 */
operator fun SpannableString.plus(other: SpannableString) = SpannableString.valueOf(SpannableStringBuilder(this).append(other))

fun String.removeEndLine(): String {
    var str = this
    if(str.endsWith("\n") || str.endsWith("\r\n")) {
        while (str.endsWith("\n")) { str = str.removeSuffix("\n") }
        while (str.endsWith("\r\n")) { str = str.removeSuffix("\r\n") }
    }
    return str
}

/**
 * '.' and '-' are kept wherever they occur, so "v1.2-b" becomes "1.2-".
 */
fun String.removeLetters(): String =
    fold("") { str, char -> if((char in '0'..'9') || char == '.' || char == '-') str + char else str }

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

fun String.max(n: Int): String = if(this.length > n) this.substring(0, n) else this

fun String.maxWithEllipsis(n: Int): String = if(this.length > n) this.substring(0, n) + "…" else this

val String.htmlFree: String get() = convertHtmlString(this)

fun String.toUUIDFromBase64(): UUID {
    // 16 bytes encode to exactly 22 unpadded Base64 characters. Characters outside the URL-safe
    // alphabet make decode throw IllegalArgumentException.
    if (this.length != 22) return UUID(0L, 0L)
    val bytes = Base64.decode(this.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    if (bytes.size != 16) return UUID(0L, 0L)
    return UUIDx.fromBytes(bytes)
}

fun String.toUUIDOrNullFromBase64(): UUID? {
    if (this.length != 22) return null
    val bytes = Base64.decode(this.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    if (bytes.size != 16) return null
    return UUIDx.fromBytes(bytes)
}
