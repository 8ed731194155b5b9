/*
 * Wires a camera preview to ML Kit barcode scanning and turns each finished decode task into
 * results, overlays and scan events. The companion helper onScanTaskComplete reads only the first
 * barcode of a finished ML Kit task. It sends the code to the result callback according to
 * batchMode and multiCodeMode, scales its corner points and records the detection. It then posts a
 * fresh overlay list to the bounding-box pipeline on the main looper and logs a PASS or FAIL
 * event. Instance state such as overlayItems, knownCodes, mappedRecognitions and batchDone is
 * shared between these helpers. The pinch and double-tap listeners drive CameraX zoom, and the
 * constructor loads the native OpenCV library before scanner setup.
 */
package app.scanner.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.scanner.barcode.BarcodeFormat
import app.scanner.barcode.DecodedCode
import detector.Detector
import app.scanner.camera.detector.overlay.BoundingBoxPipeline
import app.scanner.camera.detector.overlay.OverlayItem
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.camera.helper.FeedbackManager
import app.scanner.camera.result.FrameInfo
import app.scanner.camera.result.RecognitionResult
import app.scanner.log.LogConfig
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.DecodeConfig
import com.optiscan.scanner.model.OneOFManyCodesScanResults
import com.optiscan.scanner.model.ScanBarcodeFormat
import com.optiscan.scanner.model.ScanResult
import com.optiscan.scanner.tensorflow.view.ar.ArOverlayView
import com.valdetra.sfbarcode.SFCameraView
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineExceptionHandler

class CameraScanner : BarcodeReader, CameraScanHelper.ScanCallback {

    enum class ScanStatus {
        INITIAL,
        SUCCESS,
        LONG_DISTANCE,
        TILT,
        DAMAGED,
        FAILED
    }

