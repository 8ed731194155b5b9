/*
 * Scans camera frames for barcodes, decoding QR codes with the OpenCV WeChat detector first and
 * falling back to ML Kit when that fails or the code is not a QR. A successful decode is sent down
 * one of three paths depending on batch and multi-code flags, drawn as an overlay on the main
 * thread, and logged to analytics. A failed decode also reports analytics and can step the camera
 * zoom on a background coroutine. Decoder corner points come back in upscaled crop coordinates,
 * and mapPoints converts them to frame coordinates before the overlay rectangle is built.
 */
package app.scanner.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.FragmentActivity
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.microsoft.appcenter.analytics.Analytics
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.model.OneOFManyCodesScanResults
import com.optiscan.scanner.model.ScanBarcodeFormat
import com.optiscan.scanner.model.ScanResult
import app.barcode.core.BarcodeFormat
import app.barcode.core.CodeResult
import app.scanner.camera.detector.CodeDetector.Detection2
import app.scanner.camera.detector.ar.overlay.OverlayItem
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.camera.helper.FeedbackManager
import app.scanner.camera.model.DecodeResult
import app.scanner.camera.model.ScanEvent
import app.scanner.camera.util.ImageUtils
import app.scanner.camera.util.ScanCache
import app.scanner.config.LogConfig
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.wechat_qrcode.WeChatQRCode

class CameraScanner : BarcodeReader(), CameraScanHelper.ScanCallback {

    enum class ScanStatus {
        INITIAL,
        SUCCESS,
        LONG_DISTANCE,
        TILT,
        DAMAGED,
        FAILED
    }

    public var activity: FragmentActivity? = null

    /**
     * Default preview size, passed into every overlay item so it can be placed against the
     * preview.
     */
    var previewSize: Size = Size(1080, 1920)

    var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    var camera: Camera? = null

    /**
     * Applied by mapRect to the mapped detection rectangle, turning frame coordinates into overlay
     * coordinates.
     */
    var matrix: Matrix = Matrix()
    var overlayView: View? = null

    private var scanResultCallback: BarcodeReader.OnScanResultCallback? = null
    var scanListener: FeedbackManager? = null

    private var cameraScanHelper: CameraScanHelper? = null

    /**
     * Every successfully mapped detection is appended here.
     */
    private val detections: MutableList<Detection2> = LinkedList<Detection2>()

    private var autoZoom: Boolean = false
    var continuousScan: Boolean = true

    /**
     * Frame dimensions are the denominators of the size ratios in refineState, so they must be set
     * before it runs.
     */
    var frameWidth = 0
    var frameHeight = 0

    private lateinit var weChatQRCodeDetector: WeChatQRCode

    private var clearManyResultsOnSelect = false

    /**
     * Bound to the main looper so overlay updates from decoder threads run on the UI thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private var overlayItems: java.util.ArrayList<OverlayItem> = java.util.ArrayList()

    private val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient()

    /**
     * Widens the crop by 25 px per side when both corners stay positive; e.g. rect left 100, top
     * 10 gives x 75 and y 10, since 10 − 25 is not positive. Width and height still grow by 50 in
     * that branch. Bitmap.createBitmap throws when the region leaves the source bounds, and that
     * exception is turned into a null return.
     */
    private fun cropBitmap(original: Bitmap?, croppingRect: RectF): Bitmap? {
        val padding = 25f

        var x = croppingRect.left
        var y = croppingRect.top

        if (x - padding > 0) {
            x -= padding
        }

        if (y - padding > 0) {
            y -= padding
        }

        return if (x > 0.0f && y > 0.0f) {
            try {
                Bitmap.createBitmap(
                    original!!,
                    x.toInt(),
                    y.toInt(),
                    croppingRect.width().toInt() + padding.toInt() * 2,
                    croppingRect.height().toInt() + padding.toInt() * 2
                )
            } catch (exception: Exception) {
                null
            }
        } else {
            // Reached when x or y is zero or negative, so the unpadded rectangle is used as it
            // stands.
            try {
                Bitmap.createBitmap(
                    original!!,
                    croppingRect.left.toInt(),
                    croppingRect.top.toInt(),
                    croppingRect.width().toInt(),
                    croppingRect.height().toInt()
                )
            } catch (exception: Exception) {
                null
            }
        }
    }

