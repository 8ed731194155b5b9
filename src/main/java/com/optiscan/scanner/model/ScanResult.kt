/*
 * The result types handed to the scan callbacks.
 */
package com.optiscan.scanner.model

import android.graphics.PointF

/** The formats a result can carry; the names match app.barcode.core.BarcodeFormat. */
enum class ScanBarcodeFormat {
    AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE, PDF_417,
    QR_CODE, RSS_14, RSS_EXPANDED, UPC_A, UPC_E, UPC_EAN_EXTENSION
}

/** One decoded code. */
class ScanResult(
    val text: String?,
    val rawBytes: ByteArray?,
    val rotation: Int,
    val points: Array<PointF>?,
    val format: ScanBarcodeFormat,
    val timestamp: Long
)

/** One code found in one-of-many mode; equal by value, as it keys the selection set. */
data class OneOFManyCodesScanResults(val text: String?, val format: String?)