    companion object {
        /**
         * JvmStatic exposes this counter as a static field to Java callers as well as through the
         * companion.
         */
        @JvmStatic
        var instanceCount: Int = 0

        /**
         * Stores the preview's current bitmap in frameBitmap before releasing the semaphore, so a
         * thread that acquires it afterwards reads the captured frame.
         */
        private fun captureFrame(scanner: CameraScanner, mutex: Semaphore) {
            scanner.frameBitmap = scanner.previewView.bitmap
            if (LogConfig.enabled) {
                Log.i("OptiScanLog: DefaultCameraScan", ("Capture Image processed by click capture button"))
            }
            mutex.release()
        }

        /**
         * Shows the expired state on the camera view with licenceErrorMessage as its text.
         */
        private fun bindArOverlayView(scanner: CameraScanner) {
            scanner.cameraView.setExpiredVisibility(true, scanner.licenceErrorMessage)
        }

        /**
         * Clears the selection first, then hands the pipeline a new empty list rather than
         * clearing the old one, so code still holding the previous list keeps its contents.
         */
        private fun resetOverlays(scanner: CameraScanner) {
            scanner.boundingBoxPipeline.setSelectedItem(null as OverlayItem?)
            scanner.overlayItems = ArrayList()
            scanner.boundingBoxPipeline.setItems(scanner.overlayItems)
        }

        /**
         * The pipeline holds whatever list it was last given; because overlayItems is reassigned
         * rather than mutated, one of these setters must run after each reassignment.
         */
        private fun updateOverlays(scanner: CameraScanner) {
            scanner.boundingBoxPipeline.setItems(scanner.overlayItems)
        }

        private fun postOverlays(scanner: CameraScanner) {
            scanner.boundingBoxPipeline.setItems(scanner.overlayItems)
        }

        private fun refreshOverlays(scanner: CameraScanner) {
            scanner.boundingBoxPipeline.setItems(scanner.overlayItems)
        }

        /**
         * Handles one finished ML Kit task for a cropped region of a detection. It passes a hit on
         * to callbacks, overlays and tracking, and logs a miss as a FAIL event.
         */
        private fun onScanTaskComplete(
            scanner: CameraScanner,
            canMove: Boolean,
            pipeline: Detector.Detection2,
            index: Int,
            barcodeType: String,
            cropped: Boolean,
            croppedBitmap: Bitmap,
            countdownSeconds: Int,
            task: Task<*>
        ) {
            // A task that succeeds but returns an empty list takes the failure branch; when
            // several codes are found, only index 0 is used.
            if (task.isSuccessful && (task.getResult() as List<Barcode?>).size > 0) {
                val barcodetype: Int = (task.getResult() as List<Barcode?>).get(0)!!.getFormat()
                val barcodeRawData: String? = (task.getResult() as List<Barcode?>).get(0)!!.getRawValue()
                val decodedFormat: BarcodeFormat? = scanner.toBarcodeFormat(barcodetype)
                val decodedCode: DecodedCode? =
                    DecodedCode(barcodeRawData, null, null, decodedFormat, System.currentTimeMillis())
                // Batch without multi-code sends a one-element list; batch with multi-code
                // accumulates into knownCodes; any non-batch mode goes through dispatchResult.
                if (scanner.batchMode && !scanner.multiCodeMode) {
                    val results: ArrayList<ScanResult?> = ArrayList<ScanResult?>()
                    val barcodeFormat: BarcodeFormat? = scanner.toBarcodeFormat(barcodetype)
                    results.add(
                        ScanResult(barcodeRawData, null, 0, null, ScanBarcodeFormat.valueOf(barcodeFormat!!.name), System.currentTimeMillis())
                    )
                    if (scanner.scanResultCallback != null) {
                        scanner.scanResultCallback!!.onBatchScanResultSuccess(results)
                    }
                } else if (scanner.batchMode && scanner.multiCodeMode) {
                    val codeResult: OneOFManyCodesScanResults? =
                        OneOFManyCodesScanResults(barcodeRawData, decodedFormat!!.name)
                    // The callback gets the whole accumulated set first and the newly added code
                    // second.
                    scanner.knownCodes.add(codeResult!!)
                    if (scanner.scanResultCallback != null) {
                        scanner.scanResultCallback!!.onOneOfManyCodeResult(scanner.knownCodes)
                        scanner.scanResultCallback!!.onOneofManyCodeSelected(codeResult)
                    }
                    // The set is replaced only after both callbacks have run, so a callback that
                    // kept the old set still sees its contents.
                    if (scanner.clearManyResultsOnSelect) {
                        scanner.knownCodes = HashSet()
                    }
                } else {
                    scanner.dispatchResult(decodedCode)
                }
                if (scanner.scanListener != null) {
                    scanner.scanListener!!.playFeedback()
                }

                // Stays empty when ML Kit reports no corner points, and RecognitionResult then
                // receives an empty list.
                val corners: ArrayList<PointF> = ArrayList()
                // Corner points are divided by 2 when canMove is set
                val factor: Int = (if (canMove) 2 else 1)
                if ((task.getResult() as List<Barcode?>).get(0)!!.getCornerPoints() != null) {
                    // Point coordinates are ints, so division truncates: a corner at (401, 250)
                    // with factor 2 becomes (200, 125).
                    corners.add(
                        PointF(
                            android.graphics.Point(
                                (task.getResult() as List<Barcode?>).get(0)!!
                                    .getCornerPoints()!![0].x / factor,
                                (task.getResult() as List<Barcode?>).get(0)!!
                                    .getCornerPoints()!![0].y / factor
                            )
                        )
                    )
                    corners.add(
                        PointF(
                            android.graphics.Point(
                                (task.getResult() as List<Barcode?>).get(0)!!
                                    .getCornerPoints()!![1].x / factor,
                                (task.getResult() as List<Barcode?>).get(0)!!
                                    .getCornerPoints()!![1].y / factor
                            )
                        )
                    )
                    corners.add(
                        PointF(
                            android.graphics.Point(
                                (task.getResult() as List<Barcode?>).get(0)!!
                                    .getCornerPoints()!![2].x / factor,
                                (task.getResult() as List<Barcode?>).get(0)!!
                                    .getCornerPoints()!![2].y / factor
                            )
                        )
                    )
                    corners.add(
                        PointF(
                            android.graphics.Point(
                                (task.getResult() as List<Barcode?>).get(0)!!
                                    .getCornerPoints()!![3].x / factor,
                                (task.getResult() as List<Barcode?>).get(0)!!
                                    .getCornerPoints()!![3].y / factor
                            )
                        )
                    )
                }

                // The detection's own confidence travels with the decoded code and corners.
                scanner.handleDetection(
                    pipeline,
                    RecognitionResult(decodedCode, null, canMove, corners, pipeline.confidence),
                    index
                )

                // Replaces the overlay list with a single item whose box is the detection location
                // mapped through matrix and sized against previewSize.
                scanner.overlayItems = ArrayList()
                scanner.overlayItems.add(OverlayItem(
                    barcodeRawData, pipeline.mapLocation(scanner.matrix, pipeline.location), scanner.previewSize, 0, Color.parseColor("#1ab3fb"), null
                ))
                // The pipeline update is deferred to the main looper through mainHandler instead
                // of running inside this callback.
                scanner.mainHandler.post { postOverlays(scanner) }

                // The size string is height first, so a 480-wide, 640-high crop is logged as
                // "640*480".
                scanner.trackScanEvent(
                    FrameInfo(barcodeType, cropped, canMove, "${croppedBitmap.height}*${croppedBitmap.width}", "D2"),
                    "PASS",
                    croppedBitmap
                )
                scanner.mappedRecognitions.add(pipeline)
                // Continuous scanning refreshes the bounding box at once; otherwise a countdown of
                // countdownSeconds starts.
                if (scanner.continuousScan) {
                    scanner.updateBoundingBox()
                } else {
                    scanner.startCountdown(countdownSeconds)
                }
                // Recycled last, after every read of croppedBitmap in this branch.
                croppedBitmap.recycle()
            } else {
                scanner.trackScanEvent(
                    FrameInfo(barcodeType, cropped, canMove, "${croppedBitmap.height}*${croppedBitmap.width}", "D2"),
                    "FAIL",
                    croppedBitmap
                )
                // A miss marks the batch as done.
                scanner.batchDone = true
            }
        }
    }

