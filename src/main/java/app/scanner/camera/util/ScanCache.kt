/*
 * Scratch state of the OpenCV QR decode: the points the WeChat decoder returns, the corners the
 * QR detector finds, and that detector.
 */
package app.scanner.camera.util

import org.opencv.core.Mat
import org.opencv.objdetect.QRCodeDetector

object ScanCache {
    var qrPoints: MutableList<Mat> = ArrayList()
    lateinit var corners: Mat
    val detector: QRCodeDetector by lazy { QRCodeDetector() }
}
