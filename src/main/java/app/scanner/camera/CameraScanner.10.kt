/*
 * Connects a camera preview to barcode decoding: it holds the camera, view and callback state that
 * the chainable setters fill in. scanBitmap pads a frame and runs it through the barcode scanner
 * asynchronously, handing the task result to onBatchScanComplete. updateBoundingBox then pushes
 * the shared mappedRecognitions list to the overlay, marks the batch done and recycles the frame.
 * updateTorchButton reacts to tilt reports by switching the torch or revealing the overlay, and
 * release tears down the sensor listener, feedback and camera bindings.
 */
package app.scanner.camera

import android.graphics.Bitmap
import android.util.Log
import android.util.Size
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.fragment.app.FragmentActivity
import detector.Detector
import app.scanner.camera.detector.result.ResultHandler
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.camera.helper.FeedbackManager
import app.scanner.camera.image.ImagePadder
import app.barcode.format.BarcodeFormat
import app.scanner.log.LogConfig
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import com.optiscan.scanner.BarcodeReader
import java.util.LinkedList

class CameraScanner : BarcodeReader(), CameraScanHelper.ScanCallback {

    var activity: FragmentActivity? = null
    /**
     * Portrait default; setCameraResolution replaces it.
     */
    var previewSize: Size = Size(1080, 1920)
    var previewView: PreviewView? = null
    var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    var frameBitmap: Bitmap? = null
    var overlayView: View? = null
    var overlayHelper: ResultHandler? = null
    var scanResultCallback: OnScanResultCallback? = null
    var oneTouchCallback: OnOneTouchCallback? = null
    var scanListener: FeedbackManager? = null
    var cameraScanHelper: CameraScanHelper? = null

    val mappedRecognitions: MutableList<Detector.Detection2> = LinkedList()
    var autoFlashlight: Boolean = false

    var cameraId: Int? = null
    /**
     * Must be assigned before scanBitmap runs, otherwise the access throws and is only printed by
     * its catch block.
     */
    lateinit var barcodeScanner: BarcodeScanner
    var batchDone = false

    override fun setDebugMode(enableDebug: Boolean): BarcodeReader {
        return this
    }

    override fun setOnScanResultCallback(callback: OnScanResultCallback): BarcodeReader {
        scanResultCallback = callback
        return this
    }

    override fun setOnOneTouchCallback(onOneTouchCallback: OnOneTouchCallback): BarcodeReader {
        oneTouchCallback = onOneTouchCallback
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
    fun Int.toBarcodeFormat(): BarcodeFormat {
        // Each accepted flag is a single power of two, so a combined value such as 3 (1 plus 2)
        // matches no branch.
        return when (this) {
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
        mappedRecognitions: ArrayList<Detector.Detection2>,
        requestRawData: Boolean,
        autoBatchMode: Boolean,
        barcodeFormatHint: Int
    ) {
        try {
            val paddedBitmap = ImagePadder.pad(bitmap)
            // A rotation of 0 treats the padded bitmap as already upright.
            val image = InputImage.fromBitmap(paddedBitmap, 0)
            // The complete listener fires on both success and failure, and it receives the
            // unpadded bitmap and the parameter list, which shadows the field of the same name.
            barcodeScanner.process(image).addOnCompleteListener {
                onBatchScanComplete(bitmap, autoBatchMode, requestRawData, barcodeFormatHint, mappedRecognitions, it)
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
                ensureOwner()
            }
            if (LogConfig.debugEnabled) {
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

    enum class ScanStatus {
        INITIAL, SUCCESS, LONG_DISTANCE, TILT, DAMAGED, FAILED
    }
}
