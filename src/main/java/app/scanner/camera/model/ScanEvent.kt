/*
 * What one decode attempt reports to analytics, and what a decoder returns.
 */
package app.scanner.camera.model

import android.graphics.PointF
import app.barcode.core.CodeResult

/** One decode attempt: code type, low light, long distance, crop size and decoder tag. */
class ScanEvent(
    val type: String,
    val lowLight: Boolean,
    val longDistance: Boolean,
    val size: String,
    val decoder: String
)

/** A decoder's answer: the code (null when nothing was read) and its corners in the crop. */
class DecodeResult(
    val result: CodeResult?,
    val rawBytes: ByteArray?,
    val isLongDistance: Boolean,
    val points: List<PointF>,
    val type: String
)
