/*
 * Holds the state and gesture handling for a camera barcode reader that implements BarcodeReader
 * and receives CameraScanHelper scan callbacks. Each constructor loads the OpenCV native library,
 * stores the hosting activity as its context, activity and lifecycle owner, takes the preview from
 * the camera view, records the decode configuration, and calls setUpScanner last. The pinch and
 * double-tap listeners read the bound Camera's live zoom state and set a new ratio through its
 * camera control, so they do nothing while camera is null. Work can run one task at a time on
 * cameraExecutor, while mainHandler posts to the main thread.
 */
package app.scanner.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.hardware.SensorManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.annotation.FloatRange
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExposureState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.coroutineScope
import app.barcode.core.BarcodeFormat
import app.barcode.core.CodeResult
import app.common.preference.preferenceLiveData
import app.enhancement.model.EnhancementResult
import app.ml.model.Device
import app.scanner.api.ApiService
import app.scanner.camera.detector.geometry.ModelAssets
import app.scanner.camera.detector.overlay.box.ArRecognitionPresenter
import app.scanner.camera.detector.overlay.box.BoundingBoxPipeline
import app.scanner.camera.detector.overlay.box.Dimensions
import app.scanner.camera.detector.overlay.box.TimingConfig
import app.scanner.camera.detector.resize.BitmapResizer
import app.scanner.camera.detector.result.ResultHandler
import app.scanner.camera.frame.EnhancedFrame
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.camera.helper.FeedbackManager
import app.scanner.camera.image.ExpiryChecker
import app.scanner.camera.image.ImageEnhancer
import app.scanner.camera.model.DecodeResult
import app.scanner.camera.model.ScanEvent
import app.scanner.camera.util.ImageUtils
import app.scanner.camera.util.ModelFileProvider
import app.scanner.camera.util.ScanCache
import app.scanner.camera.vision.ar.detector.OverlayDetector
import app.scanner.camera.vision.ar.detector.OverlayItem
import app.scanner.licence.LicenceData
import app.scanner.log.LogConfig
import app.scanner.network.InternetManager
import app.scanner.network.NetworkCallback
import app.scanner.network.NetworkClient
import app.scanner.network.NetworkState
import app.scanner.ui.settings.preferences.PreferenceKey
import app.scanner.ui.settings.preferences.SharedPreferenceViewModel
import com.enhancement.tflite.Enhancement
import com.google.android.gms.tasks.Task
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.optiscan.demo.R
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.CameraConfig
import com.optiscan.scanner.DecodeConfig
import com.optiscan.scanner.model.OneOFManyCodesScanResults
import com.optiscan.scanner.model.ScanBarcodeFormat
import com.optiscan.scanner.model.ScanResult
import com.optiscan.scanner.tensorflow.view.ar.ArOverlayView
import com.valdetra.sfbarcode.SFCameraView
import detector.Detector
import detector.Detector.Detection
import detector.FileDetector
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.opencv.wechat_qrcode.WeChatQRCode
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.core.BaseOptions
import org.tensorflow.lite.task.vision.detector.ObjectDetector
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Barcode and QR code scanner built on CameraX.
 *
 * Binds the preview together with image analysis or image capture, handles
 * tap-to-focus and swipe exposure on the preview, and enhances long-distance
 * QR code crops before decoding them.
 *
 * @see BarcodeReader Base class with core scanning capabilities
 *
 * Also acts as the CameraScanHelper.ScanCallback: setUpScanner registers this instance as the
 * helper's listener.
 */
class CameraScanner : BarcodeReader, CameraScanHelper.ScanCallback {
    // ==================== CONSTANTS & ENUMS ====================

    /**
     * Scan result status indicating success, distance, orientation, or image quality issues.
     */
    // Feedback states for the scan overlay
    enum class ScanStatus {
        /**
         * INITIAL is the status handed to refineState before any check has run.
         */
        // Initial state
        INITIAL,

        // Barcode detected
        SUCCESS,

        /**
         * LONG_DISTANCE is the only status that processRecognition branches on.
         */
        // Too far away from the barcode
        LONG_DISTANCE,

        // Camera is tilted relative to the barcode
        TILT,

        // Barcode is damaged and cannot be decoded
        DAMAGED,

        // Generic failure
        FAILED
    }

    /**
     * Both constructors assign this, unlike the lateinit fields below.
     */
    var fragmentActivity: FragmentActivity? = null
    /**
     * Both constructors fill context, activity and lifecycleOwner from the same FragmentActivity,
     * and reading any lateinit field before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    var activity: FragmentActivity? = null
    lateinit var lifecycleOwner: LifecycleOwner

    // ==================== CAMERA & PREVIEW ====================

    /**
     * The default has width 1080 and height 1920, a portrait shape.
     * Target resolution for both preview and analysis, given in portrait orientation.
     * Default size handed to each overlay item until reassigned.
     * Default preview size, passed into every overlay item so it can be placed against the
     * preview.
     * Portrait default; setCameraResolution replaces it.
     * Default preview resolution in portrait order, width 1080 and height 1920.
     */
    var previewSize: Size = Size(1080, 1920)
    lateinit var previewView: PreviewView
    lateinit var cameraView: SFCameraView
    var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    /**
     * Applied to every preview, selector and analysis builder; without it nothing is bound.
     */
    var cameraConfig: CameraConfig? = null
    /**
     * Only assigned when continuousScan is false.
     */
    var imageCapture: ImageCapture? = null
    var analysisSize: Size? = null
    var previewMatrix: Matrix? = null
    /**
     * Set while a frame is captured on the UI thread and read afterwards by captureAndScan, so it
     * is shared across threads.
     */
    var frameBitmap: Bitmap? = null
    /**
     * Frame dimensions are the denominators of the size ratios in refineState, so they must be set
     * before it runs.
     * Source size for matrix; it stays zero until assigned elsewhere.
     */
    var frameWidth = 0
    var frameHeight = 0

    // ==================== VIEW COMPONENTS & GESTURES ====================

    lateinit var viewPort: ViewPort
    var overlayView: View? = null
    var exposureSlider: Slider? = null
    var resultHandler: ResultHandler? = null
    /**
     * Batch results are delivered here only outside multi-code mode; while it is null, results are
     * silently dropped by the safe call.
     */
    var scanResultCallback: BarcodeReader.OnScanResultCallback? = null
    var oneTouchCallback: BarcodeReader.OnOneTouchCallback? = null

    // ==================== FEEDBACK ====================

    var scanListener: FeedbackManager? = null
    var beepSound: FeedbackManager? = null

    // ==================== HELPERS ====================

    var cameraScanHelper: CameraScanHelper? = null
    var detector: Detector? = null
    /**
     * LinkedList gives constant-time adds and removes at either end of the detection list.
     * Every successfully mapped detection is appended here.
     */
    val detections: MutableList<Detector.Detection> = LinkedList()
    /**
     * Minimum detector score a result must reach (inclusive) to be kept, e.g. 0.2 keeps a score of
     * 0.2 and drops 0.19.
     */
    var confidenceThreshold: Float = 0.2f
    var toggleOn = false

    // ==================== ZOOM & SCAN MODE ====================

    var autoExposure = false
    var autoZoom = false
    var preZoom: Float = 0.1f
    var forceZoom = false
    var autoFocus = true
    var lastScanTime: Long = 0L
    var isTorchOn = false
    var minZoom: Float = 0f
    var maxZoom: Float = 0f
    var mostZoomed: Float = 0f
    var currentZoom: Float = 0f
    var scanCount = 0
    var frameCount = 0
    var cameraFacing: Int? = null
    lateinit var weChatQRCode: WeChatQRCode
    var isProcessing = false
    /**
     * A single worker thread runs the tasks submitted here one at a time, in the order they were
     * submitted.
     */
    val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    var isDocumentScanner = false
    var isOCRScanner = false
    var arOverlayView: ArOverlayView? = null

    /**
     * The mutable holder stays private to the class's own logic, while arOverlayData exposes the
     * same value to observers as read-only LiveData.
     */
    val arOverlayLiveData = MutableLiveData<ArOverlayView>()
    /**
     * Read-only view of arOverlayLiveData, so observers cannot post values.
     */
    val arOverlayData: LiveData<ArOverlayView> = arOverlayLiveData

    // threading
    /**
     * Bound to the main looper, so any Runnable posted here runs on the UI thread.
     * Bound to the main looper, so anything posted here, such as resetOverlays, runs on the UI
     * thread.
     * Bound to the main looper so overlay updates from decoder threads run on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    // overlay items drawn on the preview
    /**
     * Boxes used to hit-test overlay touches; the first box in list order that contains the touch
     * point wins.
     */
    var overlayItems = ArrayList<OverlayItem>()

    // ==================== BOUNDING BOX ====================

    /**
     * Bounding Box Pipeline for the entire CameraScanner.
     */
    val boundingBoxPipeline = BoundingBoxPipeline()
    // Multi-code scanning related properties
    var multiCodeMode = false

    /**
     * Built with no options, so the client looks for every barcode format ML Kit supports.
     * Created without options, so the ML Kit client looks for all supported barcode formats.
     */
    val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient()
    var scanEnabled = true
    var retryCount = 0
    lateinit var preference: SharedPreferences
    val scanAreaRatio = 0.8
    var prezoom = false
    /**
     * Multiplies the x coordinates of ML Kit boxes, while heightScale multiplies the y
     * coordinates.
     */
    var widthScale = 1.0f
    var heightScale = 1.0f
    var isExpired = false
    lateinit var apiController: InternetManager
    var expire = 30
    var expDate = ""
    var errorMessage = "The Brightline SDK licence validation failed. Your licence key has expired!"
    lateinit var settingsPreference: SharedPreferences
    lateinit var viewModel: SharedPreferenceViewModel
    var start = System.currentTimeMillis()
    var scanDelay = 2000L
    var scanResults = HashSet<OneOFManyCodesScanResults>()

    /**
     * Replaced by the constructor argument before setUpScanner runs.
     */
    var decodeConfig: DecodeConfig = DecodeConfig.ANY

