/*
 * Runs a per-frame barcode detection pipeline over camera bitmaps. processFrame only works while
 * batchDone is true. It first applies an expiry rule, then measures frame lightness with OpenCV,
 * optionally steers CameraX exposure compensation, and brightens dark frames with a gamma table.
 * The rest runs in a lifecycle coroutine on the IO dispatcher: the frame is stretched to 448x448,
 * run through a TensorFlow Lite object detector and filtered by score and label. Empty results
 * trigger zoom stepping and checkScanTimeout; other results go to scanBitmap as a white-backed
 * composite of crops in batch mode, or to handleDetection for one box. batchDone is cleared before
 * the coroutine starts, and the no-result paths here set it back to true.
 */
package app.scanner.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Trace
import android.util.Log
import android.util.Size
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import com.google.common.util.concurrent.ListenableFuture
import com.optiscan.scanner.BarcodeReader
import detector.Detector
import detector.Detector.Detection2
import detector.FileDetector
import app.scanner.camera.detector.resize.BitmapResizer
import app.scanner.camera.detector.result.ResultHandler
import app.scanner.camera.frame.EnhancedFrame
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.camera.image.ExpiryChecker
import app.scanner.camera.image.ImageEnhancer
import app.scanner.log.LogConfig
import java.text.SimpleDateFormat
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.support.image.TensorImage

/**
 * Extends BarcodeReader and implements CameraScanHelper.ScanCallback; the exposure, crop, scan and
 * timeout helpers called from processFrame are not declared in this class body.
 */