    lateinit var context: Context
    /**
     * Default size handed to each overlay item until reassigned.
     */
    var previewSize: Size = Size(1080, 1920)
    lateinit var previewView: PreviewView
    lateinit var cameraView: SFCameraView
    var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    var camera: Camera? = null
    var frameBitmap: Bitmap? = null
    var matrix: Matrix = Matrix()
    var scanResultCallback: BarcodeReader.OnScanResultCallback? = null
    var countDownTimer: CountDownTimer? = null
    var scanListener: FeedbackManager? = null
    /**
     * Grows by one detection per successful decode in onScanTaskComplete.
     */
    val mappedRecognitions: MutableList<Detector.Detection2?> = LinkedList<Detector.Detection2?>()
    var preZoom: Float = 0.1f
    var continuousScan: Boolean = true
    var clearManyResultsOnSelect: Boolean = false
    val arOverlayLiveData: MutableLiveData<ArOverlayView> = MutableLiveData()
    /**
     * Read-only view of arOverlayLiveData, so observers cannot post values.
     */
    val arOverlayData: LiveData<ArOverlayView> = arOverlayLiveData
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    var overlayItems: ArrayList<OverlayItem> = ArrayList<OverlayItem>()
    val boundingBoxPipeline: BoundingBoxPipeline = BoundingBoxPipeline()
    /**
     * Created without options, so the ML Kit client looks for all supported barcode formats.
     */
    val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient()
    var batchDone: Boolean = true
    var batchMode: Boolean = false
    val threshold: Double = 0.8
    var minZoomFactor: Float = 1.0f
    var maxZoomFactor: Float = 1.0f
    var multiCodeMode: Boolean = false
    var expireDays: Int = 30
    var expiryDate: String = ""
    var licenceErrorMessage: String = "The Brightline SDK licence validation failed. Your licence key has expired!"
    /**
     * Captured once, when the instance is constructed.
     */
    var startTime: Long = System.currentTimeMillis()
    /**
     * 2000 ms is two seconds.
     */
    var scanIntervalMs: Long = 2000L
    var knownCodes: HashSet<OneOFManyCodesScanResults?> = HashSet<OneOFManyCodesScanResults?>()
    /**
     * Only prints the stack trace; the failed coroutine is not retried here.
     */
    val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable ->