    /**
     * Pinch zoom multiplies the camera's current zoom ratio by each step of the gesture and clamps
     * the result to the camera's range.
     */
    // Applies the pinch factor to the current zoom, clamped to the camera's zoom range
    // Example: zoom 2.0 and scale factor 1.5 give 3.0, which is kept if the camera's range
    // is 1.0 to 8.0, or cut to 2.5 if the maximum is 2.5. Returning true makes the
    // detector treat each scale factor as relative to the last handled event.
    // With no zoom state both bounds fall back to 0.0, so the target is
    // clamped to 0.0.
    val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {

            // The scale factor is the ratio of the current finger span to the span at the previous
            // handled event.
            val scaleFactor = detector.scaleFactor

            // Zoom changes exponentially - so newZoom = mCurrentZoom x scaleFactor of event
            val zoomRatio =
                (camera?.cameraInfo?.zoomState?.value?.zoomRatio)?.times(scaleFactor)

            // Set new zoom level, kept within the camera's zoom range
            if (zoomRatio != null) {
                // Both limits are null when no camera is bound, and 0f when the camera exists but
                // has no zoom state yet.
                val max = camera?.let { it.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 0f }
                val min =
                    camera?.let { (it.cameraInfo?.zoomState?.value?.minZoomRatio ?: 0f) }

                    if (max != null) {
                        if (min != null) {
                            // With min 1.0, max 8.0 and a request of 9.3 the ratio becomes 8.0,
                            // and a request of 0.7 becomes 1.0.
                            zoomRatio.coerceAtMost(max).coerceAtLeast(min).let { camera?.cameraControl?.setZoomRatio(it) }
                        }
                    }

            }
            // Returning true marks the event as handled, so the next scale factor is measured from
            // this span and the steps compound smoothly.
            return true
        } }

    // Double tap switches between the minimum and the maximum zoom
    // With a range of 1.0 to 8.0, a ratio of 1.0 jumps to 8.0 while 3.0 or 8.0 drops to
    // 1.0. When min and max are equal, the min branch runs. The result comes from the
    // superclass.
    val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Double tap switches the zoom between the camera's two limits.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            Log.e("XXX onGesture", "onDoubleTap")

            val zoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio
            val minZoomRatio = camera?.cameraInfo?.zoomState?.value?.minZoomRatio
            val maxZoomRatio = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio
            // Toggle between minimum and maximum zoom
            if(zoomRatio != null && maxZoomRatio != null && minZoomRatio != null) {
                // With min 1.0 and max 8.0, a current ratio of 3.0 goes to 1.0, and only a ratio
                // of exactly 1.0 jumps to 8.0. If min equals max, the zoom always stays at min.
                if (zoomRatio > minZoomRatio || zoomRatio == maxZoomRatio) {
                    camera?.cameraControl?.setZoomRatio(minZoomRatio)
                }
                else {
                    camera?.cameraControl?.setZoomRatio(maxZoomRatio)
                }
            }

            // The base SimpleOnGestureListener returns false here.
            return super.onDoubleTap(e)
        }
    }

    /**
     * Constructor for CameraScanner
     * @param activity Activity : Activity in which the camera scanner is used
     * @param cameraView SFCameraView : Camera view that hosts the preview
     * @param setPreZoom Float : Level of zoom preset to scan barcodes (default = 0.1f)
     *
     * Loads the native OpenCV library first; loadLibrary throws UnsatisfiedLinkError if it cannot
     * be found. setUpScanner runs only after the context, config, views and preZoom are assigned.
     */
    constructor(activity: FragmentActivity, cameraView: SFCameraView, decodeConfig: DecodeConfig ,setPreZoom: Float) : super() {
        // The native OpenCV library must be loaded before any OpenCV class, such as WeChatQRCode,
        // is used. System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found.
        System.loadLibrary("opencv_java4")
        this.fragmentActivity = activity
        this.lifecycleOwner = activity
        this.context = activity
        this.activity = activity
        this.cameraView = cameraView
        this.previewView = cameraView.previewView
        // Only this constructor overrides preZoom; the other one keeps the 0.1f default.
        this.preZoom = setPreZoom
        this.decodeConfig = decodeConfig
        // Runs after every field above is assigned, so setup sees the activity, views and decode
        // configuration.
        setUpScanner()

    }

    /**
     * Constructor for CameraScanner
     * @param activity Activity : Activity in which the camera scanner is used
     * @param cameraView SFCameraView : Camera view that hosts the preview
     * @param decodeConfig DecodeConfig : barcodeScantype (for many barcodes or a single barcode or default scan_type)
     */
    constructor(activity: FragmentActivity, cameraView: SFCameraView, decodeConfig: DecodeConfig) : super() {
        // Same loading order as the first constructor, without a pre-zoom argument.
        System.loadLibrary("opencv_java4")
        this.fragmentActivity = activity
        this.lifecycleOwner = activity
        this.context = activity
        this.activity = activity
        this.cameraView = cameraView
        this.previewView = cameraView.previewView
        this.decodeConfig = decodeConfig
        // Set up last, once all constructor fields are in place.
        setUpScanner()

    }

    // sizes & other state
    /**
     * After a successful batch, true keeps scanning via updateBoundingBox, and false starts a
     * countdown instead.
     */
    var continuousScan: Boolean = true
    var clearManyResultsOnSelect: Boolean = false
    /**
     * Gate between frames and batches: analyzeImage closes and drops every frame while this is
     * false.
     * Gate for processFrame: a frame is processed only while this is true.
     * Set when a recognition cannot be cropped, just before onBatchFinished is called.
     */
    var batchDone: Boolean = true
    var batchMode: Boolean = false
    val threshold: Double = 0.8
    var expireDays: Int = 30
    var licenceErrorMessage: String = "The Brightline SDK licence validation failed. Your licence key has expired!"
    /**
     * Captured once, when the instance is constructed.
     */
    var startTime: Long = System.currentTimeMillis()
    /**
     * 2000 ms is two seconds.
     */
    var scanIntervalMs: Long = 2000L

    /*
     * Turns CameraX frames into barcode results and overlay boxes. analyzeImage converts each
     * YUV_420_888 frame into an NV21 buffer and then into a bitmap. It crops and rotates that bitmap,
     * rebuilds frameMatrix, inverseMatrix and matrix, and hands the bitmap to processFrame.
     * onBatchScanComplete takes the ML Kit barcode task and maps every barcode to a ScanResult and to
     * a Detection. Each box is scaled, may be swapped for a matching detector box, and is then
     * transformed by matrix into an OverlayItem. The shared batchDone flag links the two paths:
     * analyzeImage drops frames while it is false, and onBatchScanComplete sets it to true on both
     * success and failure. loadConfig picks between a remote config fetch and a direct licence check
     * based on connectivity.
     */
    // context
    private lateinit var mContext: Context

    /**
     * Built per frame from the cropped, rotated bitmap size to a 448 by 448 target, with
     * inverseMatrix holding its inverse.
     */
    private var frameMatrix: Matrix? = null
    /**
     * Maps boxes from the 448x448 detector space back to frame coordinates; it must be set before
     * batch mode sees more than one result, because it is dereferenced with !! there.
     */
    private var inverseMatrix: Matrix? = null

    // ── result callbacks ────────────────────────────────────────────────────────────
    private fun onBatchScanComplete(
        croppedBitmap: Bitmap, isLowLight: Boolean, isUpscaled: Boolean,
        countdown: Int, yolov4Results: ArrayList<Detection>,
        task: Task<MutableList<Barcode>>
    ) {
        // The && short-circuit means getResult is read only from a successful task; a failed task
        // or an empty barcode list takes the else branch.
        if (task.isSuccessful && task.getResult().isNotEmpty()) {
            // Any exception in the success path, such as a null rawValue or boundingBox hit by !!,
            // is printed and swallowed.
            try {
                val sdkResults = ArrayList<ScanResult>()
                // A fresh list each batch, so the overlay shows only this batch's codes.
                overlayItems = ArrayList()
                this.mappedRecognitions.clear()
                /** decode barcode & overlay views **/
                for (barcode in task.result) {
                    // Map MLKit barcodes into the ScanResult model
                    sdkResults.add(
                        ScanResult(
                            barcode.rawValue!!,
                            null,
                            0,
                            null,
                            ScanBarcodeFormat.valueOf(toBarcodeFormat(barcode.format).name),
                            System.currentTimeMillis()
                        )
                    )

                    // ML Kit coordinates from an upscaled image are halved, then scaled and
                    // offset. For example, left 400 with upscaling and widthScale 1.5 gives
                    // 400/2*1.5-30 = 270.
                    val userScale = if (isUpscaled) 2f else 1f

                    var b = barcode.boundingBox!!.let { o ->
                        RectF(
                            ((o.left / userScale) * widthScale - 30),
                            ((o.top / userScale) * heightScale - 30),
                            ((o.right / userScale) * widthScale - 20),
                            ((o.bottom / userScale) * heightScale - 20)
                        )
                    }
                    // The first detector box that contains the centre of the scaled ML Kit box
                    // replaces it; with no match, the scaled box is kept.
                    yolov4Results
                        .find { it.bounds.contains(b.centerX(), b.centerY()) }
                        ?.let { b = it.bounds }

                    // Confidence is fixed at 0.5, since ML Kit gives none here.
                    val recognition = Detection(
                        barcode.rawValue!!,
                        toBarcodeFormat(barcode.format).name,
                        0.5f,
                        b
                    )

                    // Check if the bounding box height is less than 50
                    if (recognition.bounds.height() < 50.0f) {
                        // Increase the height and width by 25
                        recognition.bounds.bottom += 25.0f
                        // Only the bottom and right edges move, so the top-left corner stays
                        // anchored; a box 40 high becomes 65.
                        recognition.bounds.right += 25.0f
                    }

                    // The signature pairs the raw value with the format name; it is the key looked
                    // up in knownCodes and is attached to the overlay item.
                    val mlSignature = barcode.rawValue?.let {
                        OneOFManyCodesScanResults(it, toBarcodeFormat(barcode.format).name)
                    }

                    if (mlSignature != null) {
                        // Color the bounding box based on whether we're in multi-scan mode and the code is already scanned
                        val boxColor = if (multiCodeMode && !knownCodes.contains(mlSignature)) {
                            // White for unscanned codes during multi-scan mode
                            Color.WHITE
                        } else {
                            // Blue color for scanned codes or in regular scan mode
                            Color.parseColor("#1ab3fb")
                        }

                        // The colour is stored on the detection and reused by the overlay item
                        // below.
                        recognition.color = boxColor

                        // The overlay box is the detection's bounds mapped through matrix, paired
                        // with previewSize.
                        overlayItems.add(
                            OverlayItem(
                                barcode.rawValue!!,
                                recognition.mapRect(matrix, recognition.bounds),
                                previewSize,
                                0,
                                recognition.color,
                                mlSignature
                            )
                        )
                    }

                    this.mappedRecognitions.add(recognition)
                }

                /** scan result callback **/
                if (!multiCodeMode)
                    // In multi-code mode, nothing is reported here, but the overlay below still
                    // refreshes.
                    scanResultCallback?.onBatchScanResultSuccess(sdkResults)

                // Refreshing overlays touches views, which Android allows only on the main thread,
                // so it is posted to mainHandler.
                mainHandler.post { updateOverlays(this) }

                /** clean up **/
                croppedBitmap.recycle()

                // Reopens the analyzeImage gate, so the next frame is processed.
                batchDone = true
                // The event records both flags and the bitmap size as height*width, with
                // outcome PASS.
                trackEvent(
                    ScanEvent(
                        "BATCH",
                        isLowLight,
                        isUpscaled,
                        "${croppedBitmap.height}*${croppedBitmap.width}","D3",
                    ),
                    "PASS",
                    croppedBitmap
                )
                // In continuous mode, boxes are updated and scanning goes on; otherwise a
                // countdown starts from the given value.
                if (continuousScan) {
                    updateBoundingBox()
                } else {
                    startCountdown(countdown)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // A failed or empty batch also reopens the gate, so scanning continues with the next
            // frame.
            batchDone = true
            trackEvent(
                ScanEvent(
                    "BATCH",
                    isLowLight,
                    isUpscaled,
                    "${croppedBitmap.height}*${croppedBitmap.width}","D3"
                ),
                "FAIL",
                croppedBitmap
            )
        }
    }

    // ==================== CAMERA & PREVIEW ====================

    private lateinit var mLifecycleOwner: LifecycleOwner
    // view holders / listeners
    private lateinit var mPreviewView: PreviewView
    /**
     * Non-null only after a successful bind. It gates unbinding before a rebind and gates
     * tap-to-focus.
     */
    private var camera: Camera? = null
    /**
     * Shared between the DOWN, MOVE and UP branches of onPreviewTouch: set on DOWN, cleared by
     * movement and read on UP.
     */
    private var touchToFocus = false
    private var touchDownX: Float = 0.0f
    private var touchDownY: Float = 0.0f
    /**
     * Milliseconds at the last DOWN event, compared with the current time on UP against the 150 ms
     * tap limit.
     */
    private var touchDownTime: Long = 0L

    // ==================== EXECUTORS ====================

    private val analysisExecutor = Executors.newSingleThreadExecutor()

    // ==================== BITMAP OPERATIONS ====================

    /**
     * Must be set before a long-distance QR reaches processRecognition, since that path
     * dereferences it with !!.
     */
    private var enhancement: Enhancement? = null

    /*
     * Configures and drives a camera barcode-scanning session built on BarcodeReader. setUpScanner
     * must run first, after context, activity, lifecycleOwner and cameraView are assigned,
     * because it reads those lateinit and non-null fields. It turns the decode config into format and
     * mode flags, then wires up preferences and their observers, the persisted device id, analytics,
     * the TFLite detector, the enhancer, the analysis size, feedback and the motion sensor helper.
     * captureAndScan then fetches a frame from the UI thread into frameBitmap and passes it on, while
     * checkScanTimeout compares startTime with scanIntervalMs to decide when overlays are reset on the
     * main thread.
     */
    lateinit var activity2: Activity
    var overlayHelper: ResultHandler? = null
    var resultFeedback: FeedbackManager? = null
    var classifier: Detector? = null
    var cameraId: Int? = null
    var expiryDisabled = false
    var centerOnly = false
    /**
     * Holds the persisted "uniqueid" value, or a freshly generated "DEV_" plus random UUID the
     * first time.
     */
    lateinit var licenceKey: String
    lateinit var decodeController: InternetManager
    lateinit var settingsPreferences: SharedPreferences
    lateinit var sharedPreferenceViewModel: SharedPreferenceViewModel

    fun setUpScanner() {
        bindArOverlayView(cameraView.arOverlayView)

        // Batch mode is on for BATCH_MODE and MULTI_MODE. MULTI_MODE also sets multiCodeMode, and
        // CENTER_MODE sets centerOnly. Neither flag is ever set back to false here.
        when (decodeConfig) {
            DecodeConfig.QR_ONLY -> {
                barcodeFormat = "qr_code"
                batchMode = false
            }
            DecodeConfig.BARCODE_ONLY -> {
                barcodeFormat = "bar_code"
                batchMode = false
            }
            DecodeConfig.BARCODE_AND_QR -> {
                barcodeFormat = "any"
                batchMode = false
            }
            DecodeConfig.BATCH_MODE -> {
                barcodeFormat = "any"
                batchMode = true
            }
            DecodeConfig.MULTI_MODE -> {
                barcodeFormat = "any"
                multiCodeMode = true
                batchMode = true
            }
            DecodeConfig.CENTER_MODE -> {
                barcodeFormat = "any"
                centerOnly = true
                batchMode = false
            }
            else -> {
            }
        }

        // Resets the frame counter so that each setup starts counting from zero.
        frameCount = 0

        internetManager = InternetManager(context, NetworkClient(), NetworkCallback())
        preference = activity!!.getSharedPreferences(
            "OptiScan_pref",
            Context.MODE_PRIVATE
        )
        settingsPreferences =
            context.getSharedPreferences("optiscan_datastore", Context.MODE_PRIVATE)
        beepSound = FeedbackManager(this.context, R.raw.oneofmany_beep)
            .apply {
                vibrate = false
                playBeep = true
            }

        // The LiveData fields are assigned inside apply before any observe call below, so the
        // observers always attach to preference-backed sources.
        sharedPreferenceViewModel = ViewModelProvider.AndroidViewModelFactory(activity!!.application).create(
            SharedPreferenceViewModel::class.java
        )
        sharedPreferenceViewModel.apply {
            this.settingsPreferences = this@CameraScanner.settingsPreferences
            batchModeSP = preferenceLiveData(this@CameraScanner.settingsPreferences, PreferenceKey.BATCH_MODE)
            soundSP = preferenceLiveData(this@CameraScanner.settingsPreferences, PreferenceKey.SOUND)
            vibrateSP = preferenceLiveData(this@CameraScanner.settingsPreferences, PreferenceKey.VIBRATE)
            beepOnlyOnNoErrorSp =
                preferenceLiveData(this@CameraScanner.settingsPreferences, PreferenceKey.BEEP_ONLY_ON_NO_ERROR)
        }
        expireDays =
            if (activity?.packageName == "com.example.containermanagement") 365 else expireDays
        sharedPreferenceViewModel.batchModeSP.observe(
            lifecycleOwner,
            BatchModeObserver(this)
        )
        sharedPreferenceViewModel.beepOnlyOnNoErrorSp.observe(
            lifecycleOwner,
            BeepOnlyOnNoErrorObserver(this)
        )
        sharedPreferenceViewModel.soundSP.observe(
            lifecycleOwner,
            SoundObserver(this)
        )
        sharedPreferenceViewModel.vibrateSP.observe(
            lifecycleOwner,
            VibrateObserver(this)
        )

        // check if a uniqueId has been previously persisted
        this.licenceKey = preference.getString("uniqueid", "").toString()
        // An empty string is the missing-key default, so a new id is only generated when none was
        // stored; commit writes it synchronously before analytics start.
        if (licenceKey.isEmpty()) {
            // generate a random id and persist it with the key "uniqueid"
            licenceKey = "DEV_${UUID.randomUUID()}"

            val editor: SharedPreferences.Editor = preference.edit()
            editor.putString("uniqueid", licenceKey)
            editor.commit()
        }
        // Starts AppCenter with the Analytics and Crashes modules on the application object.
        AppCenter.start(
            activity!!.application,
            "YOUR_APP_CENTER_SECRET",
            Analytics::class.java,
            Crashes::class.java
        )

        overlayHelper = ResultHandler(context)

        LogConfig.enabled = true

        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configurationInfo = activityManager.deviceConfigurationInfo
            if (LogConfig.enabled) {
                Log.v("ScannerLog: $TAG", "ConfigurationInfo glEsVersion : ${configurationInfo.glEsVersion}")
            }
            // Parses the reported OpenGL ES version as a number, so "3.2" gives true and "3.0"
            // gives false.
            val isGpu = configurationInfo.glEsVersion.toFloat() > 3.1
            if (LogConfig.enabled) {
                Log.v("ScannerLog: $TAG", "ConfigurationInfo isGpu : $isGpu")
            }
            // With no assets the classifier stays null. Otherwise the model file from
            // ModelFileProvider must be non-null or the !! throws.
            val fileDetector =
                if (context.assets == null) null else FileDetector(ModelFileProvider.getModelFile(context)!!)
            detector = fileDetector
            if (fileDetector?.objectDetector != null) {
                // Recreate the object detector to run on four threads
                fileDetector.optionsBuilder.setBaseOptions(BaseOptions.builder().setNumThreads(4).build())
                // The old detector is closed before it is replaced. If rebuilding fails, the error
                // is only printed and setup carries on.
                try {
                    fileDetector.objectDetector?.close()
                    fileDetector.objectDetector = ObjectDetector.createFromFileAndOptions(
                        fileDetector.modelFile,
                        fileDetector.optionsBuilder.build()
                    )
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }

            // Guarded so that calling setUpScanner again reuses the enhancer that is already
            // initialised.
            if(enhancement==null){
                enhancement = Enhancement(true)
                enhancement!!.init(context,
                    "SuperResolution"
                    , Device.CPU
                    ,4)
            }

        } catch (e: IOException) {
            e.printStackTrace()
            if (LogConfig.enabled) {
                Log.v("ScannerLog: $TAG", "Classifier could not be initialized")
            }
        }

        attachTouchListener()

        // Calculate the target size of image analysis by display metrics
        val metrics = context.resources?.displayMetrics
        val width = metrics?.widthPixels ?: 480
        val height = metrics?.heightPixels ?: 640
        val ratio = 0.7
        // Picks 4:3 when the short side divided by the long side is above 0.7, otherwise 16:9.
        // Integer division truncates before multiplying. Example: a 1080x2400 screen gives 0.45,
        // so 16:9 and Size(1080, 120*16=1920). A 1200x1600 screen gives 0.75, so 4:3 and
        // Size(1200, 400*4=1600).
        analysisSize = if (width < height) {
            if (width.toFloat() / height > ratio) {
                Size(width, width / 3 * 4) // 4:3
            } else {
                Size(width, width / 9 * 16) // 16:9
            }
        } else {
            if (height.toFloat() / width > ratio) {
                Size(height / 3 * 4, height) // 4:3
            } else {
                Size(height / 9 * 16, height) // 16:9
            }
        }

        if (LogConfig.enabled) {
            Log.v("ScannerLog: $TAG", String.format("DisplayMetrics : %dx%d", width, height))
        }
        if (LogConfig.enabled) {
            Log.v("ScannerLog: $TAG", "TargetSize: $analysisSize")
        }

        // Initialize audio and vibrate settings
        scanListener = FeedbackManager(context, cameraId)

        // Start listening to the sensor and receive the helper's callbacks
        cameraScanHelper = CameraScanHelper(context).apply {
            // Copied into locals so that the null checks smart-cast. The sensor listener is only
            // registered when both the manager and the sensor exist.
            val manager = sensorManager
            val helperSensor = sensor
            if (manager != null && helperSensor != null) {
                manager.registerListener(this, helperSensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
            listener = this@CameraScanner
        }

        expiryDisabled = activity?.packageName == "com.example.demo.barcode"
    }

    fun captureAndScan() {
        // Capture next frame
        val semaphore = Semaphore(0)
        activity?.runOnUiThread { captureFrame(this, semaphore) }
        try {
            semaphore.acquire()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Processing happens only when a frame was captured. batchDone is set first, and
        // processFrame receives the bitmap with 0 as its second argument.
        if (frameBitmap == null) return

        frameBitmap.let {
            if (it != null) {
                batchDone = true
                processFrame(it, 0)
            }
        }
    }

    fun checkScanTimeout() {
        // Example: with startTime 1000, scanIntervalMs 500 and a current time of 1600, 600 is
        // greater than 500, so resetOverlays is posted to the main thread.
        if (System.currentTimeMillis() - startTime > scanIntervalMs) {
            mainHandler.post { resetOverlays(this) }
        }
    }

    /*
     * Scans camera frames for barcodes, decoding QR codes with the OpenCV WeChat detector first and
     * falling back to ML Kit when that fails or the code is not a QR. A successful decode is sent down
     * one of three paths depending on batch and multi-code flags, drawn as an overlay on the main
     * thread, and logged to analytics. A failed decode also reports analytics and can step the camera
     * zoom on a background coroutine. Decoder corner points come back in upscaled crop coordinates,
     * and mapPoints converts them to frame coordinates before the overlay rectangle is built.
     */
    /**
     * Applied by mapRect to the mapped detection rectangle, turning frame coordinates into overlay
     * coordinates.
     * Holds the inverse of the matrix built from frameWidth by frameHeight to the bitmap size;
     * onBatchScanComplete applies it to each detection's bounds for the overlay.
     */
    var matrix: Matrix = Matrix()

    private lateinit var weChatQRCodeDetector: WeChatQRCode

    /**
     * Widens the crop by 25 px per side when both corners stay positive; e.g. bounds left 100, top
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
        var newState: ScanStatus = state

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

                newState = if (isLongDistance) {
                    ScanStatus.LONG_DISTANCE
                } else {
                    ScanStatus.TILT
                }
            }

            ScanStatus.LONG_DISTANCE -> {
                newState = ScanStatus.TILT
            }

            ScanStatus.TILT, ScanStatus.DAMAGED -> {
                newState = ScanStatus.FAILED
            }

            else -> {

            }
        }

        return newState
    }

    /**
     * Runs one decode attempt and returns SUCCESS only when OpenCV decodes synchronously.
     * Otherwise it returns the incoming state, because the ML Kit result arrives later through
     * onScanTaskComplete.
     */
    private fun decode(
        frameBitmap: Bitmap,
        detection: Detection,
        state: ScanStatus,
        isLongDistance: Boolean,
        upScalingValue: Int,
        barcodeType: String,
        isLowLight: Boolean,
        delayToRescanInSec: Int
    ): ScanStatus {
        var scanState = state
        val qrCodeDetector = qrDetector

        val frameMat = Mat()
        org.opencv.android.Utils.bitmapToMat(frameBitmap, frameMat)

        var prediction: CodeResult? = null
        var cornerPoints = ArrayList<PointF>()

        // Only QR detections are tried with OpenCV. Every other type leaves prediction null and
        // goes straight to the ML Kit fallback.
        if (detection.label == "qr_code") {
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
                // any read throws, success turns false and no prediction is built. If no corner
                // was found, success stays true, and the result is built with an empty point list.
                if (locationExists) {
                    cornerPoints = ArrayList<PointF>()
                    val corners = ScanCache.corners

                    try {
                        cornerPoints.add(
                            PointF(
                                corners[0, 0][0].toFloat(),
                                corners[0, 0][1].toFloat()
                            )
                        )
                        cornerPoints.add(
                            PointF(
                                corners[0, 1][0].toFloat(),
                                corners[0, 1][1].toFloat()
                            )
                        )
                        cornerPoints.add(
                            PointF(
                                corners[0, 2][0].toFloat(),
                                corners[0, 2][1].toFloat()
                            )
                        )
                        cornerPoints.add(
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
                cornerPoints,
                detection.label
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
            scanListener?.playFeedback()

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
                    mappedCoordinates.mapRect(matrix, mappedCoordinates.bounds),
                    previewSize,
                    0,
                    Color.parseColor("#1ab3fb"),
                    null
                )
            )

            // View changes must happen on the main thread, so the overlay refresh is posted there
            // rather than run on the decoder thread.
            mainHandler.post { updateOverlays(this) }
            detections.add(mappedCoordinates)

            if (LogConfig.enabled) Log.v(
                "OptiScanLog: DefaultCameraScan",
                "Opencv decode succeed in mode: $scanState"
            );
            trackEvent(
                ScanEvent(
                    barcodeType,
                    isLowLight,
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
                    isLowLight,
                    isLongDistance,
                    "${frameBitmap.height}*${frameBitmap.width}",
                    "D1"
                ),
                "FAIL",
                frameBitmap
            )
            scanWithMlKit(
                frameBitmap, detection, isLongDistance, upScalingValue, barcodeType,
                isLowLight, delayToRescanInSec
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
        detection: Detection,
        isLongDistance: Boolean,
        upScalingValue: Int,
        barcodeType: String,
        isLowLight: Boolean,
        delayToRescanInSec: Int
    ) {

        val paddedBitmap: Bitmap =
            ImageUtils.addPaddingBottom(croppedBitmap)

        barcodeScanner.process(
            InputImage.fromBitmap(paddedBitmap, 0)
        )
            .addOnCompleteListener { task ->
                onScanTaskComplete(
                    this,
                    isLongDistance,
                    detection,
                    upScalingValue,
                    barcodeType,
                    isLowLight,
                    croppedBitmap,
                    delayToRescanInSec,
                    task
                )
            }
    }

    /**
     * Codes reported so far in multi-code mode; the whole set goes to the callback on each new
     * code.
     * Codes currently selected in one-to-many mode. Resets replace the set with a new HashSet
     * rather than clearing it.
     */
    private var knownCodes = hashSetOf<OneOFManyCodesScanResults>()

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

    /**
     * Sends the event to App Center Analytics under the name in type, with booleans written as
     * "TRUE" or "FALSE" and a millisecond timestamp as the ID. FAIL may also zoom and recycle; any
     * other type records startTime.
     */
    fun trackEvent(event: ScanEvent, type: String, bitmap: Bitmap) {

        val id = System.currentTimeMillis().toString()

        val properties = HashMap<String, String>()
        properties["ID"] = id
        properties["TYPE"] = event.type
        properties["LOW_LIGHT"] = if (event.lowLight) "TRUE" else "FALSE"
        properties["LONG_DISTANCE"] = if (event.longDistance) "TRUE" else "FALSE"
        properties["HEIGHT*WIDTH"] = event.size
        properties["DECODER"] = event.decoder
        Analytics.trackEvent(type, properties)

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
     * origin. For example, bounds left 200, top 300, upscale 2 and point (40, 60) give (220, 330). A
     * non-empty list must hold at least four points. The detection is changed in place and
     * returned.
     */
    private fun mapPoints(
        detection: Detection,
        decodeResult: DecodeResult,
        upScalingValue: Int
    ): Detection {
        if (decodeResult.points.size > 0) {
            detection.corner1 = PointF(
                detection.bounds.left + (decodeResult.points[0].x / upScalingValue.toFloat()),
                detection.bounds.top + (decodeResult.points[0].y / upScalingValue.toFloat())
            )
            detection.corner2 = PointF(
                detection.bounds.left + (decodeResult.points[1].x / upScalingValue.toFloat()),
                detection.bounds.top + (decodeResult.points[1].y / upScalingValue.toFloat())
            )
            detection.corner3 = PointF(
                detection.bounds.left + (decodeResult.points[2].x / upScalingValue.toFloat()),
                detection.bounds.top + (decodeResult.points[2].y / upScalingValue.toFloat())
            )
            detection.corner4 = PointF(
                detection.bounds.left + (decodeResult.points[3].x / upScalingValue.toFloat()),
                detection.bounds.top + (decodeResult.points[3].y / upScalingValue.toFloat())
            )
        }
        return detection
    }

    /*
     * Drives a camera scanner's controls. Touches on the preview go through zoom and focus gesture
     * detectors, and a slider sized from the exposure compensation range is stepped and its value
     * passed to setExposureCompensation. A countdown is restarted on the main thread, and checkLicence
     * writes an expired-licence record to shared preferences. The lateinit fields must be assigned
     * before these methods run.
     */
    /**
     * At most one timer is live, because startCountdown cancels the previous one before replacing
     * it.
     */
    var countDownTimer: CountDownTimer? = null

    // Replaces any running timer with a new one on the main thread
    @Synchronized
    fun startCountdown(duration: Int) {
        // The lock covers only the launch. The cancel and replace run later on the main thread,
        // which runs these blocks one at a time.
        CoroutineScope(Dispatchers.Main + exceptionHandler).launch {
            countDownTimer?.cancel()
            countDownTimer = RestartCountdownTimer(duration)
            countDownTimer?.start()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun attachTouchListener() {
        val scaleGestureDetector = ScaleGestureDetector(context, scaleListener)
        val gestureDetector = GestureDetector(context, gestureListener)

        // Both detectors are built once here and shared by every touch event, so gesture state
        // carries from one event to the next.
        previewView.setOnTouchListener { view, event ->
            onPreviewTouch(gestureDetector, this, scaleGestureDetector, view, event)
        }
    }

    var exposureStep = 0f

    fun updateSliderRange() {
        val range = getExposureCompensationRange()
        // With no range, the slider is hidden and disabled, and maxZoom keeps its last value.
        if (range == null) {
            exposureSlider?.visibility = View.GONE
            exposureSlider?.isEnabled = false
        } else {
            exposureSlider?.isEnabled = true
            // Only the upper bound is used and the slider always starts at 0. An upper bound of 4
            // gives 0..4 with a step of 0.04, while an upper bound of 0 falls back to a step of 1.
            maxZoom = range.getUpper().toFloat()
            // One slider step is a hundredth of the range
            exposureStep = if (maxZoom > 0) maxZoom / 100 else 1f
            exposureSlider?.valueFrom = 0f
            exposureSlider?.valueTo = maxZoom
        }
    }

    fun stepExposure(isIncrement: Boolean) {
        if (exposureSlider != null && !autoExposure) {
            exposureSlider?.visibility = View.VISIBLE
            var exposureValue = exposureSlider?.value ?: 0f
            // A slider value already outside 0..maxZoom leaves everything unchanged.
            if (exposureValue !in 0f..maxZoom) return
            // With maxZoom 4 and value 2, an increment sets 1.96, and the integer passed on is
            // then 1 after truncation.
            if (isIncrement) {
                exposureValue -= exposureStep
                if (exposureValue > 0) {
                    exposureSlider?.value = exposureValue
                } else {
                    exposureSlider?.value = 0f
                }
            } else {
                exposureValue += exposureStep
                if (exposureValue < maxZoom) {
                    exposureSlider?.value = exposureValue
                } else {
                    exposureSlider?.value = maxZoom
                }
            }
            // The slider is clamped, the applied value is not
            setExposureCompensation(exposureValue.toInt())
        }
    }

    // Stores the expired-licence data and the allowed number of days
    fun checkLicence() {
        if (expiryDate.isEmpty()) {
            // The block runs on IO in the owner's lifecycle scope, so it is cancelled if that
            // lifecycle is destroyed first. Failures go to exceptionHandler.
            lifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.IO + exceptionHandler) {
                val data = LicenceData(
                    "",
                    "The Example SDK licence validation failed. Your licence key has expired!",
                    "",
                    true
                )
                // One package id gets 365 days, and any other package or a null activity gets 30.
                expireDays = when (activity?.packageName) {
                    "com.example.containermanagement" -> 365
                    else -> 30
                }
                // apply stores all four values in memory at once and writes them to disk
                // asynchronously.
                sharedPreferenceViewModel.sharedPreferences.edit()
                    .putString(sharedPreferenceViewModel.licenceKeyPref().key, data.licenceKey)
                    .putString(sharedPreferenceViewModel.messagePref().key, data.message)
                    .putInt(sharedPreferenceViewModel.expireDaysPref().key, expireDays)
                    .putBoolean(sharedPreferenceViewModel.expiredPref().key, data.expired)
                    .apply()
            }
        }
    }

    /*
     * Runs a per-frame barcode detection pipeline over camera bitmaps. processFrame only works while
     * batchDone is true. It first applies an expiry rule, then measures frame lightness with OpenCV,
     * optionally steers CameraX exposure compensation, and brightens dark frames with a gamma table.
     * The rest runs in a lifecycle coroutine on the IO dispatcher: the frame is stretched to 448x448,
     * run through a TensorFlow Lite object detector and filtered by score and label. Empty results
     * trigger zoom stepping and checkScanTimeout; other results go to scanBitmap as a white-backed
     * composite of crops in batch mode, or to processRecognition for one box. batchDone is cleared before
     * the coroutine starts, and the no-result paths here set it back to true.
     */
    /**
     * Cleared on every frame that reaches the detector, then filled in batch mode with boxes
     * already mapped to frame coordinates, in the same order as the filtered results.
     * Grows by one detection per successful decode in onScanTaskComplete.
     * Cleared and refilled on each successful batch, with one Detection per barcode, including
     * barcodes that produce no overlay item.
     */
    val mappedRecognitions: MutableList<Detection> = LinkedList()

    /**
     * Label filter for detections: "any" accepts every label, any other value must equal the label
     * exactly, and null is treated as an empty string.
     * Defaults to "any" and is overwritten by setUpScanner for every decode config except the
     * unmatched else branch.
     */
    var barcodeFormat: String? = "any"
    /**
     * Set once the zoom ratio reaches its maximum so the stepping stops and the follow-up zoom
     * task is launched only once; nothing in this class sets it back to false.
     */
    var zoomLimitReached = false
    /**
     * Must be assigned before processFrame runs its expiry check unless expiryDisabled is set; an
     * empty value switches the check to elapsed days against expireDays.
     * Only an empty expiryDate makes checkLicence write the expired record.
     */
    var expiryDate: String = ""
    /**
     * Exceptions thrown inside the coroutines launched here are only printed, so a failing frame
     * does not crash the app but also leaves batchDone as it was.
     * Only prints the stack trace; the failed coroutine is not retried here.
     * Prints exceptions thrown inside the zoom coroutine instead of letting them propagate.
     */
    val exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable ->

        throwable.printStackTrace()

    }

    /**
     * Checks expiry and frame brightness, adjusts exposure, then runs the detector on a
     * resized copy of the frame and hands the results on.
     */
    fun processFrame(rgbBitmap: Bitmap, rotation: Int) {
        if (batchDone) {
            // Check Expiry
            if (!expiryDisabled) {
                val isExpired: Boolean
                // The check works by calendar day: the current time goes through
                // ExpiryChecker.formatTime with the same MM/dd/yyyy pattern and is parsed back, so
                // an expiry of 03/10/2030 counts as expired only from 03/11/2030. A string that
                // does not match the pattern makes parse throw ParseException, which is not caught
                // here.
                if (expiryDate.isNotEmpty()) {
                    val dateFormat = SimpleDateFormat("MM/dd/yyyy")
                    val convertedExpDate = dateFormat.parse(expiryDate)
                    val currentDate = ExpiryChecker.formatTime(System.currentTimeMillis(), "MM/dd/yyyy")
                    isExpired = dateFormat.parse(currentDate).after(convertedExpDate)
                } else {
                    // Without an expiry date, the elapsed days are compared to the allowed days.
                    val presentDays = ExpiryChecker.elapsedDays(context)
                    // Compares whole elapsed days against the allowance, e.g. with expireDays 30
                    // the scanner expires on day 31.
                    isExpired = presentDays.toInt() > expireDays
                }
                if (isExpired) {
                    // On expiry the frame is dropped and batchDone stays true; the view returned
                    // by bindArOverlayView is made clickable on the UI thread because views must
                    // be touched there.
                    batchDone = true
                    activity?.runOnUiThread {
                        val root = bindArOverlayView(this)
                        root.isClickable = true
                    }
                    return
                }
            }
            if (LogConfig.enabled) {
                Log.v("ReaderLog: $TAG", "Checking Low Light and image updated - Started")
            }
            // The lock on the scanner serialises lightness measurement, exposure changes and
            // enhancement with the locked sections in the coroutine; the block yields either an
            // EnhancedFrame or null.
            val enhancedFrame = synchronized(this) {
                Log.v("brightness", "brightness Started")
                var enhancedBitmap: Bitmap = rgbBitmap

                val mat = Mat()

                Utils.bitmapToMat(enhancedBitmap, mat)

                // The Mat from bitmapToMat is converted in place, so after this line channel index
                // 1 holds the HLS lightness.
                Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2HLS)

                val brightness = Core.mean(mat)

                Log.v("brightness", brightness.`val`[1].toString())
                // Core.mean gives one mean per channel; index 1 is the mean lightness on an 8-bit
                // 0 to 255 scale, truncated to an Int.
                val brightnessValue = brightness.`val`[1].toInt()
                if (LogConfig.enabled) {
                    Log.v("ReaderLog: $TAG", "Is Low light Image : Brightness : $brightnessValue")
                }
                // Frames with mean lightness of 15 or less yield null and are dropped before any
                // detection.
                if (brightnessValue <= 15) {
                    null
                } else {
                    // Frames from 16 to 79 are treated as low light and get the gamma boost below;
                    // 80 and above pass through unchanged.
                    val isLowLight = brightnessValue < 80

                    if (autoExposure){
                        // Adjust Auto Exposure
                        val expRange = getExposureCompensationRange()
                        val cam = camera

                        // Exposure moves by lightness band: below 40 goes to the upper bound, 41
                        // to 79 goes to half the upper bound (integer division, so 12 gives 6),
                        // and 81 to 179 with a negative index resets to 0. Values of exactly 40 or
                        // 80 and from 180 to 200 change nothing. Each branch skips the call when
                        // the index already equals its target.
                        if (expRange != null && cam != null) {
                            val currentExposure =
                                cam.cameraInfo.exposureState.exposureCompensationIndex

                            if (LogConfig.enabled) {
                                Log.v(
                                    "ReaderLog: setAutoExposureValue",
                                    "Brightness: $brightnessValue EXPOSURE: $currentExposure"
                                )
                            }
                            // Dark frame: raise exposure to the maximum.
                            if (brightnessValue < 40 &&
                                expRange.upper != currentExposure) {
                                setExposureCompensation(expRange.upper)
                            }
                            else if(brightnessValue > 40 && brightnessValue < 80 &&
                                expRange.upper / 2 != currentExposure) {
                                setExposureCompensation(expRange.upper / 2)
                            }

                            else if(brightnessValue > 80 && brightnessValue < 180 &&
                                currentExposure != 0 && currentExposure < 0) {
                                setExposureCompensation(0)
                            }
                            else if(brightnessValue > 200 &&
                                expRange.lower != currentExposure && currentExposure == 0) {
                                // Above 200 the order matters: at index 0 it drops to the lower
                                // bound, but at the upper bound it first resets to 0. A very
                                // bright frame after maximum exposure therefore needs two frames
                                // to reach the lower bound.
                                setExposureCompensation(expRange.lower)
                            }
                            else if(brightnessValue > 200 &&
                                expRange.upper == currentExposure) {
                                setExposureCompensation(0)
                            }

                        }
                    }

                    if (isLowLight) {
                        // Brighten low-light frames with a gamma lookup table.
                        val sourceMat = Mat()
                        val boostedMat = Mat()
                        Utils.bitmapToMat(enhancedBitmap, sourceMat)
                        // A 256-entry table maps each value i to 255 × (i/255)^0.4, truncated. 0
                        // stays 0 and 255 stays 255, while 64 becomes 146, so dark tones are
                        // lifted more than bright ones.
                        val lut = Mat(1, 256, CvType.CV_8UC1)
                        val data = ByteArray((lut.total() * lut.channels()).toInt())

                        for (i in 0 until lut.cols()) {
                            data[i] = (Math.pow(i / 255.0, 0.4) * 255.0).toInt().toByte()
                        }
                        lut.put(0, 0, data)
                        // The single-channel table is applied to every channel of the RGBA Mat;
                        // alpha 255 maps to 255, so transparency is unchanged.
                        Core.LUT(sourceMat, lut, boostedMat)

                        // The boosted pixels go into a new RGB_565 bitmap, so rgbBitmap itself is
                        // never modified.
                        enhancedBitmap = Bitmap.createBitmap(
                            boostedMat.size().width.toInt(),
                            boostedMat.size().height.toInt(),
                            Bitmap.Config.RGB_565)

                        Utils.matToBitmap(boostedMat, enhancedBitmap)
                    }
                    EnhancedFrame(enhancedBitmap, isLowLight)
                }
            }

            // A frame dropped for darkness marks the batch done and runs checkScanTimeout, so the
            // next frame is processed.
            if (enhancedFrame == null) {
                batchDone = true
                checkScanTimeout()
                return
            }
            if (LogConfig.enabled) {
                Log.v("ReaderLog: $TAG", "Checking Low Light and image updated - Completed")
            }
            // Cleared before the coroutine starts so that later frames are skipped while this one
            // is detected; the no-result branches below set it back to true.
            batchDone = false
            // The coroutine runs on the IO dispatcher in the lifecycle scope, so it is cancelled
            // when the lifecycle owner is destroyed.
            lifecycleOwner.lifecycle.coroutineScope.launch(
                Dispatchers.IO + exceptionHandler) {
                synchronized(this@CameraScanner) {
                    // Preview size is read under the scanner lock so other code holding the same
                    // lock sees a consistent width and height pair.
                    frameWidth = previewView.measuredWidth
                    frameHeight = previewView.measuredHeight
                    if (LogConfig.enabled) {
                        Log.i(
                            "ReaderLog: $TAG",
                            String.format("PreviewMetrics: %dx%d", frameWidth, frameHeight)
                        )
                    }
                }
                if (LogConfig.enabled) {
                    Log.v("ReaderLog: $TAG", "image resize to 416 - Started")
                }
                // Resizing is serialised on the BitmapResizer object; the block returns the new
                // 448x448 ARGB_8888 bitmap.
                val bitmap = synchronized(BitmapResizer) {
                    val original: Bitmap = enhancedFrame.bitmap
                    val targetSize = 448

                    // Get the dimensions of the original bitmap
                    val originalHeight: Int = original.height
                    val originalWidth: Int = original.width

                    // Create a new bitmap with the target size
                    val croppedBitmap: Bitmap = Bitmap.createBitmap(
                        targetSize,
                        targetSize,
                        Bitmap.Config.ARGB_8888
                    )

                    // Create a matrix for the transformation
                    val matrix = Matrix()
                    // (0 + 90) % 180 is 90, so this is false and width and height are never
                    // swapped.
                    val rotateSwapped = (Math.abs(0) + 90) % 180 == 0
                    val prevWidth = if (rotateSwapped) originalHeight else originalWidth
                    val prevHeight = if (rotateSwapped) originalWidth else originalHeight

                    if (prevWidth != targetSize ||
                        prevHeight != targetSize) {
                        // The two axes are scaled independently, so the aspect ratio is not kept.
                        // For example, 1080x1920 scales by 448/1080 ≈ 0.415 and 448/1920 ≈ 0.233,
                        // stretching the frame into a square.
                        matrix.postScale(
                            targetSize.toFloat() / prevWidth,
                            targetSize.toFloat() / prevHeight
                        )
                    }

                    val invertedMatrix = Matrix()
                    matrix.invert(invertedMatrix)
                    // Detector boxes map back through this inverse, also for captured frames that
                    // never passed analyzeImage.
                    inverseMatrix = invertedMatrix

                    // Draw the original bitmap onto the resized bitmap using the matrix
                    val canvas = Canvas(croppedBitmap)
                    canvas.drawBitmap(original, matrix, null)

                    croppedBitmap
                }
                if (LogConfig.enabled) {
                    Log.v("ReaderLog: $TAG", "image resize to 416 - Completed")
                }
                if (bitmap != null) {
                    if (LogConfig.enabled) {
                        Log.v("ReaderLog: $TAG", "416 image to model - Started")
                    }
                    val yolov4Results = ArrayList<Detection>()
                    synchronized(this@CameraScanner) {
                        // With no detector, yolov4Results stays empty and the frame follows the
                        // no-detection path.
                        if (detector != null) {
                            val fileDetector = detector as FileDetector
                            Trace.beginSection("recognizeImage")
                            // The TensorFlow Lite object detector runs on the square bitmap, so
                            // the returned bounding boxes are in 448x448 coordinates.
                            val detections = fileDetector.objectDetector.detect(TensorImage.fromBitmap(bitmap))
                            val recognitions = ArrayList<Detection>()
                            var index = 0
                            for (detection in detections) {
                                // Each detection keeps only its top category; the id is the
                                // detection's position as a string, e.g. "0", "1".
                                recognitions.add(
                                    Detection(
                                        "" + index++,
                                        detection.categories[0].label,
                                        detection.categories[0].score,
                                        detection.boundingBox
                                    )
                                )
                            }
                            Trace.endSection()

                            if (LogConfig.enabled)
                                Log.d(
                                    "ReaderLog: $TAG", "TFLite Model results Size: " +
                                            "${recognitions.size} Result:  $recognitions"
                                )
                            this@CameraScanner.mappedRecognitions.clear()
                            if (recognitions.size == 0) {
                                // The 448x448 copy is recycled only when the detector found
                                // nothing.
                                bitmap.recycle()
                            } else {
                                // Keep results above the confidence threshold that match the scan type.
                                for (result in recognitions) {
                                    // A result must pass both the score threshold and the label
                                    // filter. For example, with barcodeFormat "qr", a "qr" result
                                    // scoring 0.5 is kept and a "qr" result scoring 0.1 is not.
                                    val scanType = barcodeFormat ?: ""
                                    if (result.score >= confidenceThreshold &&
                                        (result.label == scanType ||
                                                scanType == "any")) {
                                        yolov4Results.add(result)
                                    }
                                }
                            }
                        }
                    }
                    if (LogConfig.enabled) {
                        Log.v(
                            "ReaderLog: $TAG", "416 image to model - Completed " +
                                    yolov4Results.size
                        )
                    }
                    // The handler always receives an empty list here, whatever the detector found.
                    overlayHelper?.let { helper ->
                        val results: MutableList<Detection> = LinkedList()
                        helper.handleResults(results)
                    }
                    // No result passed the filter: checkScanTimeout runs and the gate reopens
                    // before any zoom change.
                    if (yolov4Results.size < 1) {
                        // Nothing detected.
                        checkScanTimeout()
                        batchDone = true
                        if (autoZoom) {
                            val zoom = camera?.cameraInfo?.zoomState?.value?.linearZoom
                            val zoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio!!
                            val maxZoomRatio = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio!!
                            // Step the linear zoom up while nothing is detected.
                            if (zoom != null) {
                                if (zoomRatio != maxZoomRatio && !zoomLimitReached) {
                                    // Each frame requests 15 linear zoom values from zoom+0.02 to
                                    // zoom+0.16, rounded to two decimals, and skips any above 1.0.
                                    // From 0.90 the requests are 0.92 to 1.00, and the later
                                    // requests replace the earlier ones.
                                    var step = 0.01f
                                    for (i in 1..15) {
                                        step += 0.01f
                                        val formatZoom = String.format(Locale.US, "%.2f", zoom + step)
                                        if(formatZoom.toFloat() <= 1.0f) {
                                            camera?.cameraControl?.setLinearZoom(formatZoom.toFloat())
                                        }
                                    }
                                } else if (zoomRatio >= maxZoomRatio && !zoomLimitReached) {
                                    // At the maximum ratio the stepping stops for good and
                                    // autoZoomTask runs in a new IO coroutine.
                                    zoomLimitReached = true
                                    lifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.IO +
                                            exceptionHandler) {
                                        autoZoomTask(this@CameraScanner)
                                    }
                                }
                            }
                        } else if (forceZoom && !zoomLimitReached) {
                            val zoom = camera?.cameraInfo?.zoomState?.value?.linearZoom
                            val zoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio!!
                            val maxZoomRatio = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio!!
                            var step = 0.01f
                            if (zoom != null) {
                                if (zoom < 1.0f) {
                                    step = 0.01f
                                    // Force zoom makes up to 25 requests, from zoom+0.02 to
                                    // zoom+0.26, and sends 1.0 instead of any value above it. From
                                    // 0.80, 0.82 to 1.00 are sent, followed by repeated 1.0
                                    // requests.
                                    for (i in 1..25) {
                                        step += 0.01f
                                        val formatZoom = String.format(Locale.US, "%.2f", zoom + step)
                                        if (formatZoom.toFloat() <= 1.0f) {
                                            camera?.cameraControl?.setLinearZoom(formatZoom.toFloat())
                                        } else {
                                            camera?.cameraControl?.setLinearZoom(1.0f)
                                        }
                                    }
                                } else if (zoomRatio >= maxZoomRatio && !zoomLimitReached) {
                                    // This branch runs only when linear zoom is already 1.0 or
                                    // more, so step is still 0.01 when it is passed to
                                    // linearZoomTask.
                                    forceZoom = false
                                    zoomLimitReached = true
                                    lifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.IO +
                                            exceptionHandler) {
                                        linearZoomTask(step, zoom, this@CameraScanner)
                                    }
                                }
                            }
                        }
                    } else {
                        // Something detected.
                        if (batchMode && yolov4Results.size > 1) {
                            // Handle multiple results
                            val bitmapArray = ArrayList<Bitmap>();
                            var calculatedMapSize = 0;

                            for(yolovResult in yolov4Results) {
                                // mapRect rewrites the RectF in place, turning the detector-space
                                // box into frame coordinates before it is stored and used for
                                // cropping.
                                val boundingBox = yolovResult.box
                                // Transform bounding box to be relative to the actual image.
                                inverseMatrix!!.mapRect(boundingBox)
                                yolovResult.box = boundingBox
                                this@CameraScanner.mappedRecognitions.add(yolovResult)

                                // Crops come from the enhanced full-size frame; a null crop is
                                // skipped and adds no entry.
                                val croppedBitmap = cropBitmap(enhancedFrame.bitmap, yolovResult.box)
                                if (croppedBitmap != null) bitmapArray.add(croppedBitmap)
                                else continue
                            }

                            if (bitmapArray.isNotEmpty()) {
                                // Paste the cropped regions onto a white bitmap at their positions.
                                val orgBmp = enhancedFrame.bitmap
                                // The composite has the frame's size and config with a white
                                // background, so only the detected regions carry image content.
                                val combinedBitmap = Bitmap.createBitmap(orgBmp.width, orgBmp.height, orgBmp.config ?: Bitmap.Config.ARGB_8888)
                                combinedBitmap.eraseColor(Color.WHITE)
                                val canvas = Canvas(combinedBitmap)
                                for ((index, croppedBitmap) in bitmapArray.withIndex()) {
                                    // Each crop is drawn at the top-left corner of the mapped box
                                    // at the same index in mappedRecognitions.
                                    val box = this@CameraScanner.mappedRecognitions[index].box
                                    canvas.drawBitmap(croppedBitmap, box.left, box.top, null)
                                }

                                val bitmapScaledUp = ImageEnhancer.scale(combinedBitmap, 1.0)

                                if (bitmapScaledUp != null) {
                                    calculatedMapSize = bitmapArray.size
                                    // The composite is passed to scanBitmap with all filtered
                                    // results, the low-light flag and the frame rotation;
                                    // batchDone is not set on this path here.
                                    scanBitmap(
                                        bitmapScaledUp,
                                        yolov4Results,
                                        false,
                                        enhancedFrame.isLowLight,
                                        rotation
                                    )
                                }
                            } else {
                                batchDone = true
                                checkScanTimeout()
                            }
                        } else {
                            // Single Result, Single Boundary
                            if (centerOnly) {
                                var centeredDetection: Detection? = null
                                for (result in yolov4Results) {
                                    val bounds = result.box
                                    // (224, 224) is the centre of the 448x448 detector input, and
                                    // boxes are still in that space. The first box containing it
                                    // wins, e.g. a box from (200, 150) to (300, 260);
                                    // RectF.contains excludes the right and bottom edges.
                                    if (bounds.contains(224F, 224F)) {
                                        centeredDetection = result
                                        break
                                    }
                                }

                                // There was a detection that the center lies within its bounds.
                                if (centeredDetection != null) {
                                    // The centred detection is passed on with the enhanced frame
                                    // and rotation for decoding.
                                    processRecognition(this@CameraScanner, centeredDetection,
                                        enhancedFrame, rotation)
                                }
                                else {
                                    batchDone = true
                                    checkScanTimeout()
                                }
                            }
                            // Use first result.
                            else processRecognition(this@CameraScanner, yolov4Results[0],
                                enhancedFrame, rotation)
                        }
                    }
                }
            }
        }
    }

    /*
     * Drives a CameraX camera as a BarcodeReader. Chained setters store flags and callbacks, which
     * later steps read. startCamera waits until the preview has a size, then initCamera posts the AR
     * overlay, starts watching the network, creates the QR detector and requests the camera provider.
     * Its listener binds the use cases on the main thread. Zoom, torch and exposure calls act on the
     * bound camera and do nothing while it is null. In one-to-many mode, touches on the AR overlay
     * toggle codes in a shared selection set. onDestroy releases the helper, the timer, the sound and
     * the network callback.
     */
    private var autoFlashlight = false

    // The setters store these options in continuousScan, batchMode and multiCodeMode, which the
    // scan reads.
    private var isContinuousScan = true
    private var isBatchScanning = false
    private var enableOnetoManyCodes = false

    private var beepSoundResource: Int? = null

    /**
     * Created anew on every initCamera call.
     */
    private lateinit var qrDetector: WeChatQRCode
    private var oneOfManyKeepCurrent = false
    private var arOverlay: ArOverlayView? = null
    private var enableSplitView = false

    /**
     * Like the other lateinit fields, it must be assigned before startCamera or onDestroy, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var internetManager: InternetManager

    override fun startCamera() {
        // A width or height of 0 means layout has not happened yet. Setup is then handed to a
        // layout-change listener instead of running against an unsized preview.
        if (previewView.width > 0 && previewView.height > 0) {
            initCamera()
        } else {
            previewView.addOnLayoutChangeListener(LayoutChangeListener(this))
        }
    }

    override fun zoomIn() {
        if (camera != null) {
            // Steps of 0.1 are only applied if they stay within the maximum. For example, ratio
            // 1.0 becomes 1.1; with max 8.0, ratio 7.95 would give 8.05, so nothing changes and
            // the exact maximum is never reached by stepping.
            val ratio: Float = camera!!.cameraInfo.zoomState.value!!.zoomRatio
            val newZoom = ratio + 0.1f
            val maxZoom = camera!!.cameraInfo.zoomState.value!!.maxZoomRatio
            if (newZoom <= maxZoom) {
                camera!!.cameraControl.setZoomRatio(newZoom)
            }
        }
    }

    override fun zoomOut() {
        if (camera != null) {
            val ratio: Float = camera!!.cameraInfo.zoomState.value!!.zoomRatio
            // Mirror of zoomIn: ratio 1.05 would become 0.95 and is skipped when the minimum is
            // 1.0.
            val newZoom = ratio - 0.1f
            val minZoom = camera!!.cameraInfo.zoomState.value!!.minZoomRatio
            if (newZoom >= minZoom) {
                camera!!.cameraControl.setZoomRatio(newZoom)
            }
        }
    }

    override fun zoomTo(ratio: Float) {
        camera?.cameraInfo?.let {
            // With no zoom state, both bounds fall back to 0, so the request is clamped to 0.
            val maxZoom = it.zoomState.value?.maxZoomRatio ?: 0f
            val minZoom = it.zoomState.value?.minZoomRatio ?: 0f
            // Clamps into [min, max]. For example, with min 1 and max 8, a ratio of 10 becomes 8
            // and 0.5 becomes 1.
            val zoom = ratio.coerceAtMost(maxZoom).coerceAtLeast(minZoom)
            camera?.cameraControl?.setZoomRatio(zoom)
        }
    }

    override fun lineZoomIn() {
        camera?.cameraInfo?.let {
            // Works on the 0 to 1 linear scale. From 0.95 the next value, 1.05, is out of range
            // and skipped. A missing zoom state yields 0, which resets linear zoom to 0.
            val newZoom = it.zoomState.value?.linearZoom?.plus(0.1f) ?: 0f
            if (newZoom <= 1.0f) {
                camera?.cameraControl?.setLinearZoom(newZoom)
            }
        }
    }

    override fun lineZoomOut() {
        camera?.cameraInfo?.let {
            // From 0.05 the result, -0.05, is skipped. A missing zoom state again yields 0 and
            // sets linear zoom to 0.
            val newZoom = it.zoomState.value?.linearZoom?.minus(0.1f) ?: 0f
            if (newZoom >= 0.0f) {
                camera?.cameraControl?.setLinearZoom(newZoom)
            }
        }
    }

    override fun lineZoomTo(@FloatRange(from = 0.0, to = 1.0) linearZoom: Float) {
        camera?.cameraControl?.setLinearZoom(linearZoom)
    }

    override fun enableTorch(torch: Boolean) {
        // Requests are silently ignored on cameras without a flash unit.
        if (camera != null && camera!!.cameraInfo?.hasFlashUnit() == true) {
            camera?.cameraControl?.enableTorch(torch)
        }
    }

    override fun isTorchEnabled(): Boolean {
        if (camera != null) {
            // Reports false both when there is no camera and when the torch state has no value
            // yet.
            val state = camera!!.cameraInfo?.torchState?.value
            state?.let {
                return it == TorchState.ON
            }
            return false
        } else {
            return false
        }
    }

    override fun hasFlashUnit(): Boolean {
        // The null from a missing camera falls through to false.
        val flash = camera?.cameraInfo?.hasFlashUnit()
        flash?.let {
            return camera != null && it
        }
        return false
    }

    override fun updateConfidenceValue(confidence: Float): BarcodeReader {
        confidence.let {
            this.confidenceThreshold = it
        }
        return this
    }

    override fun setVibrate(vibrate: Boolean): BarcodeReader {
        this.scanListener?.vibrate = vibrate
        return this
    }

    override fun setPlayBeep(playBeep: Boolean): BarcodeReader {
        this.scanListener?.playBeep = playBeep
        return this
    }

    override fun setBeepSoundResource(beepSoundResource: Int): BarcodeReader {
        beepSoundResource.let {
            this.beepSoundResource = it
            scanListener?.beepResource = it
        }
        return this
    }

    override fun setIsContinuousScan(isContinuousScan: Boolean): BarcodeReader {
        this.continuousScan = isContinuousScan
        return this
    }

    override fun setIsBatchScanning(isBatchScanning: Boolean): BarcodeReader {
        this.batchMode = isBatchScanning
        return this
    }

    override fun setOneToManyCodes(enableOnetoManyCodes: Boolean): BarcodeReader {
        // Turning on one-to-many mode always forces batch scanning on, even when false is passed;
        // it is not restored afterwards.
        this.batchMode = true
        this.multiCodeMode = enableOnetoManyCodes
        return this
    }

    override fun setOneToManyCodesKeepCurrent(oneOfManyKeepCurrent: Boolean): BarcodeReader {
        this.oneOfManyKeepCurrent = oneOfManyKeepCurrent
        return this
    }

    override fun resetOneToManyCodes(): BarcodeReader {
        // Replaces the selection set, so any reference to the previous set held elsewhere keeps
        // its old contents.
        knownCodes = HashSet()
        return this
    }

    override fun setQrBarcodeDetection(isQrBarcodeDetection: Boolean): BarcodeReader {
        return this
    }

    override fun setOnScanResultCallback(callback: BarcodeReader.OnScanResultCallback): BarcodeReader {
        this.scanResultCallback = callback
        return this
    }

    override fun setOnOneTouchCallback(callback: BarcodeReader.OnOneTouchCallback): BarcodeReader {
        this.oneTouchCallback = callback
        return this
    }

    override fun captureToScan() {
        captureAndScan()
    }

    override fun getCamera(): Camera? {
        return camera
    }

    override fun onDestroy() {
        // The selection is only reset here when one-to-many mode is on.
        if (multiCodeMode) {
            knownCodes = HashSet()
        }
        // Releases the network callback registered in initCamera.
        internetManager.unregister()
        cameraScanHelper?.destroy()
        countDownTimer?.cancel()
        countDownTimer = null
        beepSound?.close()
        cameraProviderFuture = null
    }

    override fun bindFlashlightView(v: View?): BarcodeReader {
        this.overlayView = v
        // The helper is told whether a flashlight view exists; nothing happens if the helper is
        // still null.
        cameraScanHelper?.flashlightBound = v != null
        return this
    }

    override fun bindSliderView(v: Slider?): BarcodeReader {
        this.exposureSlider = v
        return this
    }

    fun bindArOverlayView(view: ArOverlayView?): BarcodeReader {
        // activity must already be set, because the non-null assertions throw otherwise. LiveData
        // only delivers to this observer while the activity is at least started.
        val overlayDetector = OverlayDetector(activity!!, false)
        arOverlay = view
        arOverlayData.observe(activity!!) { overlay ->
            addBoundingBoxListener(overlayDetector, this, overlay)
        }
        view?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    // Toggle the selection of the code whose box was touched
                    if (multiCodeMode) {
                        val x = event.x
                        val y = event.y
                        // indexOfFirst returns -1 when no box contains the touch, and that leads
                        // to a null result with no selection change.
                        val touchedIndex: Int = overlayItems.indexOfFirst { overlayItem ->
                            Log.d("TAG", "mappedRecognitions " + overlayItem.bounds)
                            Log.d("TAG", "touched_x: $x touched_y: $y")
                            overlayItem.bounds.contains(x, y)
                        }
                        val scanResult = if (touchedIndex >= 0) {
                            overlayItems[touchedIndex].scanResult
                        } else {
                            null
                        }
                        if (scanResult != null) {
                            // Toggles the touched code: a second tap on a selected code removes it
                            // and reports the removal.
                            if (knownCodes.contains(scanResult)) {
                                knownCodes.remove(scanResult)
                                scanResultCallback?.onOneofManyCodeRemoved(scanResult)
                            } else {
                                // In keep-current mode the set is emptied before adding, so at
                                // most one code stays selected.
                                if (oneOfManyKeepCurrent) {
                                    knownCodes = HashSet()
                                }
                                beepSound?.playFeedback()
                                knownCodes.add(scanResult)
                                scanResultCallback?.onOneofManyCodeSelected(scanResult)
                            }

                            // After every toggle the full current selection is reported.
                            scanResultCallback?.onOneOfManyCodeResult(knownCodes)
                        }
                    }
                }
                // The touch is passed on to the view's own handling, so normal touch behaviour
                // continues.
                return v?.onTouchEvent(event) ?: false
            }
        })
        return this
    }

    override fun setAutoFlashlight(autoFlash: Boolean): BarcodeReader {
        this.autoFlashlight = autoFlash
        return this
    }

    override fun setAutoExposure(autoExposure: Boolean): BarcodeReader {
        this.autoExposure = autoExposure
        return this
    }

    override fun setAutoZoom(autoZoom: Boolean): BarcodeReader {
        this.autoZoom = autoZoom
        return this
    }

    override fun performOneTouchClick(): BarcodeReader {
        // The listener hears onStarted before autoZoom is turned off and forceZoom is set.
        oneTouchCallback?.onStarted()
        autoZoom = false
        forceZoom = true
        return this
    }

    override fun enableTouchZoom(enableTouchZoom: Boolean): BarcodeReader {
        return this
    }

    override fun enableSplitView(enableSplitView: Boolean): BarcodeReader {
        this.enableSplitView = enableSplitView
        return this
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun initCamera() {
        // Hands the overlay, set earlier by bindArOverlayView, to the LiveData container.
        arOverlayLiveData.postValue(arOverlay)
        activity?.let {
            internetManager.networkCallback.connectionLive.observe(it) {
                // Only NetworkState.Available triggers loadConfig; other states are ignored.
                when(it) {
                    is NetworkState.Available -> {
                        loadConfig(this, it)
                    }
                }
            }
        }
        // Matches unrestricted internet-capable networks over Wi-Fi, cellular or Ethernet;
        // transport types combine as alternatives.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build()
        val connectivityManager = internetManager.connectivityManager
        connectivityManager.registerNetworkCallback(networkRequest, internetManager.networkCallback)
        // The four model files are resolved in this order before the QR detector is created.
        ModelAssets.modelFile(context, "detect_prototxt").path
        ModelAssets.modelFile(context, "detect_caffemodel").path
        ModelAssets.modelFile(context, "sr_prototxt").path
        ModelAssets.modelFile(context, "sr_caffemodel").path
        qrDetector = WeChatQRCode()
        // A config supplied earlier is kept; a default is only created when none exists.
        if (cameraConfig == null) {
            cameraConfig = CameraConfig()
        }
        cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // bindCameraUseCases runs once the provider future completes, on the main executor, as
        // CameraX binding requires.
        cameraProviderFuture?.addListener({ bindCameraUseCases(this) },
            ContextCompat.getMainExecutor(context))
    }

    /**
     * 设置曝光补偿，仅当与当前值不同时生效
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun setExposureCompensation(index: Int) {
        if (camera == null) {
            return
        }
        val exposureState: ExposureState = camera!!.cameraInfo.exposureState
        // An index equal to the current one sends no request, so calling this repeatedly with the
        // same value is harmless.
        if (exposureState.exposureCompensationIndex != index) {
            camera!!.cameraControl?.setExposureCompensationIndex(index)
            if (LogConfig.enabled) {
                Log.v("OptiScanLog: DefaultCameraScan", "EXPOSURE: $index")
            }
        }
    }

    /**
     * 获取当前摄像头的曝光补偿范围
     *
     * @return 曝光补偿范围
     * null:表示相机未初始化或不支持曝光补偿
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun getExposureCompensationRange(): Range<Int>? {
        val exposureState: ExposureState? = camera?.cameraInfo?.exposureState
        return if ((exposureState == null) || !exposureState.isExposureCompensationSupported) {
            null
        } else exposureState.exposureCompensationRange
    }

    /*
     * Connects a camera preview to barcode decoding: it holds the camera, view and callback state that
     * the chainable setters fill in. scanBitmap pads a frame and runs it through the barcode scanner
     * asynchronously, handing the task result to onBatchScanComplete. updateBoundingBox then pushes
     * the shared mappedRecognitions list to the overlay, marks the batch done and recycles the frame.
     * updateTorchButton reacts to tilt reports by switching the torch or revealing the overlay, and
     * release tears down the sensor listener, feedback and camera bindings.
     */
    override fun setDebugMode(enableDebug: Boolean): BarcodeReader {
        return this
    }

    override fun setCameraResolution(size: Size): BarcodeReader {
        previewSize = size
        return this
    }

    /**
     * The sensor listener is unregistered only when both sensorManager and sensor are set, so a
     * helper that never started its sensor is skipped.
     */
    override fun release() {
        overlayView = null
        cameraScanHelper?.apply {
            if (sensorManager != null && sensor != null) {
                sensorManager!!.unregisterListener(this)
            }
        }
        scanListener?.close()

        try {
            // get() blocks until the provider future completes; a failed or cancelled future ends
            // in the catch block and leaves the bindings untouched.
            cameraProviderFuture?.get()?.unbindAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun stopCamera() {
        try {
            cameraProviderFuture?.get()?.unbindAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Maps a scanner format flag to a BarcodeFormat, CODE_128 for unknown flags
    fun toBarcodeFormat(format: Int): BarcodeFormat {
        // Each accepted flag is a single power of two, so a combined value such as 3 (1 plus 2)
        // matches no branch.
        return when (format) {
            4096 -> BarcodeFormat.AZTEC
            2 -> BarcodeFormat.CODE_39
            4 -> BarcodeFormat.CODE_93
            1 -> BarcodeFormat.CODE_128
            16 -> BarcodeFormat.DATA_MATRIX
            64 -> BarcodeFormat.EAN_8
            32 -> BarcodeFormat.EAN_13
            128 -> BarcodeFormat.ITF
            2048 -> BarcodeFormat.PDF_417
            256 -> BarcodeFormat.QR_CODE
            512 -> BarcodeFormat.UPC_A
            1024 -> BarcodeFormat.UPC_E
            8 -> BarcodeFormat.CODABAR
            else -> BarcodeFormat.CODE_128
        }
    }

    /**
     * isTorchEnabled and enableTorch are not View members, so inside apply they resolve to this
     * scanner, not to overlayView.
     */
    override fun updateTorchButton(tiltStatus: Boolean, tiltAngle: Float) {
        overlayView?.apply {
            // When tilted, auto mode switches the torch on and marks the overlay selected; manual
            // mode only shows the overlay, with its selection mirroring the torch state.
            if (tiltStatus) {
                if (autoFlashlight) {
                    if (!isTorchEnabled()) {
                        enableTorch(true)
                        overlayView?.isSelected = true
                    }
                } else if (visibility != View.VISIBLE) {
                    overlayView?.visibility = View.VISIBLE
                    overlayView?.isSelected = isTorchEnabled()
                }
            } else {
                // When not tilted, only auto mode switches a lit torch off; a visible overlay in
                // manual mode keeps its state.
                if (this.visibility == View.VISIBLE && !isTorchEnabled() || autoFlashlight) {
                    if (autoFlashlight && isTorchEnabled()) {
                        enableTorch(false)
                        overlayView?.isSelected = false
                    }
                }
            }
        }
    }

    fun scanBitmap(
        bitmap: Bitmap,
        mappedRecognitions: ArrayList<Detector.Detection>,
        isUpscaled: Boolean,
        isLowLight: Boolean,
        countdown: Int
    ) {
        try {
            val paddedBitmap = ImageUtils.addPaddingBottom(bitmap)
            // A rotation of 0 treats the padded bitmap as already upright.
            val image = InputImage.fromBitmap(paddedBitmap, 0)
            // The complete listener fires on both success and failure, and it receives the
            // unpadded bitmap and the parameter list, which shadows the field of the same name.
            barcodeScanner.process(image).addOnCompleteListener {
                onBatchScanComplete(bitmap, isLowLight, isUpscaled, countdown, mappedRecognitions, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Locks on this instance, so concurrent calls cannot interleave the overlay update, the
     * batchDone flag and the recycle.
     */
    @Synchronized
    fun updateBoundingBox() {
        try {
            overlayHelper?.updateResults(mappedRecognitions)
            activity?.runOnUiThread {
                ensureOwner(this)
            }
            if (LogConfig.enabled) {
                Log.v("OptiScanLog: DefaultCameraScan", "Bounding Box Updated")
            }
            batchDone = true
            // After recycling, the bitmap can no longer be drawn or read, so frameBitmap must be
            // replaced before its next use.
            frameBitmap?.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ==================== CALLBACKS & LISTENERS ====================

    override fun onBatchFinished() = checkScanTimeout()

    /** Called once the use cases are bound: the exposure slider follows the camera's range. */
    fun onCameraBound() = updateSliderRange()


    /** When the rescan countdown ends, scanning resumes with the next frame. */
    inner class RestartCountdownTimer(seconds: Int) : CountDownTimer(seconds * 1000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            batchDone = true
        }
    }

    /** Starts the camera once the preview has a size. */
    class LayoutChangeListener(private val scanner: CameraScanner) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (v.width > 0 && v.height > 0) {
                v.removeOnLayoutChangeListener(this)
                scanner.initCamera()
            }
        }
    }

    /** A licence record from the config server sets the expiry date; anything else checks the licence. */
    class ConfigCallback(private val scanner: CameraScanner) : Callback<LicenceData> {
        override fun onResponse(call: Call<LicenceData>, response: Response<LicenceData>) {
            val data = response.body()
            if (response.isSuccessful && data != null && !data.expired) {
                scanner.expiryDate = data.expiryDate
            } else {
                scanner.checkLicence()
            }
        }

        override fun onFailure(call: Call<LicenceData>, t: Throwable) = scanner.checkLicence()
    }

    /** The batch-mode setting switches batch scanning. */
    class BatchModeObserver(private val scanner: CameraScanner) : Observer<Boolean> {
        override fun onChanged(value: Boolean) {
            scanner.batchMode = value
        }
    }

    /** The sound setting switches the beep. */
    class SoundObserver(private val scanner: CameraScanner) : Observer<Boolean> {
        override fun onChanged(value: Boolean) {
            scanner.setPlayBeep(value)
        }
    }

    /** The vibrate setting switches the vibration. */
    class VibrateObserver(private val scanner: CameraScanner) : Observer<Boolean> {
        override fun onChanged(value: Boolean) {
            scanner.setVibrate(value)
        }
    }

    /** With beep only on no error set, a successful scan beeps without vibrating. */
    class BeepOnlyOnNoErrorObserver(private val scanner: CameraScanner) : Observer<Boolean> {
        override fun onChanged(value: Boolean) {
            scanner.scanListener?.beepOnlyOnNoError = value
        }
    }

    /**
     * Static helpers that take the scanner instance explicitly and work on its private state.
     */
    companion object {
        /**
         * Runs once auto zoom has reached the maximum without a find: after one scan interval the
         * zoom returns to the pre-zoom level.
         */
        suspend fun autoZoomTask(scanner: CameraScanner) {
            delay(scanner.scanIntervalMs)
            scanner.camera?.cameraControl?.setLinearZoom(scanner.preZoom)
        }

        /** Runs once force zoom has reached the maximum: steps the zoom back down to the pre-zoom level. */
        suspend fun linearZoomTask(step: Float, zoom: Float, scanner: CameraScanner) {
            var value = zoom
            while (value - step >= scanner.preZoom) {
                value -= step
                scanner.camera?.cameraControl?.setLinearZoom(value)
                delay(10)
            }
        }

        @JvmField
        var instanceCount = 0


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
        private fun bindArOverlayView(scanner: CameraScanner): View {
            scanner.cameraView.setExpiredVisibility(true, scanner.licenceErrorMessage)
            return scanner.cameraView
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

        /**
         * Handles one finished ML Kit task for a cropped region of a detection. It passes a hit on
         * to callbacks, overlays and tracking, and logs a miss as a FAIL event.
         */
        private fun onScanTaskComplete(
            scanner: CameraScanner,
            isLongDistance: Boolean,
            detection: Detector.Detection,
            upScalingValue: Int,
            barcodeType: String,
            isLowLight: Boolean,
            croppedBitmap: Bitmap,
            countdownSeconds: Int,
            task: Task<MutableList<Barcode>>
        ) {
            // A task that succeeds but returns an empty list takes the failure branch; when
            // several codes are found, only index 0 is used.
            if (task.isSuccessful && task.result.size > 0) {
                val formatFlag: Int = task.result[0].format
                val barcodeRawData: String? = task.result[0].rawValue
                val decodedFormat: BarcodeFormat? = scanner.toBarcodeFormat(formatFlag)
                val decodedCode =
                    CodeResult(barcodeRawData, null, null, decodedFormat!!, System.currentTimeMillis())
                // Batch without multi-code sends a one-element list; batch with multi-code
                // accumulates into knownCodes; any non-batch mode goes through dispatchResult.
                if (scanner.batchMode && !scanner.multiCodeMode) {
                    val results: ArrayList<ScanResult?> = ArrayList<ScanResult?>()
                    val barcodeFormat: BarcodeFormat? = scanner.toBarcodeFormat(formatFlag)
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

                // Stays empty when ML Kit reports no corner points, and DecodeResult then
                // receives an empty list.
                val corners: ArrayList<PointF> = ArrayList()
                // Corner points are divided by 2 when isLongDistance is set
                val factor: Int = (if (isLongDistance) 2 else 1)
                if (task.result[0].cornerPoints != null) {
                    // Point coordinates are ints, so division truncates: a corner at (401, 250)
                    // with factor 2 becomes (200, 125).
                    corners.add(
                        PointF(
                            android.graphics.Point(
                                task.result[0]
                                    .getCornerPoints()!![0].x / factor,
                                task.result[0]
                                    .getCornerPoints()!![0].y / factor
                            )
                        )
                    )
                    corners.add(
                        PointF(
                            android.graphics.Point(
                                task.result[0]
                                    .getCornerPoints()!![1].x / factor,
                                task.result[0]
                                    .getCornerPoints()!![1].y / factor
                            )
                        )
                    )
                    corners.add(
                        PointF(
                            android.graphics.Point(
                                task.result[0]
                                    .getCornerPoints()!![2].x / factor,
                                task.result[0]
                                    .getCornerPoints()!![2].y / factor
                            )
                        )
                    )
                    corners.add(
                        PointF(
                            android.graphics.Point(
                                task.result[0]
                                    .getCornerPoints()!![3].x / factor,
                                task.result[0]
                                    .getCornerPoints()!![3].y / factor
                            )
                        )
                    )
                }

                // The detection's code type travels with the decoded code and corners, as in decode.
                scanner.mapPoints(
                    detection,
                    DecodeResult(decodedCode, null, isLongDistance, corners, detection.label),
                    upScalingValue
                )

                // Replaces the overlay list with a single item whose box is the detection bounds
                // mapped through matrix and sized against previewSize.
                scanner.overlayItems = ArrayList()
                scanner.overlayItems.add(OverlayItem(
                    barcodeRawData, detection.mapRect(scanner.matrix, detection.bounds), scanner.previewSize, 0, Color.parseColor("#1ab3fb"), null
                ))
                // The pipeline update is deferred to the main looper through mainHandler instead
                // of running inside this callback.
                scanner.mainHandler.post { updateOverlays(scanner) }

                // The size string is height first, so a 480-wide, 640-high crop is logged as
                // "640*480".
                scanner.trackEvent(
                    ScanEvent(barcodeType, isLowLight, isLongDistance, "${croppedBitmap.height}*${croppedBitmap.width}", "D2"),
                    "PASS",
                    croppedBitmap
                )
                scanner.mappedRecognitions.add(detection)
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
                scanner.trackEvent(
                    ScanEvent(barcodeType, isLowLight, isLongDistance, "${croppedBitmap.height}*${croppedBitmap.width}", "D2"),
                    "FAIL",
                    croppedBitmap
                )
                // A miss marks the batch as done.
                scanner.batchDone = true
            }
        }

        @JvmStatic
        fun ensureOwner(inst: CameraScanner) { val owner = inst.javaClass }

        /**
         * Fetches the remote configuration when enabled, otherwise calls checkLicence() directly.
         */
        @JvmStatic
        fun loadConfig(inst: CameraScanner, networkState: NetworkState) {
            // Only a connected state triggers the network fetch; any other value goes straight to
            // the licence check.
            when (networkState.connected) {
                true -> {
                    val httpLoggingInterceptor = HttpLoggingInterceptor()
                    // Level NONE makes the interceptor log nothing.
                    httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)

                    // Connect and write time out after 20 seconds, and reads after 30.
                    val httpClient: OkHttpClient = OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(httpLoggingInterceptor)
                        .build()

                    // The Gson converter parses response bodies into the types declared by
                    // ApiService.
                    val retrofitBuilder = Retrofit.Builder()
                        .baseUrl("https://config-dev.example")
                        .client(httpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                    val service = retrofitBuilder.create(ApiService::class.java)
                    val caller = service.fetchConfig()
                    // enqueue runs the request asynchronously; ConfigCallback receives inst, so
                    // the response is handled against this scanner.
                    caller.enqueue(ConfigCallback(inst))
                }
                else -> {
                    // Offline, no config is fetched and the licence is checked at once.
                    inst.checkLicence()
                }
            }
        }

        @JvmStatic
        fun analyzeImage(inst: CameraScanner, imageProxy: ImageProxy) {
            var bitmap: Bitmap? = null
            val rotationDegrees = imageProxy.imageInfo.rotationDegrees

            // Frames arriving mid-batch are closed at once; CameraX delivers no new frames while
            // earlier ones stay open.
            if (!inst.batchDone) {
                imageProxy.close()
                return
            }
            Log.v("cropRect", imageProxy.cropRect.toString())

            val width = imageProxy.width
            val height = imageProxy.height
            val planes = imageProxy.planes

            // Convert the YUV_420_888 planes into a single NV21 buffer
            val ySize = width * height
            // NV21 needs the full Y plane plus half as many interleaved chroma bytes; a 640 by 480
            // frame gives 307200 plus 153600, or 460800.
            val dataArray = ByteArray(ySize + ySize / 4 * 2)
            val uPlaneBuffer: ByteBuffer = planes[1].buffer
            val vPlaneBuffer: ByteBuffer = planes[2].buffer
            // Shifting planes[2] forward one byte and trimming planes[1] by one aligns the two
            // windows, so they compare equal only when both views share one interleaved buffer.
            val vPbStartPos = vPlaneBuffer.position()
            val uPbEndPos = uPlaneBuffer.limit()
            vPlaneBuffer.position(vPbStartPos + 1)
            uPlaneBuffer.limit(uPbEndPos - 1)
            // The chroma byte count, width*height/2, which is 153600 for 640 by 480.
            val uvBufferSize = ySize * 2 / 4
            // The chroma planes are already NV21-ordered when the second plane, shifted by one byte, equals the first
            val arePlanesInterleaved = (vPlaneBuffer.remaining() == uvBufferSize - 2) && vPlaneBuffer.compareTo(
                uPlaneBuffer
            ) == 0
            // Restores the original position and limit, so the copies below start from the real
            // plane starts.
            vPlaneBuffer.position(vPbStartPos)
            uPlaneBuffer.limit(uPbEndPos)
            // Fast path: Y is copied whole, then one byte from planes[2] and uvBufferSize-1 bytes
            // from planes[1] fill the chroma area in V-then-U order; for 640 by 480, that covers
            // offsets 307200 to 460799.
            if (arePlanesInterleaved) {
                planes[0].buffer.get(
                    dataArray,
                    0,
                    ySize
                )
                val uBuffer = planes[1].buffer
                val vBuffer = planes[2].buffer
                val vOffset = ySize
                val uLen = 1
                vBuffer.get(dataArray, vOffset, uLen)
                uBuffer.get(dataArray, vOffset + 1, uvBufferSize - 1)
            } else {
                // Slow path: Y is copied with a step of 1, and the chroma planes with a step of 2.
                ModelAssets.copyPlane(
                    planes[0],
                    width,
                    height,
                    dataArray,
                    0,
                    1
                )
                // planes[1] starts at ySize+1 and planes[2] at ySize, so bytes from planes[2] come
                // first in each pair, as NV21 expects.
                ModelAssets.copyPlane(
                    planes[1],
                    width,
                    height,
                    dataArray,
                    ySize + 1,
                    2
                )
                ModelAssets.copyPlane(
                    planes[2],
                    width,
                    height,
                    dataArray,
                    ySize,
                    2
                )
            }

            val buf = ByteBuffer.wrap(dataArray)
            buf.rewind()
            val bufferSize = buf.limit()
            val data = ByteArray(bufferSize)
            buf[data, 0, data.size]
            try {
                // Null strides mean each row is taken as exactly width bytes, which the NV21
                // buffer built above provides.
                val yuvImage = YuvImage(
                    data,
                    ImageFormat.NV21,
                    width,
                    height,
                    null
                )
                val byteArrayOutputStream = ByteArrayOutputStream()
                // The frame is compressed to JPEG at quality 80 and decoded back, as a round trip
                // to obtain a Bitmap.
                yuvImage.compressToJpeg(
                    Rect(
                        0,
                        0,
                        width,
                        height
                    ), 80, byteArrayOutputStream
                )
                val imageBytes: ByteArray = byteArrayOutputStream.toByteArray()
                val jpegToBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                byteArrayOutputStream.close()
                bitmap = jpegToBitmap
                // Called with 0 degrees and no flips; the real rotation follows after cropping.
                bitmap = ModelAssets.rotate(
                    bitmap,
                    0,
                    false,
                    false
                )
            } catch (e: Exception) {
                Log.e("VisionProcessorBase", "Error: " + e.message)
                bitmap = null
            }

            // cropRect is in unrotated sensor coordinates, so the crop must happen before rotating
            // by rotationDegrees.
            bitmap = Bitmap.createBitmap(
                bitmap!!,
                imageProxy.cropRect.left,
                imageProxy.cropRect.top,
                imageProxy.cropRect.width(),
                imageProxy.cropRect.height()
            )
            // Rotating by CameraX's rotationDegrees turns the cropped frame to the target
            // orientation.
            bitmap = ModelAssets.rotate(
                bitmap,
                rotationDegrees,
                false,
                false
            )
            // Orientation falls back to portrait when resources or configuration are unavailable.
            val configuration: Configuration? = inst.context.resources?.configuration

            val screenOrientation = configuration?.orientation
            inst.frameMatrix = ModelAssets.buildMatrix(
                bitmap.width,
                bitmap.height,
                448,
                448,
                screenOrientation ?: Configuration.ORIENTATION_PORTRAIT,
                false
            )
            // A fresh matrix receives the inverse on every frame.
            inst.inverseMatrix = Matrix()
            inst.frameMatrix?.invert(inst.inverseMatrix)

            inst.matrix = ModelAssets.buildMatrix(
                inst.frameWidth,
                inst.frameHeight,
                bitmap.width,
                bitmap.height,
                screenOrientation ?: Configuration.ORIENTATION_PORTRAIT,
                false
            )
            // Inverted in place, so matrix maps the opposite way to the one built from frameWidth
            // by frameHeight to the bitmap size.
            inst.matrix.invert(inst.matrix)

            inst.processFrame(bitmap, rotationDegrees)

            // The frame is closed only after processFrame returns, so CameraX can then deliver the
            // next frame.
            imageProxy.close()
        }


        /*
         * Drives a CameraX barcode and QR scanner: it binds preview plus either frame analysis or still
         * capture, turns touches on the preview into focus taps or zoom steps, and routes each detector
         * recognition through cropping, optional enhancement and decoding. All logic sits in companion
         * functions that take the scanner explicitly and read or write its private fields, so camera,
         * gesture and batch state live in one object. Binding must happen before touch handling can focus,
         * because focus and zoom go through the bound camera. A failed crop ends the current batch through
         * batchDone and onBatchFinished.
         */
        /**
         * Log tag used in every ReaderLog message from this class.
         */
        private const val TAG = "DefaultCameraScan"

        /**
         * Binds the preview and either image analysis (continuous scan) or image
         * capture to the lifecycle, then applies the initial zoom.
         */
        fun bindCameraUseCases(scanner: CameraScanner) {
            // Any exception during binding is only logged, so the scanner stays unbound and
            // onCameraBound is not reached.
            try {
                // Both builders pass through cameraConfig.options first, so a null config leaves
                // preview and selector null and no camera is bound.
                val preview = scanner.cameraConfig?.options(
                    Preview.Builder().setTargetResolution(scanner.previewSize)
                )
                val cameraSelector = scanner.cameraConfig?.options(CameraSelector.Builder())
                if (preview != null) {
                    preview.setSurfaceProvider(scanner.previewView.surfaceProvider)
                }
                // continuousScan picks between streaming frames to the detector and single still
                // captures. Both branches rebind the whole provider.
                if (scanner.continuousScan) {
                    // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while the analyzer is
                    // busy. Because the analyzer runs on the single-thread cameraExecutor,
                    // frames are handled one at a time and never overlap.
                    val imageAnalysis = scanner.cameraConfig!!.options(
                        ImageAnalysis.Builder()
                            .setTargetResolution(scanner.previewSize)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    )
                    imageAnalysis.setAnalyzer(scanner.cameraExecutor) { image ->
                        analyzeImage(scanner, image)
                    }
                    // A non-null camera means use cases are already bound, so everything is
                    // unbound before binding the new group. get() blocks until the provider future
                    // completes.
                    if (scanner.camera != null) {
                        scanner.cameraProviderFuture!!.get().unbindAll()
                    }
                    // The viewport is taken from the PreviewView so the analysis crop matches what
                    // the preview shows. The PreviewView must already have a viewport, otherwise
                    // the binding is abandoned through the catch.
                    scanner.viewPort = scanner.previewView.viewPort!!
                    val useCaseGroup = UseCaseGroup.Builder()
                        .addUseCase(preview!!)
                        .addUseCase(imageAnalysis)
                        .setViewPort(scanner.viewPort)
                        .build()
                    // The camera stays null when there is no selector, which later disables
                    // tap-to-focus and zoom.
                    scanner.camera = cameraSelector?.let { selector ->
                        scanner.cameraProviderFuture?.get()
                            ?.bindToLifecycle(scanner.lifecycleOwner, selector, useCaseGroup)
                    }
                } else {
                    if (scanner.camera != null) {
                        scanner.cameraProviderFuture?.get()?.unbindAll()
                    }
                    // A fresh ImageCapture is built on every bind in this mode, without
                    // cameraConfig options.
                    scanner.imageCapture = ImageCapture.Builder().build()
                    scanner.camera = cameraSelector?.let { selector ->
                        scanner.cameraProviderFuture?.get()?.bindToLifecycle(
                            scanner.lifecycleOwner,
                            selector,
                            preview,
                            scanner.imageCapture
                        )
                    }
                }
                // Linear zoom runs from 0 to 1, so preZoom 0.1 starts slightly zoomed in, one
                // tenth of the camera's range.
                scanner.camera?.cameraControl?.setLinearZoom(scanner.preZoom)
                scanner.onCameraBound()
            } catch (e: Exception) {
                Log.v("Exception", e.toString())
            }
        }

        /**
         * Registers the presenter with the bounding box pipeline once the overlay
         * has been laid out (immediately if it already has been, otherwise from a
         * one-shot [View.OnLayoutChangeListener]), then adds it to the overlay.
         */
        fun addBoundingBoxListener(
            boundingBoxArOverlay: ArRecognitionPresenter,
            scanner: CameraScanner,
            overlay: ArOverlayView
        ) {
            // The overlay's size is needed for Dimensions, so registration waits for a layout pass
            // when the view has not been measured yet or a layout is pending.
            if (!ViewCompat.isLaidOut(overlay) || overlay.isLayoutRequested) {
                overlay.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself first so later layouts do not add the
                        // presenter to the pipeline again.
                        v.removeOnLayoutChangeListener(this)
                        scanner.boundingBoxPipeline
                            .withDimensions(
                                Dimensions(
                                    width = v.width,
                                    height = v.height,
                                    isTwoByOneRatio = false
                                )
                            )
                            .withTiming(TimingConfig(liveInterval = 2000, couponInterval = 100))
                            .listeners.add(boundingBoxArOverlay)
                    }
                })
            } else {
                scanner.boundingBoxPipeline
                    .withDimensions(
                        Dimensions(
                            width = overlay.width,
                            height = overlay.height,
                            isTwoByOneRatio = false
                        )
                    )
                    .withTiming(TimingConfig(liveInterval = 2000, couponInterval = 100))
                    .listeners.add(boundingBoxArOverlay)
            }
            // This runs at once even when pipeline registration is deferred, so the presenter can
            // be on the overlay before it receives pipeline updates.
            overlay.add(boundingBoxArOverlay)
        }

        /**
         * Handle touch events: a short tap focuses and meters at the touched point,
         * a vertical swipe steps the exposure.
         */
        fun onPreviewTouch(
            tapGestureDetector: GestureDetector,
            scanner: CameraScanner,
            scaleGestureDetector: ScaleGestureDetector,
            v: View,
            event: MotionEvent
        ): Boolean {
            // The tap detector sees every event, including multi-touch ones that the
            // single-pointer logic below ignores.
            tapGestureDetector.onTouchEvent(event)
            // The focus and zoom logic only runs while exactly one finger is down.
            if (event.pointerCount == 1) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        scanner.touchToFocus = true
                        scanner.touchDownX = event.x
                        scanner.touchDownY = event.y
                        // Down position and time are kept on the scanner so later MOVE and UP
                        // events can measure distance and duration against them.
                        scanner.touchDownTime = System.currentTimeMillis()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val diffX = (scanner.touchDownX - event.x).toDouble()
                        val diffY = (scanner.touchDownY - event.y).toDouble()
                        // Tap intent survives only while the finger stays within 20 px of the down
                        // point. For example, moving from (100,500) to (120,540) gives a distance
                        // of about 44.7, which cancels the tap.
                        scanner.touchToFocus =
                            sqrt(diffX * diffX + diffY * diffY).toFloat() < 20.0f

                        // Move to Top / Bottom
                        val isTop = abs(scanner.touchDownY - event.y)
                        val isLeft = abs(scanner.touchDownX - event.x)
                        // A swipe counts as vertical when it has moved more than 20 px in Y and
                        // less than 80 px in X. MOVE fires repeatedly, so stepExposure is called on
                        // every qualifying event during one swipe, not just once. In the example
                        // above dy is 40 and dx is 20, and moving downward gives stepExposure(true).
                        if (isTop > 20.0f && isLeft < 80.0f) {
                            if (scanner.touchDownY < event.y) {
                                scanner.stepExposure(true)
                            } else if (scanner.touchDownY > event.y) {
                                scanner.stepExposure(false)
                            }
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        // The exposure slider is hidden on every single-finger release, whether or not
                        // focus follows.
                        scanner.exposureSlider?.visibility = View.GONE

                        // Focus needs both a small movement and a release within 150 ms of the
                        // down event. A longer press does nothing.
                        if (scanner.touchToFocus &&
                            scanner.touchDownTime + 150 > System.currentTimeMillis()
                        ) {
                            val x = event.x
                            val y = event.y

                            if (scanner.camera != null) {
                                // The factory converts view coordinates into the camera sensor
                                // space, including the preview's scaling and cropping.
                                val meteringPoint =
                                    scanner.previewView.meteringPointFactory.createPoint(x, y)
                                scanner.camera?.cameraControl?.startFocusAndMetering(
                                    FocusMeteringAction.Builder(meteringPoint).build()
                                )
                                if (LogConfig.enabled) Log.v(
                                    "OptiScanLog: $TAG",
                                    "StartFocusAndMetering (x,y): $x,$y"
                                )
                            }
                        }
                    }
                }
            }
            // The result reported to the caller comes only from the scale detector, regardless of
            // the tap and zoom handling above.
            return scaleGestureDetector.onTouchEvent(event)
        }

        /**
         * Crops a recognized code out of the frame and decodes it. Long-distance
         * QR codes are upscaled by the super-resolution model and gamma corrected
         * first; other long-distance codes are only upscaled.
         */
        fun processRecognition(
            scanner: CameraScanner,
            recognition: Detector.Detection,
            frame: EnhancedFrame,
            delayToRescanInSec: Int
        ) {
            // mapRect changes recognition.bounds in place, mapping detector coordinates into
            // frame bitmap coordinates. The bounds passed to cropBitmap and to the decoders is
            // therefore the mapped one.
            scanner.inverseMatrix?.mapRect(recognition.bounds)
            if (LogConfig.enabled) Log.i(
                "OptiScanLog: $TAG",
                "Result Location: ${recognition.bounds}"
            )
            // A null crop means nothing can be decoded, so the batch is closed in the else branch.
            val cropped = scanner.cropBitmap(frame.bitmap, recognition.bounds)
            if (cropped != null) {
                if (recognition.label == "qr_code") {
                    val status = ScanStatus.INITIAL
                    // refineState decides, from the crop and label, whether the code counts as
                    // long distance. Only LONG_DISTANCE takes the enhancement path.
                    if (scanner.refineState(status, cropped, recognition.label) != ScanStatus.LONG_DISTANCE) {
                        if (LogConfig.enabled) Log.v(
                            "OptiScanLog: $TAG",
                            "Is Long Distance Image : false"
                        )
                        // Plain QR path: the crop is decoded as is, with the INITIAL status, flag
                        // false and factor 1.
                        scanner.decode(
                            cropped, recognition, status, false, 1,
                            recognition.label, frame.isLowLight, delayToRescanInSec
                        )
                    } else {
                        if (LogConfig.enabled) Log.v(
                            "OptiScanLog: $TAG",
                            "Is Long Distance Image : true"
                        )
                        if (LogConfig.enabled) Log.v(
                            "OptiScanLog: $TAG",
                            "Super Resolution & Gamma Correction applied - Started"
                        )

                        // Upscale and run the super-resolution model; an empty result on out of memory
                        val enhancement = scanner.enhancement
                        // An OutOfMemoryError during upscaling or model inference turns into an
                        // EnhancementResult with no frames.
                        val result: EnhancementResult? = try {
                            val options = BitmapFactory.Options()
                            options.inJustDecodeBounds = true
                            val upscaled = ImageEnhancer.upscale(cropped, 2.0)
                            val targetWidth = (options.outWidth * 2.0f).toInt()
                            val targetHeight = (options.outHeight * 2.0f).toInt()
                            var sampleSize = 2
                            while (targetWidth / sampleSize * (targetHeight / sampleSize) > 12582912) {
                                sampleSize *= 2
                            }
                            options.inJustDecodeBounds = false
                            options.inSampleSize = sampleSize
                            // Integer division happens before sqrt, so scale only grows once the
                            // pixel count reaches a whole multiple of 8388608. For example,
                            // 4000×4000 gives 16,000,000 / 8388608 = 1, so scale is 1 and there is
                            // no resize. 6000×6000 gives 36,000,000 / 8388608 = 4, so scale is 2
                            // and the bitmap becomes 3000×3000.
                            val scale = max(
                                sqrt((upscaled.width * upscaled.height / 8388608).toDouble()),
                                1.0
                            )
                            val scaled = Bitmap.createScaledBitmap(
                                upscaled,
                                (upscaled.width / scale).toInt(),
                                (upscaled.height / scale).toInt(),
                                false
                            )
                            // The model output becomes result. Its first frame's first bitmap is
                            // used as zoomBitmap below.
                            enhancement!!.process(arrayOf(scaled), 0)
                        } catch (e: OutOfMemoryError) {
                            e.printStackTrace()
                            EnhancementResult(ArrayList(), arrayOf<String>(), 0L, 0L)
                        }
                        enhancement!!.process(arrayOf(ImageEnhancer.placeholderBitmap), 0)
                        val zoomBitmap = result!!.frames?.get(0)!!.bitmaps[0]

                        // Per-channel gamma correction through lookup tables
                        val bmOut = Bitmap.createBitmap(zoomBitmap.width, zoomBitmap.height, zoomBitmap.config ?: Bitmap.Config.ARGB_8888)
                        val width = zoomBitmap.width
                        val height = zoomBitmap.height
                        val gammaRed = IntArray(256)
                        val gammaGreen = IntArray(256)
                        val gammaBlue = IntArray(256)
                        // All three tables use the same exponent of about 1.667, so each channel
                        // maps 0 to 0 and 255 to 255 and darkens midtones. For example, 128 →
                        // 128/255 ≈ 0.502, and 0.502^1.667 ≈ 0.317, giving ×255 + 0.5 ≈ 81.3,
                        // which becomes 81. The min clamps rounding to 255.
                        for (i in 0 until 256) {
                            val normalized = i / 255.0
                            gammaRed[i] = min(255, (255.0 * normalized.pow(1.6666666666666667) + 0.5).toInt())
                            gammaGreen[i] = min(255, (255.0 * normalized.pow(1.6666666666666667) + 0.5).toInt())
                            gammaBlue[i] = min(255, (255.0 * normalized.pow(1.6666666666666667) + 0.5).toInt())
                        }
                        for (x in 0 until width) {
                            for (y in 0 until height) {
                                // Pixels are read and written one at a time with getPixel and
                                // setPixel. Alpha is copied unchanged and only RGB passes through
                                // the tables.
                                val pixel = zoomBitmap.getPixel(x, y)
                                bmOut.setPixel(
                                    x, y,
                                    Color.argb(
                                        Color.alpha(pixel),
                                        gammaRed[Color.red(pixel)],
                                        gammaGreen[Color.green(pixel)],
                                        gammaBlue[Color.blue(pixel)]
                                    )
                                )
                            }
                        }
                        if (LogConfig.enabled) Log.v(
                            "OptiScanLog: $TAG",
                            "Super Resolution & Gamma Correction applied"
                        )
                        // zoomBitmap is recycled only after the loop because every pixel of bmOut
                        // has been copied from it. bmOut is a separate bitmap that stays valid.
                        zoomBitmap.recycle()
                        // The enhanced QR is decoded as LONG_DISTANCE with flag true and factor 2,
                        // unlike the plain path's false and 1.
                        scanner.decode(
                            bmOut, recognition, ScanStatus.LONG_DISTANCE, true, 2,
                            recognition.label, frame.isLowLight, delayToRescanInSec
                        )
                    }
                } else if (scanner.refineState(ScanStatus.INITIAL, cropped, recognition.label) != ScanStatus.LONG_DISTANCE) {
                    // Barcodes that are not long distance are decoded from the raw crop.
                    scanner.scanWithMlKit(
                        cropped, recognition, false, 1,
                        recognition.label, frame.isLowLight, delayToRescanInSec
                    )
                } else {
                    // Long-distance barcodes are only upscaled twofold, with no model or gamma
                    // step, and are passed with flag true but factor 1.
                    scanner.scanWithMlKit(
                        ImageEnhancer.upscale(cropped, 2.0), recognition, true, 1,
                        recognition.label, frame.isLowLight, delayToRescanInSec
                    )
                }
            } else {
                // Setting batchDone before onBatchFinished lets the base class see the batch as
                // complete when it is notified.
                scanner.batchDone = true
                scanner.onBatchFinished()
            }
        }

    }
}
