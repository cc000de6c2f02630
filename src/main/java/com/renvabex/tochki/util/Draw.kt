/*
 * Turns drawables and decoded images into bitmaps sized in display-density pixels, tints icons,
 * crops bitmaps to squares or circles, paints text and badges onto canvases, encodes bitmaps and
 * fills ImageViews through Glide. Every dp conversion relies on one lazily computed pixels-per-dp
 * factor taken from the system display metrics, which is the only state held. Icon helpers chain:
 * fetch the drawable, tint it, rasterise it with drawableToBitmap, then wrap it in a
 * BitmapDrawable. Circular crops always pass through getSquareBitmap first.
 */
package com.renvabex.tochki.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.renvabex.tochki.R
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

object Draw {
    private const val LOG_TAG = "Draw"

    const val SIZE_768 = 768
    const val SIZE_1280 = 1280
    private const val mainMenuIconSizeDP: Float = 32f

    /**
     * densityDpi divided by the 160 dpi baseline gives pixels per dp, for example 480 dpi gives
     * 3.0.
     */
    private val pixelsInDIP by lazy { Resources.getSystem().displayMetrics.densityDpi / 160f }

    /**
     * Rounds to whole pixels, so 32 dp at factor 3.0 gives 96 px.
     */
    val Float.dpToPx: Int get() = (pixelsInDIP * this).roundToInt()
    val Float.dpToPxFloat: Float get() = pixelsInDIP * this
    val Int.pxToDp: Float get() = this / pixelsInDIP

