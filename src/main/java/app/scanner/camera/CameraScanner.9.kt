/*
 * Drives a CameraX camera as a BarcodeReader. Chained setters store flags and callbacks, which
 * later steps read. startCamera waits until the preview has a size, then initCamera posts the AR
 * overlay, starts watching the network, creates the QR detector and requests the camera provider.
 * Its listener binds the use cases on the main thread. Zoom, torch and exposure calls act on the
 * bound camera and do nothing while it is null. In one-to-many mode, touches on the AR overlay
 * toggle codes in a shared selection set. onDestroy releases the helper, the timer, the sound and
 * the network callback.
 */
package app.scanner.camera

import android.annotation.SuppressLint
import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.CountDownTimer
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.MotionEvent
import android.view.View
import androidx.annotation.FloatRange
import androidx.camera.core.Camera
import androidx.camera.core.ExposureState
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.camera.helper.FeedbackManager
import app.scanner.camera.vision.ar.detector.OverlayDetector
import app.scanner.camera.vision.ar.detector.OverlayItem
import app.scanner.camera.vision.model.ModelAssets
import app.scanner.common.LogConfig
import app.scanner.network.InternetManager
import app.scanner.network.NetworkState
import com.google.android.material.slider.Slider
import com.google.common.util.concurrent.ListenableFuture
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.CameraConfig
import com.optiscan.scanner.model.OneOFManyCodesScanResults
import com.optiscan.scanner.tensorflow.view.ar.ArOverlayView
import com.valdetra.sfbarcode.SFCameraView
import org.opencv.wechat_qrcode.WeChatQRCode

class CameraScanner : BarcodeReader(), CameraScanHelper.ScanCallback {
    private lateinit var context: Context
    /**
     * Default preview resolution in portrait order, width 1080 and height 1920.
     */
    private var previewSize: Size = Size(1080, 1920)

    private lateinit var previewView: PreviewView

    private lateinit var cameraView: SFCameraView

    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? =
        null
    private var camera: Camera? = null
    private var cameraConfig: CameraConfig? = null
    private var overlayView: View? = null
    private var zoomSlider: Slider? = null
    private var scanResultCallback: BarcodeReader.OnScanResultCallback? = null
    private var oneTouchCallback: BarcodeReader.OnOneTouchCallback? = null
    private var countDownTimer: CountDownTimer? = null

    private var scanListener: FeedbackManager? = null

    private var cameraScanHelper: CameraScanHelper? = null

    private var beepSound: FeedbackManager? = null

    /**
     * Stored by updateConfidenceValue; starts at 0.2.
     */
    private var confidence = 0.2f

    private var autoFlashlight = false

    private var autoExposure = false

    private var autoZoom = false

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
     * initCamera posts arOverlay here, so it must be initialised before startCamera runs.
     */
    private lateinit var arOverlayContainer: MutableLiveData<ArOverlayView?>
    private lateinit var arOverlayLiveData: LiveData<ArOverlayView?>
    /**
     * Boxes used to hit-test overlay touches; the first box in list order that contains the touch
     * point wins.
     */
    private lateinit var mappedRecognitions: ArrayList<OverlayItem>
    private var forceZoom = false

    /**
     * Like the other lateinit fields, it must be assigned before startCamera or onDestroy, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var internetManager: InternetManager

    /**
     * Codes currently selected in one-to-many mode. Resets replace the set with a new HashSet
     * rather than clearing it.
     */
    private lateinit var knownCodes: HashSet<OneOFManyCodesScanResults>

    private var activity: FragmentActivity? = null

    enum class ScanStatus {
        INITIAL,
        SUCCESS,
        LONG_DISTANCE,
        TILT,
        DAMAGED,
        FAILED
    }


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
            this.confidence = it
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
        }
        return this
    }

    override fun setIsContinuousScan(isContinuousScan: Boolean): BarcodeReader {
        this.isContinuousScan = isContinuousScan
        return this
    }

    override fun setIsBatchScanning(isBatchScanning: Boolean): BarcodeReader {
        this.isBatchScanning = isBatchScanning
        return this
    }

    override fun setOneToManyCodes(enableOnetoManyCodes: Boolean): BarcodeReader {
        // Turning on one-to-many mode always forces batch scanning on, even when false is passed;
        // it is not restored afterwards.
        this.isBatchScanning = true
        this.enableOnetoManyCodes = enableOnetoManyCodes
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
        if (enableOnetoManyCodes) {
            knownCodes = HashSet()
        }
        // Releases the network callback registered in initCamera.
        internetManager.unregister()
        cameraScanHelper?.destroy()
        countDownTimer?.cancel()
        countDownTimer = null
        beepSound?.cleanup()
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
        this.zoomSlider = v
        return this
    }

    fun bindArOverlayView(view: ArOverlayView?): BarcodeReader {
        // activity must already be set, because the non-null assertions throw otherwise. LiveData
        // only delivers to this observer while the activity is at least started.
        val overlayDetector = OverlayDetector(activity!!, false)
        arOverlay = view
        arOverlayLiveData.observe(activity!!) { overlay ->
            addBoundingBoxListener(overlayDetector, this, overlay)
        }
        view?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    // Toggle the selection of the code whose box was touched
                    if (enableOnetoManyCodes) {
                        val x = event.x
                        val y = event.y
                        // indexOfFirst returns -1 when no box contains the touch, and that leads
                        // to a null result with no selection change.
                        val cropWindowLocation: Int = mappedRecognitions.indexOfFirst { overlayItem ->
                            Log.d("TAG", "mappedRecognitions " + overlayItem.bounds)
                            Log.d("TAG", "touched_x: $x touched_y: $y")
                            overlayItem.bounds.contains(x, y)
                        }
                        val scanResult = if (cropWindowLocation >= 0) {
                            mappedRecognitions[cropWindowLocation].scanResult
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
        arOverlayContainer.postValue(arOverlay)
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
            if (LogConfig.isLoggingEnabled) {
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

}