    /**
     * Moves one step down the retry ladder: INITIAL goes to LONG_DISTANCE or TILT, LONG_DISTANCE
     * goes to TILT, TILT and DAMAGED go to FAILED. SUCCESS and FAILED are returned unchanged.
     */
    private fun refineState(state: ScanStatus, bitmap: Bitmap, type: String): ScanStatus {
        var state1: ScanStatus = state

        when (state) {
            ScanStatus.INITIAL -> {
                // The code counts as far away when it fills too little of the frame. For example,
                // a QR bitmap 120 wide in a 1080-wide frame is about 11%, under 13, so it is long
                // distance. A non-QR code needs 64% of the width and 16% of the height to avoid
                // that.
                val isLongDistance = if (type == "qr_code") {
                    (((bitmap.width.toFloat() / frameWidth.toFloat()) * 100f) < 13f) || (((bitmap.height.toFloat() / frameHeight.toFloat()) * 100f) < 9f)
                } else (((bitmap.width.toFloat() / frameWidth.toFloat()) * 100f) < 64f) || (((bitmap.height.toFloat() / frameHeight.toFloat()) * 100f) < 16f)

                if (LogConfig.enabled) Log.v(
                    "OptiScanLog: DefaultCameraScan",
                    "IsLongDistanceImage: $isLongDistance"
                )

                state1 = if (isLongDistance) {
                    ScanStatus.LONG_DISTANCE
                } else {
                    ScanStatus.TILT
                }
            }

            ScanStatus.LONG_DISTANCE -> {
                state1 = ScanStatus.TILT
            }

            ScanStatus.TILT, ScanStatus.DAMAGED -> {
                state1 = ScanStatus.FAILED
            }

            else -> {

            }
        }

        return state1
    }

