/*
 * Extends an ImageView so the user can pan, pinch-zoom and double-tap-zoom its drawable by editing
 * an image matrix, and it passes swipes back to an optional ViewPager2 when the image cannot move
 * sideways. Measuring fits the drawable, centered, inside the view and records that fitted size in
 * origWidth and origHeight. saveScale is a multiplier over that fit, kept within
 * minScale..maxScale. Each touch event goes first to a ScaleGestureDetector, whose listener sets
 * mode to ZOOM so that moves stop dragging, and then to the tap, drag and click handling. Every
 * matrix change ends in fixTrans, which clamps the translation.
 */
package com.renvabex.tochki.util.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager2.widget.ViewPager2

import com.renvabex.tochki.util.Draw

import kotlin.math.abs
import kotlin.math.min

class TouchImageView2 : AppCompatImageView {

    /**
     * Gesture modes stored in mode. CLICK is also used as the pixel threshold for recognising a
     * tap in ACTION_UP.
     */
    companion object {
        const val NONE = 0
        const val DRAG = 1
        const val ZOOM = 2
        const val CLICK = 3
    }

    constructor(context: Context) : super(context) {
        sharedConstructing(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        sharedConstructing(context)
    }

    private var mScaleDetector: ScaleGestureDetector? = null
    private var imgContext: Context? = null

    private var oldMeasuredHeight: Int = 0
    private var oldMeasuredWidth: Int = 0
    /**
     * 1 means the image is exactly fitted by doMeasure, and 4 means four times that fit.
     */
    private var saveScale = 1f
    private var minScale = 1f
    private var maxScale = 4f
    /**
     * On-screen size of the image at saveScale 1. Only doMeasure sets these values, and the
     * clamping math multiplies them by saveScale.
     */
    private var origWidth = 0f
    private var origHeight = 0f
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var last = PointF()
    private var start = PointF()
    private var mode = 0
    private var imgMatrix : Matrix? = null
    /**
     * Scratch buffer for fixTrans. It is sized to the 9 matrix values in sharedConstructing.
     */
    private var matrixValues: FloatArray = floatArrayOf()

    /**
     * Set when a second pointer goes down. While it is set, the ViewPager2 stays blocked during
     * drags.
     */
    private var multiFingerEventInProgress: Boolean = false
    private var mWasScaled: Boolean = false

    private var mHandlerDoubleTap: (()->Unit)? = null

    /**
     * Time and position of the previous ACTION_DOWN, used to detect a double tap.
     */
    private var tapTime: Long = 0
    private var lastTap = PointF()

    fun setOnDoubleTap(handler: (()->Unit)?){
        mHandlerDoubleTap = handler
    }

    /**
     * Jumps to maxScale unless the scale is already exactly maxScale, in which case it returns to
     * minScale. The matrix is scaled about the view center by the ratio, for example 4 / 1.5 ≈
     * 2.667 when zooming in from 1.5.
     */
    fun onDoubleTap(){
        mHandlerDoubleTap?.invoke()
        val prevScale = saveScale
        if (saveScale == maxScale) {
            saveScale = minScale
        } else {
            saveScale = maxScale
        }
        val mScaleFactor = saveScale / prevScale
        imgMatrix!!.postScale(mScaleFactor, mScaleFactor, (viewWidth / 2).toFloat(), (viewHeight / 2).toFloat())
        fixTrans()
    }

    private var mViewPager: ViewPager2? = null
    fun setViewPager(viewPager: ViewPager2?) {
        mViewPager = viewPager
    }



    /**
     * MATRIX scale type is required so that the ImageView honors imgMatrix. The listener always
     * returns true, so it consumes every touch.
     */
    private fun sharedConstructing(context: Context) {
        super.setClickable(true)
        this.imgContext = context
        mScaleDetector = ScaleGestureDetector(context, ScaleListener())
        imgMatrix = Matrix()
        matrixValues = FloatArray(9)
        imageMatrix = imgMatrix
        scaleType = ImageView.ScaleType.MATRIX
        setOnTouchListener { _, event ->
            mScaleDetector?.onTouchEvent(event)
            val curr = PointF(event.x, event.y)

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // begin single touch drag, or zoom on a double tap
                    val now = SystemClock.uptimeMillis()
                    // A down within 300 ms of the previous one and within 30 dp of it on both axes
                    // counts as a double tap. tapTime is updated even then, so a third quick tap
                    // toggles the zoom again.
                    if (now - tapTime < 300
                        && abs(lastTap.x - curr.x) <= with(Draw) { 30f.dpToPxFloat }
                        && abs(lastTap.y - curr.y) <= with(Draw) { 30f.dpToPxFloat }
                    ) {
                        onDoubleTap()
                    } else {
                        last.set(curr)
                        start.set(last)
                        mode = DRAG
                    }
                    tapTime = now
                    lastTap = curr
                }
                MotionEvent.ACTION_POINTER_DOWN -> multiFingerEventInProgress = true
                MotionEvent.ACTION_POINTER_UP -> {
                    // Lifting a pointer with id 0, 1 or 2 clears the flag. Setting mode to NONE
                    // stops the remaining finger from dragging until a new ACTION_DOWN.
                    multiFingerEventInProgress = event.getPointerId(event.actionIndex) > 2
                    mode = NONE
                }
                // Compares the x translation before and after the drag. If the image did not move
                // sideways (it fits the view or is at an edge) and only one finger is down, the
                // pager may swipe; otherwise the pager is blocked.
                MotionEvent.ACTION_MOVE -> if (mode == DRAG) {
                    val values = FloatArray(9)
                    imgMatrix!!.getValues(values)
                    val prevPos = values[Matrix.MTRANS_X]

                    val deltaX = curr.x - last.x
                    val deltaY = curr.y - last.y

                    // The offset is zero on an axis where the scaled content fits the view, so the
                    // image cannot be dragged there.
                    val fixTransX = getFixDragTrans(deltaX, viewWidth.toFloat(), origWidth * saveScale)
                    val fixTransY = getFixDragTrans(deltaY, viewHeight.toFloat(), origHeight * saveScale)

                    imgMatrix!!.postTranslate(fixTransX, fixTransY)
                    fixTrans()
                    last[curr.x] = curr.y

                    imgMatrix!!.getValues(values)
                    val currPos = values[Matrix.MTRANS_X]
                    if ((currPos - prevPos == 0f) && !multiFingerEventInProgress) mViewPager?.isUserInputEnabled = true
                    else mViewPager?.isUserInputEnabled = false
                }
                MotionEvent.ACTION_UP -> {
                    mode = NONE
                    // Treated as a click only if the finger moved less than 3 px on both axes from
                    // where the drag started.
                    val xDiff = abs(curr.x - start.x).toInt()
                    val yDiff = abs(curr.y - start.y).toInt()
                    if (xDiff < CLICK && yDiff < CLICK) performClick()
                }
            }
            // Re-assigning the matrix makes the ImageView apply the changes made to imgMatrix in
            // place.
            imageMatrix = imgMatrix
            invalidate()
            true // indicate event was handled
        }
    }

    fun setMaxZoom(x: Float) {
        maxScale = x
    }

    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            mode = ZOOM
            return true
        }

        /**
         * Clamps the accumulated scale and adjusts the factor to match. For example, saveScale 3.5
         * with factor 1.5 would give 5.25, so the scale becomes 4 and the factor 4 / 3.5 ≈ 1.143.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            var mScaleFactor = detector.scaleFactor
            val origScale = saveScale
            saveScale *= mScaleFactor
            if (saveScale > maxScale) {
                saveScale = maxScale
                mScaleFactor = maxScale / origScale
            } else if (saveScale < minScale) {
                saveScale = minScale
                mScaleFactor = minScale / origScale
            }

            // While the content is no larger than the view in either dimension, it scales about
            // the view center. Once it exceeds the view in both, it scales about the fingers'
            // focus point.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight) imgMatrix!!.postScale(
                mScaleFactor,
                mScaleFactor,
                (viewWidth / 2).toFloat(),
                (viewHeight / 2).toFloat()
            )
            else imgMatrix!!.postScale(
                mScaleFactor,
                mScaleFactor,
                detector.focusX,
                detector.focusY
            )
            fixTrans()
            mWasScaled = true
            return true
        }
    }

    /**
     * Moves the image by the correction from getFixTrans on each axis, using the current scaled
     * content size.
     */
    fun fixTrans() {
        imgMatrix!!.getValues(matrixValues)
        val transX = matrixValues[Matrix.MTRANS_X]
        val transY = matrixValues[Matrix.MTRANS_Y]

        val fixTransX = getFixTrans(transX, viewWidth.toFloat(), origWidth * saveScale)
        val fixTransY = getFixTrans(transY, viewHeight.toFloat(), origHeight * saveScale)

        if (fixTransX != 0f || fixTransY != 0f) imgMatrix!!.postTranslate(fixTransX, fixTransY)
    }

    /**
     * For example, with a view of 1000 and content of 1500 the allowed range is -500..0, so trans
     * -600 gives +100. With content of 800 the range is 0..200, so trans 250 gives -50.
     */
    fun getFixTrans(trans: Float, viewSize: Float, contentSize: Float): Float {
        var minTrans: Float
        var maxTrans: Float

        if (contentSize <= viewSize) {
            minTrans = 0f
            maxTrans = viewSize - contentSize
        } else {
            minTrans = viewSize - contentSize
            maxTrans = 0f
        }

        if (trans < minTrans) return -trans + minTrans
        return if (trans > maxTrans) -trans + maxTrans else 0f
    }

    /**
     * Allows the drag delta only when the content is larger than the view on that axis.
     */
    fun getFixDragTrans(delta: Float, viewSize: Float, contentSize: Float): Float {
        return if (contentSize <= viewSize) 0f else delta
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        doMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // A new image needs a new fit even when the view size is unchanged.
        oldMeasuredWidth = 0
    }

    /**
     * Resets the zoom to 1 and zeroes oldMeasuredHeight so doMeasure refits even at an unchanged
     * size. The arguments go through MeasureSpec.getSize, just as onMeasure's do.
     */
    fun unscale(width: Int, height: Int){
        saveScale = 1f
        oldMeasuredHeight = 0
        doMeasure(width, height)
    }

    /**
     * For example, a 1080x1920 view showing a 2000x1000 image gets scale min(0.54, 1.92) = 0.54,
     * giving a 1080x540 image, 690 px of margin above and below, and origWidth 1080, origHeight
     * 540.
     */
    private fun doMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int){
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        viewWidth = widthSize
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        viewHeight = heightSize

        // Skips the work when the size is unchanged or either side is zero.
        if (oldMeasuredWidth == viewWidth && oldMeasuredHeight == viewHeight || viewWidth == 0 || viewHeight == 0) return
        oldMeasuredHeight = viewHeight
        oldMeasuredWidth = viewWidth

        // Refits only when the image is not zoomed. Otherwise it keeps the current matrix and only
        // re-clamps the translation.
        if (saveScale == 1f) {
            val drawable = drawable
            // The old size is already recorded at this point, so after an early return a later
            // measure at the same size will not refit unless setImageDrawable or unscale clears
            // it.
            if (drawable == null || drawable.intrinsicWidth == 0 || drawable.intrinsicHeight == 0) return
            val bmWidth = drawable.intrinsicWidth
            val bmHeight = drawable.intrinsicHeight
            Log.d("bmSize", "bmWidth: $bmWidth bmHeight : $bmHeight")
            val scaleX = viewWidth.toFloat() / bmWidth.toFloat()
            val scaleY = viewHeight.toFloat() / bmHeight
            val mScale = min(scaleX, scaleY)
            imgMatrix!!.setScale(mScale, mScale)
            // Center the image
            var redundantYSpace = viewHeight - (mScale * bmHeight)
            var redundantXSpace = viewWidth - (mScale * bmWidth)
            redundantYSpace /= 2.toFloat()
            redundantXSpace /= 2.toFloat()
            imgMatrix!!.postTranslate(redundantXSpace, redundantYSpace)
            origWidth = viewWidth - 2 * redundantXSpace
            origHeight = viewHeight - 2 * redundantYSpace
            imageMatrix = imgMatrix
        }
        fixTrans()
    }

}
