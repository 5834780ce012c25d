/*
 * Draws an animated scene of a remote image scaled to the view's height, a hand and thumb bitmap
 * that slide sideways, a circular arc and a checkmark that is stroked in progressively. onLayout
 * derives all geometry from the view's size and the scaled remote, and onDraw paints the layers in
 * a fixed order on one shared Paint. Animators started by the public methods change state through
 * the @Keep setters, which ObjectAnimator finds by property name and which each call invalidate.
 * animateCheckMark recycles the hand and thumb bitmaps, and recycleBitmaps also releases the
 * remote image, after which those layers are skipped when drawing.
 */
package com.bradenor.bradenor_ir

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.annotation.Keep
import kotlin.math.roundToInt

open class SearchGfxView @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    View(context, attrs) {

    private val inactiveColor: Int
    /**
     * Shared by every draw step, so each stroked step sets the style, width and path effect it
     * needs before drawing.
     */
    private var paint: Paint

    /**
     * Null until the first onLayout, and the draw steps return early while their bounds are null.
     */
    private var remoteBounds: Rect? = null
    private var remoteImage: Bitmap? =
        BitmapFactory.decodeResource(
            resources, R.drawable.r147_2777_500
        )

    private var arcBounds: RectF? = null
    private var arcAnimator: ObjectAnimator? = null

    private var handBitmap: Bitmap? = null
    private var handBounds: RectF? = null
    /**
     * Subtracted as a canvas translation, so the animated value -2 * width shifts the hand and
     * thumb two view widths to the right.
     */
    private var handOffset: Float = 0f
    /**
     * Added to the hand bounds in onLayout and used as the start value of fadeOutHand.
     */
    private var handStartPos: Float = 0f

    private var thumbBitmap: Bitmap? = null

    private var checkPath: Path? = null
    private var checkmarkAnimator: ObjectAnimator? = null

    /**
     * Fraction from 0 to 1 of the checkmark path that is visible.
     */
    private var checkmarkStrokeEnd: Float = 0f
    private var sweepAngle = 0

