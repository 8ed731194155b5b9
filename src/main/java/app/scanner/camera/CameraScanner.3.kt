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
package app.scanner.camera

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.os.Handler
import android.util.Log
import android.util.Size
import android.view.View
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import app.scanner.api.ApiService
import app.scanner.camera.analytics.ScanEvent
import detector.Detector.Detection
import app.scanner.camera.detector.geometry.ModelAssets
import geometry.Size2
import app.scanner.camera.detector.overlay.model.OverlayItem
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.network.NetworkState
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.common.Barcode
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.model.OneOFManyCodesScanResults
import com.optiscan.scanner.model.ScanBarcodeFormat
import com.optiscan.scanner.model.ScanResult
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.TimeUnit

class CameraScanner : BarcodeReader, CameraScanHelper.ScanCallback {

    // ── enums & data models ─────────────────────────────────────────────────────────
    enum class ScanStatus {
        INITIAL,
        SUCCESS,
        LONG_DISTANCE,
        TILT,
        DAMAGED,
        FAILED,
    }

    // context
    private lateinit var mContext: Context


    // view holders / listeners
    private lateinit var previewView: PreviewView
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null

    private var overlayView: View? = null

    // overlay items drawn on the preview
    private lateinit var overlayItems: ArrayList<OverlayItem>

    /**
     * Batch results are delivered here only outside multi-code mode; while it is null, results are
     * silently dropped by the safe call.
     */
    private var scanResultCallback: BarcodeReader.OnScanResultCallback? = null

    /**
     * Built per frame from the cropped, rotated bitmap size to a 448 by 448 target, with
     * inverseMatrix holding its inverse.
     */
    private var frameMatrix: Matrix? = null
    private var inverseMatrix: Matrix? = null
    /**
     * Holds the inverse of the matrix built from frameWidth by frameHeight to the bitmap size;
     * onBatchScanComplete applies it to each detection's bounds for the overlay.
     */
    private var matrix: Matrix = Matrix()
    /**
     * Cleared and refilled on each successful batch, with one Detection per barcode, including
     * barcodes that produce no overlay item.
     */
    private val mappedRecognitions = LinkedList<Detection>()


    // sizes & other state
    private var previewSize = Size(1080, 1920)
    /**
     * After a successful batch, true keeps scanning via updateBoundingBox, and false starts a
     * countdown instead.
     */
    private var continuousScan = true

    /**
     * Source size for matrix; it stays zero until assigned elsewhere.
     */
    private var frameWidth: Int = 0
    private var frameHeight: Int = 0


    // threading
    private val mainHandler: Handler

    /**
     * Gate between frames and batches: analyzeImage closes and drops every frame while this is
     * false.
     */
    private var batchDone = false

    /**
     * Multiplies the x coordinates of ML Kit boxes, while maxZoomFactor multiplies the y
     * coordinates.
     */
    private var minZoomFactor: Float = 0F
    private var maxZoomFactor: Float = 0F

    // Multi-code scanning related properties
    private var multiCodeMode = false
    /**
     * Signatures of codes already scanned in multi-code mode; it is read only when multiCodeMode
     * is true, so it must be initialised before that mode is switched on.
     */
    private lateinit var knownCodes: HashSet<OneOFManyCodesScanResults>

    // ── result callbacks ────────────────────────────────────────────────────────────
    private fun onBatchScanComplete(
        croppedBitmap: Bitmap, modelUpscaled: Boolean, batchClassUpscaled: Boolean,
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
                    // offset. For example, left 400 with upscaling and minZoomFactor 1.5 gives
                    // 400/2*1.5-30 = 270.
                    val userScale = if (batchClassUpscaled) 2f else 1f

                    var b = barcode.boundingBox!!.let { o ->
                        RectF(
                            ((o.left / userScale) * minZoomFactor - 30),
                            ((o.top / userScale) * maxZoomFactor - 30),
                            ((o.right / userScale) * minZoomFactor - 20),
                            ((o.bottom / userScale) * maxZoomFactor - 20)
                        )
                    }
                    // The first detector box that contains the centre of the scaled ML Kit box
                    // replaces it; with no match, the scaled box is kept.
                    yolov4Results
                        .find { it.bounds.contains(b.centerX(), b.centerY()) }
                        ?.let { b = it.bounds }

                    // Confidence is fixed at 0.5, since ML Kit gives none here.
                    val mRecognition = Detection(
                        barcode.rawValue!!,
                        toBarcodeFormat(barcode.format).name,
                        0.5f,
                        b
                    )


                    // Check if the bounding box height is less than 50
                    if (mRecognition.bounds.height() < 50.0f) {
                        // Increase the height and width by 25
                        mRecognition.bounds.bottom += 25.0f
                        // Only the bottom and right edges move, so the top-left corner stays
                        // anchored; a box 40 high becomes 65.
                        mRecognition.bounds.right += 25.0f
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
                            Color.parseColor("#FFFFFF")
                        } else {
                            // Blue color for scanned codes or in regular scan mode
                            Color.parseColor("#1ab3fb")
                        }

                        // The colour is stored on the detection and reused by the overlay item
                        // below.
                        mRecognition.color = boxColor

                        // The overlay box is the detection's bounds mapped through matrix, paired
                        // with previewSize.
                        overlayItems.add(
                            OverlayItem(
                                barcode.rawValue!!,
                                mRecognition.transformed(matrix, mRecognition.bounds),
                                previewSize,
                                0,
                                mRecognition.color,
                                mlSignature
                            )
                        )
                    }

                    this.mappedRecognitions.add(mRecognition)
                }

                /** scan result callback **/
                if (!multiCodeMode)
                    // In multi-code mode, nothing is reported here, but the overlay below still
                    // refreshes.
                    scanResultCallback?.onBatchScanResultSuccess(sdkResults)

                // Refreshing overlays touches views, which Android allows only on the main thread,
                // so it is posted to mainHandler.
                mainHandler.post { refreshOverlays(this) }

                /** clean up **/
                croppedBitmap.recycle()

                // Reopens the analyzeImage gate, so the next frame is processed.
                batchDone = true
                // The event records both upscale flags and the bitmap size as height*width, with
                // outcome PASS.
                trackScanEvent(
                    ScanEvent(
                        "BATCH",
                        modelUpscaled,
                        batchClassUpscaled,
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
            trackScanEvent(
                ScanEvent(
                    "BATCH",
                    modelUpscaled,
                    batchClassUpscaled,
                    "${croppedBitmap.height}*${croppedBitmap.width}","D3"
                ),
                "FAIL",
                croppedBitmap
            )
        }
    }


    /**
     * Static helpers that take the scanner instance explicitly and work on its private state.
     */
    companion object {
        @JvmField
        var instanceCount: Int = 0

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
            val IMAGE_SIZE = Size2(imageProxy.width, imageProxy.height, 0)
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
                val vPlane = planes[1].buffer
                val uPlane = planes[2].buffer
                val uOffset = ySize
                val uLen = 1
                uPlane.get(dataArray, uOffset, uLen)
                vPlane.get(dataArray, uOffset + 1, uvBufferSize - 1)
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
            val configuration: Configuration? = inst.mContext.resources?.configuration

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

    }


}
