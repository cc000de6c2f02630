package com.renvabex.tochki.util

import android.text.TextUtils
import android.util.Base64
import android.webkit.URLUtil
import java.util.Locale

fun String.toStringFromBase64(): String =
    if (isBlank()) "" else Base64.decode(toByteArray(Charsets.UTF_8), Base64.DEFAULT).toString(Charsets.UTF_8)

/**
 * An empty string becomes "/".
 */
val String.trailingSlash get() = if (isEmpty() || last() != '/') "$this/" else this

fun String.positionOfWord(word: String, startIndex: Int = 0, ignoreCase: Boolean = true): Int {
    var start = startIndex
    do {
        val pos = this.indexOf(word, start, ignoreCase)
        // A match preceded by a letter is inside a word and is skipped. For "Marcus Arc" and "arc"
        // this returns 7, not 1.
        if (pos > 0 && this[pos - 1].isLetter()) start = pos + 1
        else return pos
    } while (start <= lastIndex)
    return -1
}

@Suppress("NestedBlockDepth")
fun String.nextWordPosition(startIndex: Int = 0, maxNumberOfWords: Int): Int {
    // null before the first character, true between words, false inside a word
    var wordStart: Boolean? = null
    var wordCount = 0
    var endIndex = -1
    val endMax = lastIndex
    loop@for (i in startIndex..endMax) {
        val char = this[i]
        when (wordStart) {
            // The first character only sets the state; a non-letter counts as being between words.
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
    if (endIndex == -1 && wordStart == false) {
        wordCount++
        endIndex = endMax
    }
    // Returns the index of the last character of the maxNumberOfWords-th word. For "ab cd ef" with
    // 2 this is 4; with fewer words it is the end of the text.
    if (wordCount in 1..maxNumberOfWords && endIndex != -1) {
        for (i in endIndex..endMax) {
            if (!this[i].isLetter()) return i - 1
        }
        return endMax
    }
    return -1
}

private fun Char.isWordCharacter(): Boolean = when (this) {
    '/', '\\', '"', '\'' -> true
    else -> this.isLetter()
}

fun String.findHouseNumberEnd(startIndex: Int = 0): Int {
    val firstDigit = (startIndex..lastIndex).firstOrNull { this[it].isDigit() } ?: -1
    if (firstDigit == -1) return -1
    // Scans at most 20 characters after the first digit.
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
    // For "Main 12a, flat" the result is 7, so "12a" is kept and the comma is not.
    for (index in digitEnd..end) if (this[index] in " ,.;") return index - 1
    return end
}

fun String.removePhone(): String {
    if (isEmpty()) return this
    val d = buildString {
        this@removePhone.forEach { append(if (it.isDigit()) it else '=') }
    }
    // Non-digits were mapped to '=', so these patterns find an 8 or 7 followed by 9 across one or
    // two separators; the '=7' forms start at the separator, so it is removed too.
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
            val secondS = if (end != lastIndex && d[end + 1] == '=') end + 2 else end + 1
            val second = substring(secondS)
            return "$first$second"
        }
    }
    return this
}

fun String.removePhones(): String {
    var text = this
    var removeResult = text.removePhone()
    // Each removal shortens the text, so the loop ends once no phone pattern is left.
    while (removeResult != text) {
        text = removeResult
        removeResult = text.removePhone()
    }
    return text
}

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

fun String.isInt(): Boolean {
    // Counts down from 10, so an eleventh digit fails the check.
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
    return true
}

fun String.toIntSafe(defaultValue: Int = 0): Int = if (this.isInt()) this.toInt() else defaultValue

fun String?.fixLikeInt(defValue: String) = if (this == null || this.isBlank() || !TextUtils.isDigitsOnly(this) || this.length > 10) defValue else this

/**
 * null and "" count as equal.
 */
infix fun String?.isSameOrEmptyOrNull(other: String?): Boolean = (this == other) || (this == null && other?.length == 0) || (this?.length == 0 && other == null)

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
    return true
}

fun String.toLongSafe(defaultValue: Long = 0): Long = if (this.isLong()) this.toLong() else defaultValue

fun String.insert(index: Int, string: String): String {
    // An index above length leaves the string unchanged.
    return if (index <= length) take(index) + string + takeLast(length - index) else this
}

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
                    // This returns from firstWord itself, not only from buildString.
                    return "${this.take(maxLength)}…"
                }
            }
        }
    }
}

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
fun String.uppercaseFirst(locale: Locale = Locale.ROOT): String {
    return if (this.isNotEmpty()) {
        "${if (this[0].isLowerCase()) this[0].titlecase(locale) else this[0].toString()}${this.substring(1)}"
    } else {
        this
    }
}

fun String.substringBefore(delimiter: String, missingDelimiterValue: String = this): String {
    val index = indexOf(delimiter)
    return if (index == -1) missingDelimiterValue else substring(0, index)
}

val String.firstWord: String
    inline get() {
        val index = indexOf(' ')
        return if (index != -1) substring(0, index) else this
    }

val String.emptyOrSet: String get() = if (this.isBlank()) "empty" else "set"
