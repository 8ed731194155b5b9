/*
 * Barcode symbologies a decoder reports, and one decoded code.
 */
package app.barcode.core

import android.graphics.PointF

enum class BarcodeFormat {
    AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE, PDF_417,
    QR_CODE, RSS_14, RSS_EXPANDED, UPC_A, UPC_E, UPC_EAN_EXTENSION
}

/** A decoded code: its text, raw bytes, corner points, format and decode time. */
class CodeResult(
    val text: String?,
    val rawBytes: ByteArray?,
    val points: Array<PointF>?,
    val format: BarcodeFormat,
    val timestamp: Long
) {
    var rotation = 0
}
