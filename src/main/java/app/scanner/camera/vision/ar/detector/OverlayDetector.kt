/*
 * The boxes drawn over the preview: one item per decoded code, and the presenter that outlines
 * each in its colour, with its text below it when asked to.
 */
package app.scanner.camera.vision.ar.detector

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.Size
import app.scanner.camera.detector.overlay.box.ArRecognitionPresenter
import com.optiscan.scanner.model.OneOFManyCodesScanResults

/** A code's box in preview coordinates, its colour and, in one-of-many mode, its selection key. */
class OverlayItem(
    val text: String?,
    val bounds: RectF,
    val previewSize: Size,
    val index: Int,
    val color: Int,
    val scanResult: OneOFManyCodesScanResults?
)

class OverlayDetector(context: Context, private val showText: Boolean) : ArRecognitionPresenter() {
    private val density = context.resources.displayMetrics.density
    private val boxPaint = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 3 * density }
    private val textPaint = Paint().apply { textSize = 14 * density }
    @Volatile
    var items: List<OverlayItem> = emptyList()
    @Volatile
    var selected: OverlayItem? = null

    override fun onItems(items: List<OverlayItem>, selected: OverlayItem?) {
        this.items = items
        this.selected = selected
        view?.postInvalidate()
    }

    override fun draw(canvas: Canvas) {
        for (item in items) {
            boxPaint.color = item.color
            boxPaint.strokeWidth = (if (item === selected) 6 else 3) * density
            canvas.drawRect(item.bounds, boxPaint)
            if (showText) {
                textPaint.color = item.color
                canvas.drawText(item.text ?: "", item.bounds.left, item.bounds.bottom + textPaint.textSize, textPaint)
            }
        }
    }
}