    /**
     * Runs one decode attempt and returns SUCCESS only when OpenCV decodes synchronously.
     * Otherwise it returns the incoming state, because the ML Kit result arrives later through
     * onScanTaskComplete.
     */
    private fun decode(
        frameBitmap: Bitmap,
        detection: Detection2,
        state: ScanStatus,
        isLongDistance: Boolean,
        upScalingValue: Int,
        barcodeType: String,
        isLargeCode: Boolean,
        delayToRescanInSec: Int
    ): ScanStatus {
        var scanState = state
        val qrCodeDetector = weChatQRCodeDetector

        val frameMat = Mat()
        org.opencv.android.Utils.bitmapToMat(frameBitmap, frameMat)

        var prediction: CodeResult? = null
        var justcode = ArrayList<PointF>()

        // Only QR detections are tried with OpenCV. Every other type leaves prediction null and
        // goes straight to the ML Kit fallback.
        if (detection.codeType == "qr_code") {
            ScanCache.qrPoints = ArrayList()

            try {
                val decodedText = qrCodeDetector.detectAndDecode(
                    frameMat,
                    ScanCache.qrPoints
                )

                // Only the first decoded string is used when several are returned.
                val code = if (decodedText.size > 0) {
                    decodedText[0]
                } else null

                var locationExists = false
                // Corner detection runs only when some text was decoded. It is stored in
                // ScanCache.corners and read back right away.
                if (decodedText.size > 0) {
                    ScanCache.corners = Mat()
                    locationExists = ScanCache.detector.detect(frameMat, ScanCache.corners)
                }

                //Figure out the exact corners of the QR
                var success = true
                // Reads the first row of the corner Mat as four (x, y) pairs in decoder order. If
                // any read throws, success turns false and no prediction is built. If no location
                // was found, success stays true, and the result is built with an empty point list.
                if (locationExists) {
                    justcode = ArrayList<PointF>()
                    val corners = ScanCache.corners

                    try {
                        justcode.add(
                            PointF(
                                corners[0, 0][0].toFloat(),
                                corners[0, 0][1].toFloat()
                            )
                        )
                        justcode.add(
                            PointF(
                                corners[0, 1][0].toFloat(),
                                corners[0, 1][1].toFloat()
                            )
                        )
                        justcode.add(
                            PointF(
                                corners[0, 2][0].toFloat(),
                                corners[0, 2][1].toFloat()
                            )
                        )
                        justcode.add(
                            PointF(
                                corners[0, 3][0].toFloat(),
                                corners[0, 3][1].toFloat()
                            )
                        )
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        success = false
                    }
                }

                // A decoded list whose first entry is missing still yields a CodeResult with null
                // text, which the text check below sends to ML Kit.
                if (success) {
                    prediction = CodeResult(
                        code, null, null,
                        BarcodeFormat.QR_CODE, System.currentTimeMillis()
                    )
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }

        val decodeResult =
            DecodeResult(
                prediction,
                null,
                isLongDistance,
                justcode,
                detection.codeType
            )


        if (decodeResult.result != null && decodeResult.result!!.text != null) {   //SUCCESS
            // Batch mode without multi-code wraps the single result in a one-item list with
            // rotation 0.
            if (batchMode && !multiCodeMode) {
                val batchResults = arrayListOf(
                    ScanResult(
                        decodeResult.result!!.text,
                        null,
                        0,
                        null,
                        ScanBarcodeFormat.valueOf(decodeResult.result!!.format.name),
                        System.currentTimeMillis()
                    )
                )
                scanResultCallback?.onBatchScanResultSuccess(batchResults)
            } else if (batchMode && multiCodeMode) {
                // Multi-code mode adds the code to the running set and reports both the whole set
                // and the code just found. The set is reset afterwards only when
                // clearManyResultsOnSelect is on.
                val resultObj =
                    OneOFManyCodesScanResults(decodeResult.result!!.text, decodeResult.result!!.format.name)
                knownCodes.add(resultObj)
                scanResultCallback?.onOneOfManyCodeResult(knownCodes)
                scanResultCallback?.onOneofManyCodeSelected(resultObj)

                if (clearManyResultsOnSelect)
                    knownCodes = HashSet()
            } else {
                dispatchResult(decodeResult.result!!)
            }
            scanListener?.onScanSuccess()


            //Map the coordinates and get correct rectangle
            val mappedCoordinates =
                mapPoints(
                    detection,
                    decodeResult,
                    upScalingValue
                )
            // The overlay list is replaced, not appended, so only the latest code is drawn.
            overlayItems = ArrayList<OverlayItem>()
            overlayItems.add(
                OverlayItem(
                    decodeResult.result!!.text!!,
                    mappedCoordinates.mapRect(matrix, mappedCoordinates.rect),
                    previewSize,
                    0,
                    Color.parseColor("#1ab3fb"),
                    null
                )
            )

            // View changes must happen on the main thread, so the overlay refresh is posted there
            // rather than run on the decoder thread.
            mainHandler.post { updateOverlays() }
            detections.add(mappedCoordinates)

            if (LogConfig.enabled) Log.v(
                "OptiScanLog: DefaultCameraScan",
                "Opencv decode succeed in mode: $scanState"
            );
            trackEvent(
                ScanEvent(
                    barcodeType,
                    isLargeCode,
                    isLongDistance,
                    "${frameBitmap.height}*${frameBitmap.width}",
                    "D1"
                ),
                "PASS",
                frameBitmap
            )

            // In continuous mode the bounding box refreshes at once; otherwise scanning waits for
            // the rescan countdown.
            if (continuousScan)
                updateBoundingBox()
            else
                startCountdown(delayToRescanInSec)

            scanState = ScanStatus.SUCCESS
            // The frame is recycled only after trackEvent has received it, and trackEvent does not
            // recycle frames tagged D1.
            frameBitmap.recycle()


        } else {   // fall back to ML Kit

            if (LogConfig.enabled) Log.v(
                "OptiScanLog: DefaultCameraScan",
                "Opencv decode failed in mode: $scanState"
            );
            // The FAIL event is tagged D1, so trackEvent does not recycle this bitmap while ML Kit
            // still needs it below.
            trackEvent(
                ScanEvent(
                    barcodeType,
                    isLargeCode,
                    isLongDistance,
                    "${frameBitmap.height}*${frameBitmap.width}",
                    "D1"
                ),
                "FAIL",
                frameBitmap
            )
            scanWithMlKit(
                frameBitmap, detection, isLongDistance, upScalingValue, barcodeType,
                isLargeCode, delayToRescanInSec
            )
        }

        return scanState
    }

    /**
     * Adds padding at the bottom and hands the image to ML Kit with rotation 0. The call is
     * asynchronous, and the completion listener passes the unpadded bitmap and the finished task
     * to onScanTaskComplete.
     */
    private fun scanWithMlKit(
        croppedBitmap: Bitmap,
        detection: Detection2,
        isLongDistance: Boolean,
        upScalingValue: Int,
        barcodeType: String,
        isLargeCode: Boolean,
        delayToRescanInSec: Int
    ) {

        val paddedBitmap: Bitmap =
            ImageUtils.addPaddingBottom(croppedBitmap)

        barcodeScanner.process(
            InputImage.fromBitmap(paddedBitmap, 0)
        )
            .addOnCompleteListener { task ->
                onScanTaskComplete(
                    isLongDistance,
                    detection,
                    upScalingValue,
                    barcodeType,
                    isLargeCode,
                    croppedBitmap,
                    delayToRescanInSec,
                    task
                )
            }
    }

    /**
     * Codes reported so far in multi-code mode; the whole set goes to the callback on each new
     * code.
     */
    private var knownCodes = hashSetOf<OneOFManyCodesScanResults>()
    private var batchMode = false
    private var frameCount = 0;
    private val threshold = 0.0;
    private var forceZoom: Boolean = false
    private var multiCodeMode = false
    /**
     * Prints exceptions thrown inside the zoom coroutine instead of letting them propagate.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception -> exception.printStackTrace() }

    /**
     * A registered callback gets the converted result and bumps the success counter. Without a
     * callback, the text is returned as the activity result and the activity finishes. With
     * neither, the result is dropped.
     */
    private fun dispatchResult(text: CodeResult) {
        if (scanResultCallback != null) {
            val result = toScanResult(text)
            if (result != null) {
                frameCount += 1
                if (LogConfig.enabled) Log.v(
                    "OptiScanLog: DefaultCameraScanCount",
                    "SUCCESS $frameCount"
                );
                scanResultCallback?.onScanResultSuccess(result)
            }
        } else if (activity != null) {
            val intent = Intent()
            intent.putExtra(BarcodeReader.SCAN_RESULT, text.text)
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }
    }

    private var startTime = 0L

    /**
     * Sends the event to App Center Analytics under the name in type, with booleans written as
     * "TRUE" or "FALSE" and a millisecond timestamp as the ID. FAIL may also zoom and recycle; any
     * other type records startTime.
     */
    fun trackEvent(event: ScanEvent, type: String, bitmap: Bitmap) {

        val id = System.currentTimeMillis().toString()

        val properties2 = HashMap<String, String>()
        properties2["ID"] = id
        properties2["TYPE"] = event.type
        properties2["LOW_LIGHT"] = if (event.lowLight) "TRUE" else "FALSE"
        properties2["LONG_DISTANCE"] = if (event.longDistance) "TRUE" else "FALSE"
        properties2["HEIGHT*WIDTH"] = event.size
        properties2["DECODER"] = event.decoder
        Analytics.trackEvent(type, properties2)

        when (type) {
            "FAIL" -> {
                checkScanTimeout()

                CoroutineScope(Dispatchers.IO + exceptionHandler).launch {


                    // && binds tighter than ||, so this reads as forceZoom, or autoZoom with a
                    // long-distance event, or autoZoom in multi-code mode.
                    if (forceZoom || autoZoom && event.longDistance || autoZoom && multiCodeMode) {
                        val value = camera?.cameraInfo?.zoomState?.value?.linearZoom
                        if (value != null && value.toDouble() < threshold) {
                            var currentValue = 0.01f
                            // The offset is incremented before use, so it runs 0.02 to 0.11.
                            // Starting from zoom 0.30, the camera is set to 0.32, 0.33 … 0.41,
                            // each value rounded to two decimals.
                            for (x in 1..10) {
                                currentValue += 0.01f
                                // fixed locale so the formatted value can be parsed back
                                val newValue = String.format(Locale.US, "%.2f", value + currentValue)
                                if (LogConfig.enabled) Log.v(
                                    "OptiScanLog: ZOOM FORMAT",
                                    newValue
                                )

                                camera?.cameraControl?.setLinearZoom(newValue.toFloat())
                            }
                        }
                    }


                    // Only D2 frames are recycled here; D1 frames are still owned by the decode
                    // path.
                    if (event.decoder == "D2")
                        bitmap.recycle()
                }
            }
            else -> {
                startTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Copies text, rotation and timestamp. The format is matched by enum name, and valueOf throws
     * if ScanBarcodeFormat has no constant with that name.
     */
    private fun toScanResult(data: CodeResult?): ScanResult? {

        return if (data == null) {
            null
        } else {
            val scaResult = ScanResult(
                data.text,
                null,
                data.rotation,
                null,
                ScanBarcodeFormat.valueOf(data.format.name),
                data.timestamp
            )
            scaResult
        }

    }

    /**
     * Converts decoder points back to frame coordinates by undoing the upscale and adding the crop
     * origin. For example, rect left 200, top 300, upscale 2 and point (40, 60) give (220, 330). A
     * non-empty list must hold at least four points. The detection is changed in place and
     * returned.
     */
    private fun mapPoints(
        detection: Detection2,
        decodeResult: DecodeResult,
        upScalingValue: Int
    ): Detection2 {
        if (decodeResult.points.size > 0) {
            detection.corner1 = PointF(
                detection.rect.left + (decodeResult.points[0].x / upScalingValue.toFloat()),
                detection.rect.top + (decodeResult.points[0].y / upScalingValue.toFloat())
            )
            detection.corner2 = PointF(
                detection.rect.left + (decodeResult.points[1].x / upScalingValue.toFloat()),
                detection.rect.top + (decodeResult.points[1].y / upScalingValue.toFloat())
            )
            detection.corner3 = PointF(
                detection.rect.left + (decodeResult.points[2].x / upScalingValue.toFloat()),
                detection.rect.top + (decodeResult.points[2].y / upScalingValue.toFloat())
            )
            detection.corner4 = PointF(
                detection.rect.left + (decodeResult.points[3].x / upScalingValue.toFloat()),
                detection.rect.top + (decodeResult.points[3].y / upScalingValue.toFloat())
            )
        }
        return detection
    }
}
