/*
 * A code detector and the one detection type that flows through the scan pipeline. A detection is
 * known by several names along the way: label is its codeType, and box its
 * location, rect or bounds.
 */
package detector

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

interface Detector {
    class Detection2(var id: String, var label: String, var score: Float, var box: RectF) {
        var color = 0
        var corner1: PointF? = null
        var corner2: PointF? = null
        var corner3: PointF? = null
        var corner4: PointF? = null
        var codeType by ::label
        var location by ::box
        var rect by ::box
        var bounds by ::box

        /** Returns rect mapped through matrix; rect itself is left as it is. */
        fun mapRect(matrix: Matrix, rect: RectF): RectF = RectF().also { matrix.mapRect(it, rect) }
        fun mapLocation(matrix: Matrix, rect: RectF) = mapRect(matrix, rect)
        fun transformed(matrix: Matrix, rect: RectF) = mapRect(matrix, rect)

        override fun toString() = "Detection2($id, $label, $score, $box)"
    }
}