    /**
     * Converts density-independent pixels using the display density, so dpToPx(3) is 6 px on a
     * screen with density 2.
     */
    private fun dpToPx(dpValue: Number): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue.toFloat(),
            resources.displayMetrics
        )
    }

    /**
     * Reveals the path with a dash of one full length on and one full length off, offset by the
     * unrevealed part; for a 100 px path at 0.25 the phase is 75, so only the first 25 px are
     * drawn.
     */
    private fun drawCheckmarkPath(canvas: Canvas?) {
        paint.isAntiAlias = true
        paint.color = inactiveColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpToPx(2)

        val path = checkPath ?: return
        // Nothing is drawn before the checkmark animation has advanced.
        if (checkmarkStrokeEnd == 0f) return

        val pathMeasure = PathMeasure(path, false)
        val length = pathMeasure.length

        paint.pathEffect = DashPathEffect(
            floatArrayOf(length, length),
            length - checkmarkStrokeEnd * length
        )
        canvas?.drawPath(path, paint)
    }

    /**
     * Starts at 270 degrees, the top of the circle, and sweeps clockwise; the dash effect left on
     * the paint by the checkmark must be cleared first or it would cut the arc.
     */
    private fun drawArc(canvas: Canvas) {
        paint.isAntiAlias = true
        paint.color = inactiveColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpToPx(3)
        paint.pathEffect = null
        canvas.drawArc(arcBounds ?: return, 270f, sweepAngle.toFloat(), false, paint)
    }

    private fun drawHand(canvas: Canvas) {
        val bitmap = handBitmap ?: return
        val bounds = handBounds ?: return

        // save and restore keep the translation from moving the later layers.
        canvas.save()
        canvas.translate(-handOffset, 0f)
        canvas.drawBitmap(bitmap, null, bounds, paint)
        canvas.restore()
    }

    private fun drawRemote(canvas: Canvas) {
        val image = remoteImage ?: return
        val bounds = remoteBounds ?: return
        canvas.drawBitmap(image, null, bounds, paint)
    }

    /**
     * Uses the hand's bounds and offset so the thumb moves with the hand, and is drawn last so it
     * lies in front of the remote.
     */
    private fun drawThumb(canvas: Canvas) {
        val bitmap = thumbBitmap ?: return
        val bounds = handBounds ?: return

        canvas.save()
        canvas.translate(-handOffset, 0f)
        canvas.drawBitmap(bitmap, null, bounds, paint)
        canvas.restore()
    }

    private fun toBitmap(drawable: Drawable): Bitmap {
        // A BitmapDrawable's bitmap is shared through the resource cache, so a copy is returned
        // that this view may recycle.
        if (drawable is BitmapDrawable) {
            return drawable.bitmap.copy(Bitmap.Config.ARGB_8888, false)
        }

        val bitmap: Bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Sets the angle to fromDeg at once but does not restart an animator that is already running;
     * otherwise it repeats the sweep without end through setSweepAngle.
     */
    fun animateArc(fromDeg: Int, toDeg: Int, periodMillis: Long) {
        sweepAngle = fromDeg
        if (arcAnimator?.isRunning == true) return

        arcAnimator = ObjectAnimator.ofInt(this, "sweepAngle", fromDeg, toDeg)
        arcAnimator?.duration = periodMillis
        arcAnimator?.repeatCount = ValueAnimator.INFINITE
        arcAnimator?.start()
    }

    /**
     * Recycles the hand and thumb first, so those layers disappear, then animates the stroke
     * fraction from 0 to 1; the callback runs on an AsyncTask pool thread, not the UI thread.
     */
    fun animateCheckMark(callback: () -> Unit) {
        handBitmap?.let { it.recycle() }
        handBitmap = null

        thumbBitmap?.let { it.recycle() }
        thumbBitmap = null

        val animDur = resources.getInteger(R.integer.durationAnimCheckmark).toLong()

        val animList: Animator.AnimatorListener = object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                AsyncTask.execute {
                    callback()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationRepeat(animation: Animator?) {}
        }

        checkmarkAnimator = ObjectAnimator.ofFloat(this, "checkmarkStrokeEnd", 0f, 1f)
        checkmarkAnimator?.duration = animDur
        checkmarkAnimator?.addListener(animList)
        checkmarkAnimator?.start()
    }

    /**
     * The arc keeps the angle it had when cancelled.
     */
    fun cancelArc() {
        arcAnimator?.cancel()
    }

    /**
     * Slides the hand and thumb in from two view widths to the right to their laid-out place.
     */
    fun fadeInHand(animDur: Long) {
        val animator = ObjectAnimator.ofFloat(this, "handPos", -width.toFloat() * 2, 0f)
        animator.duration = animDur
        animator.addUpdateListener {
            invalidate()
        }
        animator.start()
    }

    /**
     * When the slide starts, the arc animation is stopped and the arc cleared; the hand then
     * slides from its start position to two widths right and the callback runs at the end.
     */
    fun fadeOutHand(animDur: Long, callback: () -> Unit) {
        val animList: Animator.AnimatorListener = object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                arcAnimator?.cancel()

                setSweepAngle(0)
                invalidate()
            }

            override fun onAnimationEnd(animation: Animator?) {
                callback()
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationRepeat(animation: Animator?) {}
        }

        val animator = ObjectAnimator.ofFloat(this, "handPos", handStartPos, -width.toFloat() * 2)
        animator.duration = animDur
        animator.addListener(animList)
        animator.start()
    }

    init {
        // Both bitmaps are made at construction, so they exist before the first layout.
        handBitmap = toBitmap(resources.getDrawable(R.drawable.hand))
        thumbBitmap = toBitmap(resources.getDrawable(R.drawable.thumb))

        inactiveColor = resources.getColor(R.color.button_inactive)
        paint = Paint()
        paint.color = inactiveColor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Hand goes behind the remote and the thumb in front, which lets the remote appear held
        // between them.
        drawHand(canvas)
        drawRemote(canvas)
        drawArc(canvas)
        drawCheckmarkPath(canvas)
        drawThumb(canvas)
    }

    /**
     * Scales the remote to the full view height; a 500 px tall, 300 px wide bitmap in a 1000 px
     * tall view gets scale 2 and width 600, so the arc radius is 52.8 px and its center 87 px
     * above the view center.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val rightf = right.toFloat()
        val bottomf = bottom.toFloat()

        val centerX = (rightf - left.toFloat()) / 2f
        val centerY = (bottomf - top.toFloat()) / 2f

        val remoteBitmap = remoteImage!!
        val remoteScale = (bottomf - top.toFloat()) / remoteBitmap.height
        val remoteHeight = remoteBitmap.height * remoteScale
        val remoteWidth = remoteBitmap.width * remoteScale

        // Arc and checkmark are placed relative to the scaled remote image
        val arcCenterY = centerY - 0.087f * remoteHeight
        val arcRadius = 0.088f * remoteWidth
        arcBounds = RectF(
            centerX - arcRadius,
            arcCenterY - arcRadius,
            centerX + arcRadius,
            arcCenterY + arcRadius
        )

        val halfWidth = remoteWidth / 2f
        remoteBounds = Rect(
            (centerX - halfWidth).roundToInt(),
            0,
            (centerX + halfWidth).roundToInt(),
            bottom - top
        )

        // The hand is scaled to half the remote height and moved right by 27% of its width and
        // down by 5% of its height from centered.
        handBitmap?.let {
            val scale = remoteHeight / it.height * 0.5f
            val thisWidth = it.width * scale
            val thisHeight = it.height * scale
            val handLeft = centerX - thisWidth / 2f + thisWidth * 0.27f
            val handTop = centerY - thisHeight / 2f + thisHeight * 0.05f

            handBounds = RectF(
                handLeft + handStartPos,
                handTop,
                handLeft + thisWidth + handStartPos,
                handTop + thisHeight
            )
        }

        // All three check points scale with the arc radius, so the mark stays inside the arc at
        // any view size.
        val path = Path()
        checkPath = path
        path.reset()
        path.moveTo(centerX - arcRadius / 2.12f, arcCenterY)
        path.lineTo(centerX - arcRadius / 5.3f, arcCenterY + arcRadius / 3.53f)
        path.lineTo(centerX + arcRadius / 1.92f, arcCenterY - arcRadius / 2.65f)
    }

    /**
     * After this every bitmap layer and the checkmark draw nothing.
     */
    fun recycleBitmaps() {
        checkPath?.reset()

        handBitmap?.let { it.recycle() }
        handBitmap = null
        thumbBitmap?.let { it.recycle() }
        thumbBitmap = null
        remoteImage?.let { it.recycle() }
        remoteImage = null
    }

    @Keep
    fun setHandPos(f: Float) {
        handOffset = f
        invalidate()
    }

    @Keep
    fun setSweepAngle(value: Int) {
        sweepAngle = value
        invalidate()
    }

    @Keep
    fun setCheckmarkStrokeEnd(value: Float) {
        checkmarkStrokeEnd = value
        invalidate()
    }
}
