/*
 * Carries the boxes to draw from the scan pipeline to its presenters: each new list of items, or a
 * new selection, goes to every registered presenter.
 */
package app.scanner.camera.detector.overlay.box

import android.graphics.Canvas
import android.view.View
import app.scanner.camera.vision.ar.detector.OverlayItem
import java.util.concurrent.CopyOnWriteArrayList

/** The overlay's size once it is laid out. */
data class Dimensions(val width: Int, val height: Int, val isTwoByOneRatio: Boolean)

/** How long live boxes stay up, and how often coupons refresh, in milliseconds. */
data class TimingConfig(val liveInterval: Long, val couponInterval: Long)

/** Something that draws the pipeline's boxes on an overlay view. */
abstract class ArRecognitionPresenter {
    /** The overlay view it draws on, set when it is added to one. */
    var view: View? = null

    abstract fun onItems(items: List<OverlayItem>, selected: OverlayItem?)
    abstract fun draw(canvas: Canvas)
}

class BoundingBoxPipeline {
    val listeners: MutableList<ArRecognitionPresenter> = CopyOnWriteArrayList()
    var dimensions: Dimensions? = null
    var timing: TimingConfig? = null
    var current: List<OverlayItem> = emptyList()
    var selected: OverlayItem? = null

    fun withDimensions(dimensions: Dimensions) = apply { this.dimensions = dimensions }
    fun withTiming(timing: TimingConfig) = apply { this.timing = timing }

    fun setItems(items: List<OverlayItem>) {
        current = items
        listeners.forEach { it.onItems(items, selected) }
    }

    fun setSelectedItem(item: OverlayItem?) {
        selected = item
        listeners.forEach { it.onItems(current, item) }
    }
}
