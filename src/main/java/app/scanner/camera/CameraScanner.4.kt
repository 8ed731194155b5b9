/*
 * Drives a CameraX barcode and QR scanner: it binds preview plus either frame analysis or still
 * capture, turns touches on the preview into focus taps or zoom steps, and routes each detector
 * recognition through cropping, optional enhancement and decoding. All logic sits in companion
 * functions that take the scanner explicitly and read or write its private fields, so camera,
 * gesture and batch state live in one object. Binding must happen before touch handling can focus,
 * because focus and zoom go through the bound camera. A failed crop ends the current batch through
 * batchDone and onBatchFinished.
 */
package app.scanner.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.CountDownTimer
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import app.enhancement.model.EnhancementResult
import detector.Detector
import app.scanner.camera.detector.overlay.box.ArRecognitionPresenter
import app.scanner.camera.detector.overlay.box.BoundingBoxPipeline
import app.scanner.camera.detector.overlay.box.Dimensions
import app.scanner.camera.detector.overlay.box.TimingConfig
import app.scanner.camera.frame.EnhancedFrame
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.camera.helper.FeedbackManager
import app.scanner.camera.image.ImageEnhancer
import app.scanner.log.LogConfig
import com.enhancement.tflite.Enhancement
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.CameraConfig
import com.optiscan.scanner.tensorflow.view.ar.ArOverlayView
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Barcode and QR code scanner built on CameraX.
 *
 * Binds the preview together with image analysis or image capture, handles
 * tap-to-focus and swipe zoom on the preview, and enhances long-distance
 * QR code crops before decoding them.
 *
 * @see BarcodeReader Base class with core scanning capabilities
 */
class CameraScanner : BarcodeReader(), CameraScanHelper.ScanCallback {

    // ==================== CONSTANTS & ENUMS ====================

