/*
 * A code detector and the one detection type that flows through the scan pipeline: a box with its
 * label, score, colour and corners.
 */
package detector

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

interface Detector {
    class Detection(var id: String, var label: String, var score: Float, var box: RectF) {
        var color = 0
        var corner1: PointF? = null
        var corner2: PointF? = null
        var corner3: PointF? = null
        var corner4: PointF? = null
        var bounds by ::box

        /** Returns source mapped through matrix; source itself is left as it is. */
        fun mapRect(matrix: Matrix, source: RectF): RectF = RectF().also { matrix.mapRect(it, source) }

        override fun toString() = "Detection($id, $label, $score, $box)"
    }
}
