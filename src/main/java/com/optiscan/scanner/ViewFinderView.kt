/*
 * The viewfinder over the camera preview: dims the frame outside a centred square scan window and
 * outlines that window.
 */
package com.optiscan.scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class ViewFinderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Black at alpha 96 of 255, so the preview stays visible under the shade.
     */
    private val shadePaint = Paint().apply { color = Color.argb(96, 0, 0, 0) }
    private val framePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    /**
     * Empty until the first onSizeChanged, which is the only place it is set.
     */
    val window = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The window is a square with 70% of the view's shorter side, centred. Example: a 1080 x
        // 1920 view gives a side of 756 and the window (162, 582, 918, 1338).
        val side = minOf(w, h) * 0.7f
        window.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        val shade = Path().apply {
            // With EVEN_ODD, the area inside both rectangles counts twice and stays unfilled, so
            // only the frame outside the window is shaded.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(window, Path.Direction.CW)
        }
        canvas.drawPath(shade, shadePaint)
        canvas.drawRect(window, framePaint)
    }
}
