/*
 * Draws a camera scan overlay: the whole view is dimmed except a rounded window, which gets white
 * corner brackets and a red horizontal line through its middle. The window's size and position
 * come from the view size and from bottomOverlayHeight. setBottomOverlayHeight changes that height
 * and triggers a redraw. Paints and paths are created once and reset on each draw rather than
 * reallocated.
 */
package com.fentebex.oneround

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

internal class BarcodeScanOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(150, 0, 0, 0)
        style = Paint.Style.FILL
    }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 3f * density
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val scanLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(239, 68, 68)
        strokeWidth = 2f * density
        style = Paint.Style.STROKE
    }

    private val frame = RectF()
    private val dimPath = Path()
    private val cornerPath = Path()

    /**
     * Pixels at the bottom of the view that the scan window must stay clear of.
     */
    private var bottomOverlayHeight = 0

    /**
     * Negative heights are clamped to 0, and invalidate runs only when the stored value actually
     * changes.
     */
    fun setBottomOverlayHeight(heightPx: Int) {
        val normalized = heightPx.coerceAtLeast(0)
        if (bottomOverlayHeight != normalized) {
            bottomOverlayHeight = normalized
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return

        val horizontalMargin = 28f * density
        // At width 1080 and density 3, the margin is 84, so frameWidth is 912 (under the 1260 cap)
        // and frameHeight is 528.96 (under the 750 cap).
        val frameWidth = (width - horizontalMargin * 2).coerceAtMost(420f * density)
        val frameHeight = (frameWidth * 0.58f).coerceAtMost(250f * density)
        val topMargin = 104f * density
        // Space between the 104dp top margin and a 16dp gap above the bottom overlay; below 96dp
        // no window fits, so the whole view is dimmed and nothing else is drawn.
        val bottomFreeSpace = (height - bottomOverlayHeight - 16f * density) - topMargin
        if (bottomFreeSpace < 96f * density) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
            return
        }

        // Leaves 12dp of slack, and the next lines center the frame horizontally and vertically
        // within the free space.
        val adjustedFrameHeight = frameHeight.coerceAtMost(bottomFreeSpace - 12f * density)
        val left = (width - frameWidth) / 2f
        val top = topMargin + (bottomFreeSpace - adjustedFrameHeight) / 2f
        frame.set(left, top, left + frameWidth, top + adjustedFrameHeight)

        dimPath.reset()
        // With EVEN_ODD, the area inside both the full rectangle and the rounded frame is left
        // unfilled, which cuts the clear window out of the dim layer.
        dimPath.fillType = Path.FillType.EVEN_ODD
        dimPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        dimPath.addRoundRect(frame, 18f * density, 18f * density, Path.Direction.CW)
        canvas.drawPath(dimPath, dimPaint)

        val cornerLength = 28f * density
        val radius = 18f * density
        cornerPath.reset()
        // Each corner is a separate subpath: a 28dp straight edge, a quadratic curve with an 18dp
        // radius matching the window's rounding, then another edge.
        cornerPath.moveTo(frame.left, frame.top + cornerLength)
        cornerPath.lineTo(frame.left, frame.top + radius)
        cornerPath.quadTo(frame.left, frame.top, frame.left + radius, frame.top)
        cornerPath.lineTo(frame.left + cornerLength, frame.top)

        cornerPath.moveTo(frame.right - cornerLength, frame.top)
        cornerPath.lineTo(frame.right - radius, frame.top)
        cornerPath.quadTo(frame.right, frame.top, frame.right, frame.top + radius)
        cornerPath.lineTo(frame.right, frame.top + cornerLength)

        cornerPath.moveTo(frame.right, frame.bottom - cornerLength)
        cornerPath.lineTo(frame.right, frame.bottom - radius)
        cornerPath.quadTo(frame.right, frame.bottom, frame.right - radius, frame.bottom)
        cornerPath.lineTo(frame.right - cornerLength, frame.bottom)

        cornerPath.moveTo(frame.left + cornerLength, frame.bottom)
        cornerPath.lineTo(frame.left + radius, frame.bottom)
        cornerPath.quadTo(frame.left, frame.bottom, frame.left, frame.bottom - radius)
        cornerPath.lineTo(frame.left, frame.bottom - cornerLength)
        canvas.drawPath(cornerPath, framePaint)

        // The scan line sits at the frame's vertical center, inset 18dp from each side.
        val lineY = frame.centerY()
        canvas.drawLine(frame.left + 18f * density, lineY, frame.right - 18f * density, lineY, scanLinePaint)
    }
}
