/*
 * Configures and drives a camera barcode-scanning session built on BarcodeReader. setUpScanner
 * must run first, after context, activity, activity2, lifecycleOwner and cameraView are assigned,
 * because it reads those lateinit and non-null fields. It turns the decode config into format and
 * mode flags, then wires up preferences and their observers, the persisted device id, analytics,
 * the TFLite detector, the enhancer, the analysis size, feedback and the motion sensor helper.
 * captureAndScan then fetches a frame from the UI thread into frameBitmap and passes it on, while
 * checkScanTimeout compares startTime with scanIntervalMs to decide when overlays are reset on the
 * main thread.
 */
package app.scanner.camera

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import androidx.camera.core.ImageCapture
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.common.preference.preferenceLiveData
import app.ml.model.Device
import detector.Detector
import detector.FileDetector
import app.scanner.camera.detector.result.ResultHandler
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.camera.helper.FeedbackManager
import app.scanner.camera.util.ModelFileProvider
import app.scanner.logging.LogConfig
import app.scanner.network.InternetManager
import app.scanner.network.NetworkCallback
import app.scanner.network.NetworkClient
import app.scanner.ui.settings.preferences.PreferenceKey
import app.scanner.ui.settings.preferences.SharedPreferenceViewModel
import com.enhancement.tflite.Enhancement
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.optiscan.demo.R
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.DecodeConfig
import com.valdetra.sfbarcode.SFCameraView
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Semaphore
import org.tensorflow.lite.task.core.BaseOptions
import org.tensorflow.lite.task.vision.detector.ObjectDetector

/**
 * Also acts as the CameraScanHelper.ScanCallback: setUpScanner registers this instance as the
 * helper's listener.
 */
class CameraScanner(var decodeConfig: DecodeConfig) : BarcodeReader(),
    CameraScanHelper.ScanCallback {

    var activity: FragmentActivity? = null
    lateinit var context: Context
    lateinit var activity2: Activity
    lateinit var lifecycleOwner: LifecycleOwner
    lateinit var cameraView: SFCameraView
    var imageCapture: ImageCapture? = null
    var analysisSize: Size? = null
    /**
     * Set while a frame is captured on the UI thread and read afterwards by captureAndScan, so it
     * is shared across threads.
     */
    var frameBitmap: Bitmap? = null
    var overlayHelper: ResultHandler? = null
    var resultFeedback: FeedbackManager? = null
    var cameraScanHelper: CameraScanHelper? = null
    var beepSound: FeedbackManager? = null
    var classifier: Detector? = null
    var enhancement: Enhancement? = null
    /**
     * Defaults to "any" and is overwritten by setUpScanner for every decode config except the
     * unmatched else branch.
     */
    var barcodeFormat: String? = "any"
    var cameraId: Int? = null
    var expiryDisabled = false
    /**
     * Bound to the main looper, so anything posted here, such as resetOverlays, runs on the UI
     * thread.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    var centerOnly = false
    var batchDone = false
    var frameCount = 0
    var batchMode = false

    lateinit var preference: SharedPreferences
    /**
     * Holds the persisted "uniqueid" value, or a freshly generated "DEV_" plus random UUID the
     * first time.
     */
    lateinit var licenceKey: String
    var multiCodeMode = false
    lateinit var decodeController: InternetManager
    /**
     * Stays 0 unless setUpScanner recognises one specific package name, in which case it becomes
     * 365.
     */
    var expireDays = 0
    lateinit var settingsPreferences: SharedPreferences
    lateinit var sharedPreferenceViewModel: SharedPreferenceViewModel
    /**
     * startTime and scanIntervalMs are both epoch-style millisecond values compared in
     * checkScanTimeout; with both left at 0 the timeout condition is true on every call.
     */
    var startTime = 0L
    var scanIntervalMs = 0L

    enum class ScanStatus {
        INITIAL,
        SUCCESS,
        LONG_DISTANCE,
        TILT,
        DAMAGED,
        FAILED
    }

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

        decodeController = InternetManager(context, NetworkClient(), NetworkCallback())
        preference = activity2.getSharedPreferences(
            "OptiScan_pref",
            Context.MODE_PRIVATE
        )
        settingsPreferences =
            context.getSharedPreferences("optiscan_datastore", Context.MODE_PRIVATE)
        beepSound = FeedbackManager(this.context, R.raw.oneofmany_beep)
            .apply {
                vibration = false
                sound = true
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
            activity2.application,
            "YOUR_APP_CENTER_SECRET",
            Analytics::class.java,
            Crashes::class.java
        )


        overlayHelper = ResultHandler(context)

        LogConfig.logging = true

        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val configurationInfo = activityManager.deviceConfigurationInfo
            if (LogConfig.logging) {
                Log.v("ScannerLog: $TAG", "ConfigurationInfo glEsVersion : ${configurationInfo.glEsVersion}")
            }
            // Parses the reported OpenGL ES version as a number, so "3.2" gives true and "3.0"
            // gives false.
            val isGpu = configurationInfo.glEsVersion.toFloat() > 3.1
            if (LogConfig.logging) {
                Log.v("ScannerLog: $TAG", "ConfigurationInfo isGpu : $isGpu")
            }
            // With no assets the classifier stays null. Otherwise the model file from
            // ModelFileProvider must be non-null or the !! throws.
            val fileDetector =
                if (context.assets == null) null else FileDetector(ModelFileProvider.getModelFile(context)!!)
            classifier = fileDetector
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
            if (LogConfig.logging) {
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

        if (LogConfig.logging) {
            Log.v("ScannerLog: $TAG", String.format("DisplayMetrics : %dx%d", width, height))
        }
        if (LogConfig.logging) {
            Log.v("ScannerLog: $TAG", "TargetSize: $analysisSize")
        }

        // Initialize audio and vibrate settings
        resultFeedback = FeedbackManager(context, cameraId)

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

    companion object {
        private const val TAG = "DefaultCameraScan"
    }
}