class CameraScanner : BarcodeReader(),
    CameraScanHelper.ScanCallback {

    var activity: FragmentActivity? = null
    lateinit var mContext: Context
    lateinit var mLifecycleOwner: LifecycleOwner
    var previewSize = Size(1080, 1920)
    lateinit var mPreviewView: PreviewView
    var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    var camera: Camera? = null

    /**
     * Maps boxes from the 448x448 detector space back to frame coordinates; it must be set before
     * batch mode sees more than one result, because it is dereferenced with !! there.
     */
    var inverseMatrix: Matrix? = null
    var overlayView: View? = null
    var overlayHelper: ResultHandler? = null

    var scanResultCallback: BarcodeReader.OnScanResultCallback? = null

    var cameraScanHelper: CameraScanHelper? = null

    var detector: Detector? = null
    /**
     * Cleared on every frame that reaches the detector, then filled in batch mode with boxes
     * already mapped to frame coordinates, in the same order as the filtered results.
     */
    val mappedRecognitions: MutableList<Detection2> = LinkedList()

    /**
     * Minimum detector score a result must reach (inclusive) to be kept, e.g. 0.2 keeps a score of
     * 0.2 and drops 0.19.
     */
    var CONFIDENCE = 0.2f

    var autoExposure = false
    var autoZoom = false
    /**
     * Label filter for detections: "any" accepts every label, any other value must equal the label
     * exactly, and null is treated as an empty string.
     */
    var barcodeFormat: String? = "any"
    var frameWidth = 0
    var frameHeight = 0
    var expiryDisabled = false
    /**
     * Set once the zoom ratio reaches its maximum so the stepping stops and the follow-up zoom
     * task is launched only once; nothing in this class sets it back to false.
     */
    var zoomLimitReached = false
    var centerOnly = false
    /**
     * Gate for processFrame: a frame is processed only while this is true.
     */
    var batchDone = false
    var batchMode = false
    var forceZoom = false
    var expireDays = 0
    /**
     * Must be assigned before processFrame runs its expiry check unless expiryDisabled is set; an
     * empty value switches the check to elapsed days against expireDays.
     */
    lateinit var expiryDate: String
    /**
     * Exceptions thrown inside the coroutines launched here are only printed, so a failing frame
     * does not crash the app but also leaves batchDone as it was.
     */
    val exceptionHandler = CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }

    /**
     * Checks expiry and frame brightness, adjusts exposure, then runs the detector on a
     * resized copy of the frame and hands the results on.
     */
    fun processFrame(rgbBitmap: Bitmap, rotation: Int) {
        if (batchDone) {
            // Check Expiry
            if (!expiryDisabled) {
                val context = mContext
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
            if (LogConfig.isLogEnabled) {
                Log.v("ReaderLog: $TAG", "Checking Low Light and image updated - Started")
            }
            // The lock on the scanner serialises lightness measurement, exposure changes and
            // enhancement with the locked sections in the coroutine; the block yields either an
            // EnhancedFrame or null.
            val enhancedFrame = synchronized(this) {
                Log.v("brightness", "brightness Started")
                var bitmap2: Bitmap = rgbBitmap

                val mat = Mat()

                Utils.bitmapToMat(bitmap2, mat)

                // The Mat from bitmapToMat is converted in place, so after this line channel index
                // 1 holds the HLS lightness.
                Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2HLS)

                val brightness = Core.mean(mat)

                Log.v("brightness", brightness.`val`[1].toString())
                // Core.mean gives one mean per channel; index 1 is the mean lightness on an 8-bit
                // 0 to 255 scale, truncated to an Int.
                val brightnessValue = brightness.`val`[1].toInt()
                if (LogConfig.isLogEnabled) {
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

                            if (LogConfig.isLogEnabled) {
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
                        val img1 = Mat()
                        val img2 = Mat()
                        Utils.bitmapToMat(bitmap2, img1)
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
                        Core.LUT(img1, lut, img2)

                        // The boosted pixels go into a new RGB_565 bitmap, so rgbBitmap itself is
                        // never modified.
                        bitmap2 = Bitmap.createBitmap(
                            img2.size().width.toInt(),
                            img2.size().height.toInt(),
                            Bitmap.Config.RGB_565)

                        Utils.matToBitmap(img2, bitmap2)
                    }
                    EnhancedFrame(bitmap2, isLowLight)
                }
            }

            // A frame dropped for darkness marks the batch done and runs checkScanTimeout, so the
            // next frame is processed.
            if (enhancedFrame == null) {
                batchDone = true
                checkScanTimeout()
                return
            }
            if (LogConfig.isLogEnabled) {
                Log.v("ReaderLog: $TAG", "Checking Low Light and image updated - Completed")
            }
            // Cleared before the coroutine starts so that later frames are skipped while this one
            // is detected; the no-result branches below set it back to true.
            batchDone = false
            // The coroutine runs on the IO dispatcher in the lifecycle scope, so it is cancelled
            // when the lifecycle owner is destroyed.
            mLifecycleOwner.lifecycle.coroutineScope.launch(
                Dispatchers.IO + exceptionHandler) {
                synchronized(this@CameraScanner) {
                    // Preview size is read under the scanner lock so other code holding the same
                    // lock sees a consistent width and height pair.
                    frameWidth = mPreviewView.measuredWidth
                    frameHeight = mPreviewView.measuredHeight
                    if (LogConfig.isLogEnabled) {
                        Log.i(
                            "ReaderLog: $TAG",
                            String.format("PreviewMetrics: %dx%d", frameWidth, frameHeight)
                        )
                    }
                }
                if (LogConfig.isLogEnabled) {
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
                        448,
                        448,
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

                    // Draw the original bitmap onto the resized bitmap using the matrix
                    val canvas = Canvas(croppedBitmap)
                    canvas.drawBitmap(original, matrix, null)

                    croppedBitmap
                }
                if (LogConfig.isLogEnabled) {
                    Log.v("ReaderLog: $TAG", "image resize to 416 - Completed")
                }
                if (bitmap != null) {
                    if (LogConfig.isLogEnabled) {
                        Log.v("ReaderLog: $TAG", "416 image to model - Started")
                    }
                    val yolov4Results = ArrayList<Detection2>()
                    synchronized(this@CameraScanner) {
                        // With no detector, yolov4Results stays empty and the frame follows the
                        // no-detection path.
                        if (detector != null) {
                            val fileDetector = detector as FileDetector
                            Trace.beginSection("recognizeImage")
                            // The TensorFlow Lite object detector runs on the square bitmap, so
                            // the returned bounding boxes are in 448x448 coordinates.
                            val detections = fileDetector.objectDetector.detect(TensorImage.fromBitmap(bitmap))
                            val recognitions = ArrayList<Detection2>()
                            var index = 0
                            for (detection in detections) {
                                // Each detection keeps only its top category; the id is the
                                // detection's position as a string, e.g. "0", "1".
                                recognitions.add(
                                    Detection2(
                                        "" + index++,
                                        detection.categories[0].label,
                                        detection.categories[0].score,
                                        detection.boundingBox
                                    )
                                )
                            }
                            Trace.endSection()

                            if (LogConfig.isLogEnabled)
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
                                    if (result.score >= CONFIDENCE &&
                                        (result.label == scanType ||
                                                scanType == "any")) {
                                        yolov4Results.add(result)
                                    }
                                }
                            }
                        }
                    }
                    if (LogConfig.isLogEnabled) {
                        Log.v(
                            "ReaderLog: $TAG", "416 image to model - Completed " +
                                    yolov4Results.size
                        )
                    }
                    // The handler always receives an empty list here, whatever the detector found.
                    overlayHelper?.let { helper ->
                        val results: MutableList<Detection2> = LinkedList()
                        val timestamp = System.currentTimeMillis()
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
                                    mLifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.IO +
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
                                    mLifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.IO +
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
                                val combinedBitmap = Bitmap.createBitmap(orgBmp.width, orgBmp.height, orgBmp.config)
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
                                var centeredDetection: Detection2? = null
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
                                    handleDetection(this@CameraScanner, centeredDetection,
                                        enhancedFrame, rotation)
                                }
                                else {
                                    batchDone = true
                                    checkScanTimeout()
                                }
                            }
                            // Use first result.
                            else handleDetection(this@CameraScanner, yolov4Results[0],
                                enhancedFrame, rotation)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Log tag used in every ReaderLog message from this class.
         */
        private const val TAG = "DefaultCameraScan"
        var instanceCount = 0
    }

    enum class ScanStatus {
        INITIAL, SUCCESS, LONG_DISTANCE, TILT, DAMAGED, FAILED
    }

}