        throwable.printStackTrace()

    }

    /**
     * Replaced by the constructor argument before setUpScanner runs.
     */
    var decodeConfig: DecodeConfig = DecodeConfig.ANY

    // Applies the pinch factor to the current zoom, clamped to the camera's zoom range
    val scaleListener: ScaleGestureDetector.OnScaleGestureListener =
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Example: zoom 2.0 and scale factor 1.5 give 3.0, which is kept if the camera's range
            // is 1.0 to 8.0, or cut to 2.5 if the maximum is 2.5. Returning true makes the
            // detector treat each scale factor as relative to the last handled event.
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scaleFactor = detector.scaleFactor
                val zoomRatio: Float? = camera?.cameraInfo?.zoomState?.value?.zoomRatio
                if (zoomRatio != null) {
                    val targetZoom = zoomRatio * scaleFactor
                    val currentCamera = camera
                    if (currentCamera != null) {
                        val state = currentCamera.cameraInfo?.zoomState?.value
                        // With no zoom state both bounds fall back to 0.0, so the target is
                        // clamped to 0.0.
                        val maxZoom = state?.maxZoomRatio ?: 0.0f
                        val minZoom = state?.minZoomRatio ?: 0.0f
                        val clampedZoom = targetZoom.coerceAtMost(maxZoom).coerceAtLeast(minZoom)
                        camera?.cameraControl?.setZoomRatio(clampedZoom)
                    }
                }
                return true
            }
        }

    // Double tap switches between the minimum and the maximum zoom
    val gestureListener: GestureDetector.OnGestureListener =
        object : GestureDetector.SimpleOnGestureListener() {
            // With a range of 1.0 to 8.0, a ratio of 1.0 jumps to 8.0 while 3.0 or 8.0 drops to
            // 1.0. When min and max are equal, the min branch runs. The result comes from the
            // superclass.
            override fun onDoubleTap(event: MotionEvent?): Boolean {
                Log.e("XXX onGesture", "onDoubleTap")
                val zoomRatio: Float? = camera?.cameraInfo?.zoomState?.value?.zoomRatio
                val minZoom: Float? = camera?.cameraInfo?.zoomState?.value?.minZoomRatio
                val maxZoom: Float? = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio
                if (zoomRatio != null && maxZoom != null && minZoom != null) {
                    if (!(zoomRatio > minZoom) && zoomRatio != maxZoom) {
                        camera?.cameraControl?.setZoomRatio(maxZoom)
                    } else {
                        camera?.cameraControl?.setZoomRatio(minZoom)
                    }
                }
                return super.onDoubleTap(event)
            }
        }

    /**
     * Loads the native OpenCV library first; loadLibrary throws UnsatisfiedLinkError if it cannot
     * be found. setUpScanner runs only after the context, config, views and preZoom are assigned.
     */
    constructor(
        activity: Context,
        sfCameraView: SFCameraView,
        decodeConfig: DecodeConfig,
        setPreZoom: Float
    ) : super() {
        System.loadLibrary("opencv_java4")
        context = activity
        this.decodeConfig = decodeConfig
        cameraView = sfCameraView
        previewView = sfCameraView.previewView
        preZoom = setPreZoom
        setUpScanner()
    }
}
