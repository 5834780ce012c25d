/*
 * Draws the outline of a 16:9 frame, a quarter of the view's height tall, centered horizontally at
 * the top of the view, with a short line under it. onLayout computes the frame and line geometry
 * from the view size, and onDraw strokes both in the active color. The view fills its parent and
 * is focusable from construction.
 */
package com.bradenor.bradenor_ir

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class TvGfxView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : View(context, attrs) {

    private var frameRect: RectF? = null

    private var frameHeight: Float = 0f
    private var frameWidth: Float = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f

    /**
     * Gap in pixels between the frame's bottom edge and the line.
     */
    private var lineOffset = 10f
    private var lineWidth: Int = 0

    private var strokeWidth = 2f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paint = Paint()
        paint.isAntiAlias = true
        paint.strokeWidth = strokeWidth
        paint.style = Paint.Style.STROKE

        paint.color = resources.getColor(R.color.active)
        canvas.drawRect(frameRect, paint)

        // lineWidth is an Int, so the halving truncates; with a 237 px line each side extends 118
        // px from the center.
        canvas.drawLine(
            centerX - lineWidth / 2, centerY + frameHeight / 2f + lineOffset,
            centerX + lineWidth / 2, centerY + frameHeight / 2f + lineOffset,
            paint
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // For an 800 px tall view the frame is 200 px tall and about 355.6 px wide, centered at y
        // 100, the line is 237 px wide and sits at y 210.
        frameHeight = (bottom - top) / 4f
        frameWidth = frameHeight * (16f / 9f)
        centerX = (right - left) / 2f
        centerY = frameHeight / 2f
        lineWidth = (2 * frameWidth / 3).toInt()

        frameRect = RectF(
            centerX - frameWidth / 2f, centerY - frameHeight / 2f,
            centerX + frameWidth / 2f, centerY + frameHeight / 2f
        )
    }

    init {
        val layoutParam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        super.setLayoutParams(layoutParam)
        super.setFocusable(true)
    }
}