    companion object {

        private const val TAG = "DefaultCameraScan"

        private var instanceCount = 0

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
                    preview.setSurfaceProvider(scanner.mPreviewView.surfaceProvider)
                }
                // continuousScan picks between streaming frames to the detector and single still
                // captures. Both branches rebind the whole provider.
                if (scanner.continuousScan) {
                    // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while the analyzer is
                    // busy. Because the analyzer runs on the single-thread analysisExecutor,
                    // frames are handled one at a time and never overlap.
                    val imageAnalysis = scanner.cameraConfig!!.options(
                        ImageAnalysis.Builder()
                            .setTargetResolution(scanner.previewSize)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    )
                    imageAnalysis.setAnalyzer(scanner.analysisExecutor) { image ->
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
                    scanner.viewPort = scanner.mPreviewView.viewPort!!
                    val useCaseGroup = UseCaseGroup.Builder()
                        .addUseCase(preview!!)
                        .addUseCase(imageAnalysis)
                        .setViewPort(scanner.viewPort)
                        .build()
                    // The camera stays null when there is no selector, which later disables
                    // tap-to-focus and zoom.
                    scanner.camera = cameraSelector?.let { selector ->
                        scanner.cameraProviderFuture?.get()
                            ?.bindToLifecycle(scanner.mLifecycleOwner, selector, useCaseGroup)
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
                            scanner.mLifecycleOwner,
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
         * a vertical swipe steps the zoom.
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
                        // less than 80 px in X. MOVE fires repeatedly, so stepZoom is called on
                        // every qualifying event during one swipe, not just once. In the example
                        // above dy is 40 and dx is 20, and moving downward gives stepZoom(true).
                        if (isTop > 20.0f && isLeft < 80.0f) {
                            if (scanner.touchDownY < event.y) {
                                scanner.stepZoom(true)
                            } else if (scanner.touchDownY > event.y) {
                                scanner.stepZoom(false)
                            }
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        // The zoom slider is hidden on every single-finger release, whether or not
                        // focus follows.
                        scanner.zoomSlider?.visibility = View.GONE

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
                                    scanner.mPreviewView.meteringPointFactory.createPoint(x, y)
                                scanner.camera?.cameraControl?.startFocusAndMetering(
                                    FocusMeteringAction.Builder(meteringPoint).build()
                                )
                                if (LogConfig.isLoggable) Log.v(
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
            recognition: Detector.Recognition,
            frame: EnhancedFrame,
            frameIndex: Int
        ) {
            // mapRect changes recognition.location in place, mapping detector coordinates into
            // frame bitmap coordinates. The rect passed to cropBitmap and to the decoders is
            // therefore the mapped one.
            scanner.inverseMatrix?.mapRect(recognition.location)
            if (LogConfig.isLoggable) Log.i(
                "OptiScanLog: $TAG",
                "Result Location: ${recognition.location}"
            )
            // A null crop means nothing can be decoded, so the batch is closed in the else branch.
            val cropped = scanner.cropBitmap(frame.bitmap, recognition.location)
            if (cropped != null) {
                if (recognition.label == "qr_code") {
                    val status = ScanStatus.INITIAL
                    // checkScanStatus decides, from the crop and label, whether the code counts as
                    // long distance. Only LONG_DISTANCE takes the enhancement path.
                    if (scanner.checkScanStatus(status, cropped, recognition.label) != ScanStatus.LONG_DISTANCE) {
                        if (LogConfig.isLoggable) Log.v(
                            "OptiScanLog: $TAG",
                            "Is Long Distance Image : false"
                        )
                        // Plain QR path: the crop is decoded as is, with the INITIAL status, flag
                        // false and factor 1.
                        scanner.decodeQrCode(
                            cropped, recognition, status, false, 1,
                            recognition.label, frame.metadata, frameIndex
                        )
                    } else {
                        if (LogConfig.isLoggable) Log.v(
                            "OptiScanLog: $TAG",
                            "Is Long Distance Image : true"
                        )
                        if (LogConfig.isLoggable) Log.v(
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
                        val bmOut = Bitmap.createBitmap(zoomBitmap.width, zoomBitmap.height, zoomBitmap.config)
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
                        if (LogConfig.isLoggable) Log.v(
                            "OptiScanLog: $TAG",
                            "Super Resolution & Gamma Correction applied"
                        )
                        // zoomBitmap is recycled only after the loop because every pixel of bmOut
                        // has been copied from it. bmOut is a separate bitmap that stays valid.
                        zoomBitmap.recycle()
                        // The enhanced QR is decoded as LONG_DISTANCE with flag true and factor 2,
                        // unlike the plain path's false and 1.
                        scanner.decodeQrCode(
                            bmOut, recognition, ScanStatus.LONG_DISTANCE, true, 2,
                            recognition.label, frame.metadata, frameIndex
                        )
                    }
                } else if (scanner.checkScanStatus(ScanStatus.INITIAL, cropped, recognition.label) != ScanStatus.LONG_DISTANCE) {
                    // Barcodes that are not long distance are decoded from the raw crop.
                    scanner.decodeBarcode(
                        cropped, recognition, false, 1,
                        recognition.label, frame.metadata, frameIndex
                    )
                } else {
                    // Long-distance barcodes are only upscaled twofold, with no model or gamma
                    // step, and are passed with flag true but factor 1.
                    scanner.decodeBarcode(
                        ImageEnhancer.upscale(cropped, 2.0), recognition, true, 1,
                        recognition.label, frame.metadata, frameIndex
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

    // ==================== ENUMS ====================

    /**
     * Scan result status indicating success, distance, orientation, or image quality issues.
     */
    enum class ScanStatus {
        /**
         * INITIAL is the status handed to checkScanStatus before any check has run.
         */
        INITIAL,
        SUCCESS,
        /**
         * LONG_DISTANCE is the only status that processRecognition branches on.
         */
        LONG_DISTANCE,
        TILT,
        DAMAGED,
        FAILED
    }

    // ==================== CAMERA & PREVIEW ====================

    private lateinit var mLifecycleOwner: LifecycleOwner
    /**
     * Target resolution for both preview and analysis, given in portrait orientation.
     */
    private var previewSize = Size(1080, 1920)
    private lateinit var mPreviewView: PreviewView
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    /**
     * Non-null only after a successful bind. It gates unbinding before a rebind and gates
     * tap-to-focus.
     */
    private var camera: Camera? = null
    /**
     * Applied to every preview, selector and analysis builder; without it nothing is bound.
     */
    private var cameraConfig: CameraConfig? = null
    /**
     * Only assigned when continuousScan is false.
     */
    private var imageCapture: ImageCapture? = null

    // ==================== VIEW COMPONENTS & GESTURES ====================

    private lateinit var viewPort: ViewPort
    private var overlayView: View? = null
    private var zoomSlider: Slider? = null
    private var scanResultCallback: BarcodeReader.OnScanResultCallback? = null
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

    // ==================== FEEDBACK ====================

    private var scanListener: FeedbackManager? = null

    // ==================== HELPERS ====================

    private var cameraScanHelper: CameraScanHelper? = null

    // ==================== BITMAP OPERATIONS ====================

    private var inverseMatrix: Matrix? = null
    /**
     * Must be set before a long-distance QR reaches processRecognition, since that path
     * dereferences it with !!.
     */
    private var enhancement: Enhancement? = null

    // ==================== ZOOM & SCAN MODE ====================

    private var preZoom = 0.1f
    /**
     * Read only when the use cases are bound, so changing it takes effect on the next bind.
     */
    private var continuousScan = true
    private var countDownTimer: CountDownTimer? = null

    // ==================== BOUNDING BOX ====================

    /**
     * Bounding Box Pipeline for the entire CameraScanner.
     */
    private lateinit var boundingBoxPipeline: BoundingBoxPipeline

    /**
     * Set when a recognition cannot be cropped, just before onBatchFinished is called.
     */
    private var batchDone = false
}
