package app.enhancement.model

import android.graphics.Bitmap

/** Output of the super-resolution model: frames of enhanced bitmaps, labels and timings in milliseconds. */
class EnhancementResult(
    val frames: List<Frame>?,
    val labels: Array<String>,
    val inferenceTime: Long,
    val totalTime: Long
) {
    class Frame(val bitmaps: List<Bitmap>)
}
