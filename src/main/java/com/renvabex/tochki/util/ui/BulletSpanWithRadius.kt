package com.renvabex.tochki.util.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

/**
 * A bullet of [radius] px in [markerColor], followed by [gapWidth] px, at the start of the
 * paragraph. The ring is [outlineCoefficient] of the radius thick, so 1 gives a filled dot and
 * less an outlined one.
 */
class BulletSpanWithRadius(
    private val gapWidth: Float,
    private val radius: Float,
    private val markerColor: Int,
    private val outlineCoefficient: Float = 1f
) : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int = (2 * radius + gapWidth).toInt()

    override fun drawLeadingMargin(
        canvas: Canvas, paint: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?
    ) {
        // Only the first line of the span's paragraph gets the bullet.
        if ((text as? Spanned)?.getSpanStart(this) != start) return

        val oldStyle = paint.style
        val oldColor = paint.color
        val oldStrokeWidth = paint.strokeWidth

        val strokeWidth = radius * outlineCoefficient.coerceIn(0f, 1f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = markerColor
        paint.isAntiAlias = true

        val centerX = x + dir * radius
        val centerY = (top + bottom) / 2f
        canvas.drawCircle(centerX, centerY, radius - strokeWidth / 2f, paint)

        paint.style = oldStyle
        paint.color = oldColor
        paint.strokeWidth = oldStrokeWidth
    }
}
