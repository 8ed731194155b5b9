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

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.ImageCapture
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.enhancement.tflite.Enhancement
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.CameraConfig
import com.optiscan.scanner.DecodeConfig
import com.optiscan.scanner.model.OneOFManyCodesScanResults
import com.optiscan.scanner.tensorflow.view.ar.ArOverlayView
import com.valdetra.sfbarcode.SFCameraView
import app.scanner.api.InternetManager
import detector.Detector
import app.scanner.camera.detector.result.ResultHandler
import app.scanner.camera.detector.result.overlay.BoundingBoxPipeline
import app.scanner.camera.detector.result.overlay.OverlayItem
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.camera.helper.FeedbackManager
import app.scanner.settings.preference.viewmodel.SharedPreferenceViewModel
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import org.opencv.wechat_qrcode.WeChatQRCode

class CameraScanner : BarcodeReader, CameraScanHelper.ScanCallback {
    // Feedback states for the scan overlay
    enum class ScanStatus {
        // Initial state
        INITIAL,

        // Barcode detected
        SUCCESS,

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
    lateinit var activity: Activity
    lateinit var lifecycleOwner: LifecycleOwner
    /**
     * The default has width 1080 and height 1920, a portrait shape.
     */
    var previewSize: Size = Size(1080, 1920)
    lateinit var previewView: PreviewView
    lateinit var cameraView: SFCameraView
    var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    var camera: Camera? = null
    var cameraConfig: CameraConfig? = null
    var imageCapture: ImageCapture? = null
    var analysisSize: Size? = null
    var frameBitmap: Bitmap? = null
    var inverseMatrix: Matrix? = null
    var previewMatrix: Matrix? = null
    var matrix = Matrix()
    lateinit var viewPort: ViewPort
    var overlayView: View? = null
    var zoomSlider: Slider? = null
    var resultHandler: ResultHandler? = null
    var scanResultCallback: BarcodeReader.OnScanResultCallback? = null
    var oneTouchCallback: BarcodeReader.OnOneTouchCallback? = null
    var countDownTimer: CountDownTimer? = null
    var scanListener: FeedbackManager? = null
    var cameraScanHelper: CameraScanHelper? = null
    var beepSound: FeedbackManager? = null
    var detector: Detector? = null
    /**
     * LinkedList gives constant-time adds and removes at either end of the detection list.
     */
    val detections: MutableList<Detector.Detection> = LinkedList()
    var enhancement: Enhancement? = null
    var confidenceThreshold: Float = 0.2f
    var toggleOn = false
    var autoExposure = false
    var autoZoom = false
    var preZoom: Float = 0.1f
    var barcodeFormat: String? = "any"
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
    val arOverlayData: LiveData<ArOverlayView> = arOverlayLiveData

    /**
     * Bound to the main looper, so any Runnable posted here runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    var overlayItems = ArrayList<OverlayItem>()
    val boundingBoxPipeline = BoundingBoxPipeline()
    var multiCodeMode = false

    /**
     * Built with no options, so the client looks for every barcode format ML Kit supports.
     */
    val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient()
    var scanEnabled = true
    var retryCount = 0
    var forceZoom = false
    lateinit var preference: SharedPreferences
    lateinit var licenceKey: String
    val scanAreaRatio = 0.8
    var prezoom = false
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
     * Coroutines given this handler have their uncaught exceptions handed to an empty lambda.
     */
    val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    var decodeConfig: DecodeConfig = DecodeConfig.ANY

    /**
     * Pinch zoom multiplies the camera's current zoom ratio by each step of the gesture and clamps
     * the result to the camera's range.
     */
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

    val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Double tap switches the zoom between the camera's two limits.
        override fun onDoubleTap(e: MotionEvent?): Boolean {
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


    companion object {
        @JvmField
        var instanceCount = 0
    }

}