    fun iconDefColor(context: Context) =
        ContextCompat.getColor(context, R.color.icons_default_color)
    /**
     * API 28 and later decode through ImageDecoder, older versions through a stream. Any exception
     * is reported and yields null, and so does a null stream.
     */
    fun getBitmap(context: Context, uri: Uri): Bitmap? = try {
        if (Build.VERSION.SDK_INT >= 28) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source)
        } else
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            }
    } catch (e: Exception) {
        toastErr(LOG_TAG, "Failed! $e")
        null
    }

    fun iconFromRes(context: Context, drawResId: Int, color: Int? = null): Drawable? =
        ContextCompat.getDrawable(context, drawResId)?.copy()
            ?.also { drawable ->
                drawable.setTintExt(color ?: iconDefColor(context))
            }

    /**
     * The default Color.WHITE acts as a marker for "use iconDefColor", so plain white can never be
     * applied through this parameter.
     */
    fun mainMenuIconDrawable(context: Context, drawResId: Int, color: Int = Color.WHITE, badge: Badge? = null): BitmapDrawable? =
        ContextCompat.getDrawable(context, drawResId)
            ?.also { drawable -> drawable.setTintExt(if (color==Color.WHITE) iconDefColor(context) else color) }
            ?.let {
                drawableToBitmap(
                    it,
                    mainMenuIconSizeDP,
                    mainMenuIconSizeDP,
                    badge = badge
                )
            }
            ?.let { BitmapDrawable(context.resources, it) }

    fun mainMenuIconDrawableUntinted(context: Context, drawResId: Int): BitmapDrawable? =
        ContextCompat.getDrawable(context, drawResId)
            ?.let { drawableToBitmap(it, mainMenuIconSizeDP, mainMenuIconSizeDP) }
            ?.let { BitmapDrawable(context.resources, it) }

    /**
     * A BitmapDrawable that already holds a bitmap is returned as is, ignoring the requested size
     * and badge. Otherwise a drawable with no intrinsic size gets a 1x1 bitmap, and -1 in either
     * dimension means intrinsic size. Any other value is taken as dp.
     */
    private fun drawableToBitmap(drawable: Drawable, widthDP: Float = -1f, heightDP: Float = -1f, badge: Badge?=null): Bitmap? {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }
        var bitmap: Bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) // Single color bitmap will be created of 1x1 pixel
        } else if (widthDP==-1f || heightDP==-1f) {
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(widthDP.dpToPx, heightDP.dpToPx, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        // The badge centre is found by multiplying the canvas size by the badge factors, so
        // percentX 0.8 on a 96 px canvas puts it at x 76.8.
        if (badge!=null) {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = badge.color
            }.also { paint ->
                canvas.drawCircle(
                    canvas.width * badge.percentX, canvas.height * badge.percentY,
                    badge.radiusDP.dpToPxFloat,
                    paint
                )
            }
        }
        return bitmap
    }

    /**
     * Fills a square canvas with colorBkg and insets the drawable by the margin on every side, so
     * a 100 px canvas with a 10 px margin draws into 10..90.
     */
    fun drawableToBitmap(drawable: Drawable, canvasSizePx: Int, marginSizePx: Int, colorBkg: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(canvasSizePx, canvasSizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(colorBkg)
        drawable.setBounds(marginSizePx, marginSizePx, canvasSizePx - marginSizePx, canvasSizePx - marginSizePx)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Canvas size and margin are rounded to pixels separately before the pixel overload is called.
     */
    fun drawableToBitmap(drawable: Drawable, canvasSizeDp: Float, marginSizeDp: Float, colorBkg: Int): Bitmap {
        return drawableToBitmap(drawable, canvasSizeDp.dpToPx, marginSizeDp.dpToPx, colorBkg)
    }

    /**
     * Crops and scales the input to width by width first. The private overload's own
     * getSquareBitmap call then returns that square unchanged, since newWidth is 0.
     */
    fun getCircularBitmap(input: Bitmap, width: Int): Bitmap {
        return getCircularBitmap(getSquareBitmap(input, width))
    }

    private fun getCircularBitmap(input: Bitmap, config: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap {
        val bitmap = getSquareBitmap(input)

        val paint = Paint()
        paint.isAntiAlias = true
        // The bitmap is square by now, so this is simply half the side.
        val radius = bitmap.width.coerceAtLeast(bitmap.height) / 2f
        val paint2 = Paint(paint)
        // SRC_IN keeps source pixels only where the circle already set destination alpha, which
        // leaves the corners transparent.
        paint2.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val rect = Rect(0, 0, bitmap.width, bitmap.height)

        val output = Bitmap.createBitmap(/* width = */ bitmap.width,
            /* height = */ bitmap.height,
            /* config = */ config)

        with(Canvas(output)) {
            drawCircle(radius, radius, radius, paint)
            drawBitmap(bitmap, rect, rect, paint2)
        }

        return output
    }

    /**
     * Centre-crops along the longer side, so 300x200 starts at x 50 and gives 200x200. A newWidth
     * of 0 means no scaling, and scaling is unfiltered. An input that is already square and needs
     * no resize comes back as the same object.
     */
    fun getSquareBitmap(input: Bitmap, newWidth: Int = 0): Bitmap {
        var output = input
        val width = input.width
        val height = input.height
        if (width > height) {
            output = Bitmap.createBitmap(input, (width-height)/2, 0, height, height)
        } else if (width < height) {
            output = Bitmap.createBitmap(input, 0, (height-width)/2, width, width)
        }
        if (newWidth != 0 && newWidth != output.width) {
            output = Bitmap.createScaledBitmap(output, newWidth, newWidth, false)
        }
        return output
    }

    /**
     * The bitmap side is the pixel diameter truncated to an int, while the circle uses the
     * unrounded radius. Text height equals the radius and is centred by subtracting the centre of
     * its measured bounds.
     */
    fun generateCircleBitmap(context: Context, circleColor: Int, diameterDP: Float, text: String): Bitmap? {
        val diameterPx: Float = diameterDP * pixelsInDIP
        val radius = diameterPx / 2
        var bmp: Bitmap? = Bitmap.createBitmap(diameterPx.toInt(), diameterPx.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp!!)
        canvas.drawARGB(0, 0, 0, 0)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = circleColor
        canvas.drawCircle(radius, radius, radius, paint)
        // With empty text the circle is still drawn, but null is returned.
        if (text != "") {
            val paint2 = Paint()
            paint2.color = Color.WHITE
            paint2.isAntiAlias = true
            paint2.textSize = radius
            paint2.typeface = ResourcesCompat.getFont(context, R.font.roboto_reg)
            val bounds = Rect()
            paint2.getTextBounds(text, 0, text.length, bounds)
            val textX = radius - bounds.exactCenterX()
            val textY = radius - bounds.exactCenterY()
            canvas.drawText(text, textX, textY, paint2)
        } else {
            Log.e(LOG_TAG, "generateCircleBitmap() - empty text!")
            bmp = null
        }
        return bmp
    }

    /**
     * Shrinks proportionally only when wider than maxWidth, so 2000x1000 with maxWidth 1280 gives
     * k 0.64 and 1280x640. Narrower inputs are returned untouched.
     */
    fun getRectangularBitmap(input: Bitmap, maxWidth: Int): Bitmap {
        var output = input
        val width = input.width
        if (width > maxWidth) {
            val height = input.height
            val k = maxWidth.toFloat() / width
            output = Bitmap.createScaledBitmap(input, (width*k).toInt(), (height*k).toInt(), false)
        }
        return output
    }

    /**
     * PNG is lossless, so the quality argument of 0 is ignored by the encoder.
     */
    fun Bitmap.getPNGBytes(): ByteArray =
        ByteArrayOutputStream()
            .also { compress(Bitmap.CompressFormat.PNG, 0, it) }
            .toByteArray()

    fun Bitmap.getJPEGBytes(): ByteArray =
        ByteArrayOutputStream()
            .also { compress(Bitmap.CompressFormat.JPEG, 100, it) }
            .toByteArray()

    fun Bitmap.saveJPEG(fileFullName: String, quality: Int) {
        FileUtils.saveBitmapToJPEGFile(fileFullName, this, quality)
    }

    private fun setNoPhotoImage(iv: ImageView, drawableResourceId: Int = R.drawable.ic_no_photo) =
        iv.setImageDrawable(iconFromRes(iv.context, drawableResourceId))
    /**
     * Views up to 64 dp wide show the icon filling the view. Wider views get an equal inset on all
     * four sides, taken from the width, so a 200 dp view gets 68 dp per side and the icon area
     * stays 64 dp wide. measuredWidth is only meaningful after layout.
     */
    private fun setWaitPhotoImage(iv: ImageView, drawableResourceId: Int = R.drawable.ic_wait) {
        val drawable = iconFromRes(iv.context, drawableResourceId)
        if (iv.measuredWidth.pxToDp <= 64f) {
            iv.setImageDrawable(drawable)
        } else {
            val insetSizeDP = 64f
            val d = ((iv.measuredWidth.pxToDp - insetSizeDP) / 2f).dpToPx
            iv.setImageDrawable(InsetDrawable(drawable, d, d, d, d))
        }
    }

    fun setImageWithGlide(imageView: ImageView, imageFile: File, priority: Priority = Priority.LOW,
                          waitLoading: Boolean = false, centerCrop: Boolean = false) {
        // Only an existing regular file is handed to Glide. Anything else shows a placeholder
        // drawable.
        if (imageFile.exists() && imageFile.isFile) {
            with(imageView) {
                Glide.with(context)
                    .load(imageFile)
                    .error(android.R.drawable.stat_notify_error)
                    .signature(ObjectKey(imageFile.lastModified()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(priority)
                    .let { if (centerCrop) it.centerCrop() else it }
                    .into(this)
            }
        } else {
            if (waitLoading) {
                // Posting defers the call until after the pending layout pass, so
                // setWaitPhotoImage reads a measured width.
                imageView.post {
                    setWaitPhotoImage(imageView)
                }
            } else
                setNoPhotoImage(imageView)
        }
    }

    /**
     * The bitmap takes the icon's intrinsic size.
     */
    fun iconWithText(context: Context, drawResId: Int, text: String, textSizeDP: Float, yFactor: Float = 0f): Drawable? {
        return context.drawableFromRes(drawResId)?.let { icon ->
            val w = icon.intrinsicWidth
            val h = icon.intrinsicHeight
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            icon.setBounds(0, 0, canvas.width, canvas.height)
            icon.draw(canvas)
            Paint(Paint.ANTI_ALIAS_FLAG).also {
                it.textAlign = Paint.Align.CENTER
                it.textSize = textSizeDP.dpToPxFloat
                it.color = Color.WHITE
                val textOffsetY = (it.descent() - it.ascent()) * yFactor
                // Subtracting the average of descent and ascent from h/2 centres the glyphs
                // vertically on the icon. yFactor then shifts the text by that fraction of the
                // line height, so 0.5 moves it down half a line.
                canvas.drawText(text, w / 2f, h/2f - (it.descent() + it.ascent()) / 2f + textOffsetY, it)
            }
            BitmapDrawable(context.resources, bitmap)
        }
    }

    /**
     * percentX and percentY are multiplied by the canvas size to place the centre, so 0.5 means
     * the middle. radiusDP is converted to pixels when drawn.
     */
    data class Badge(
        val percentX: Float,
        val percentY: Float,
        val radiusDP: Float,
        val color: Int
    )
}
