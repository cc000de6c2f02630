/*
 * Maps stored color names to ARGB color ints for the current light or dark theme. Names are
 * matched case-insensitively against the constants below, and several of them resolve to a
 * different shade per theme. The chosen hex string is parsed with Color.parseColor.
 */
package com.renvabex.tochki.util.ui

import android.content.Context
import android.graphics.Color

import com.renvabex.tochki.util.isUsingLightTheme

object Palette {

    /**
     * To get list of all colors
     */
    fun testGetColors(): List<String> {
        // Lists all 11 names, starting with GRAY, in an order that differs from the constant
        // declarations.
        return listOf(
            GRAY, RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, INDIGO, PURPLE, PINK, BACKGROUND
        )
    }

    /**
     * Color names
     */
    const val RED = "red"
    const val ORANGE = "orange"
    const val YELLOW = "yellow"
    const val GREEN = "green"
    const val CYAN = "cyan"
    const val BLUE = "blue"
    const val INDIGO = "indigo"
    const val PURPLE = "purple"
    const val PINK = "pink"
    const val GRAY = "gray"
    const val BACKGROUND = "background"


    /**
     * For example, "Blue" is lowercased to "blue" and gives the first BLUE shade under a light
     * theme and the second under a dark one; a null name falls through to the else branch.
     */
    fun getColor(context: Context, name: String?): Int {
        // White under a light theme, black otherwise, and used only for BACKGROUND.
        val whiteBlack = "#ffffff".takeIf { context.isUsingLightTheme() } ?: "#000000"
        val hexColor = when (name?.lowercase()) {
            RED -> "#dc2626"
            YELLOW -> if (context.isUsingLightTheme()) "#eab308" else "#facc15"
            GREEN -> "#16a34a"
            CYAN -> "#22d3ee"
            BLUE -> if (context.isUsingLightTheme()) "#2563eb" else "#3b82f6"
            INDIGO -> "#818cf8"
            ORANGE -> if (context.isUsingLightTheme()) "#fb923c" else "#f97316"
            PURPLE -> if (context.isUsingLightTheme()) "#9333ea" else "#a855f7"
            PINK -> "#f472b6"
            GRAY -> if (context.isUsingLightTheme()) "#a3a3a3" else "#737373"
            BACKGROUND -> whiteBlack
            // unknown names get the color contrasting with the background
            else -> if (context.isUsingLightTheme()) "#000000" else "#ffffff"
        }
        return Color.parseColor(hexColor)
    }

}
