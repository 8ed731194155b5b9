/*
 * Drives the scanner end to end: each test either feeds synthetic frames built by Harness into the
 * analyzer or calls one of the scanner's public controls. It then polls with Harness.waitUntil
 * until the effect shows up in CameraX state, Robolectric shadows, the overlay, shared preferences
 * or the callback recorder. The activity, scanner, camera and recorder come from AppTest. Most
 * tests register recorder before feeding a frame, so results go to it instead of finishing the
 * activity.
 */
package app.scanner.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CaptureRequest
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.camera.camera2.impl.Camera2ImplConfig
import androidx.camera.core.CameraState
import androidx.camera.core.TorchState
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.view.PreviewView
import app.scanner.host.FrameSource
import app.scanner.network.NetworkCallback
import com.google.zxing.BarcodeFormat
import com.microsoft.appcenter.AppCenter
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.DecodeConfig
import com.optiscan.scanner.ViewFinderView
import com.optiscan.scanner.model.ScanBarcodeFormat
import com.optiscan.scanner.tensorflow.view.ar.ArOverlayView
import com.valdetra.sfbarcode.SFCameraView
import detector.FileDetector
import java.io.File
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog

/** What the library does, each driven as the app's start drives it: MainActivity on the stand-in camera. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {
    /**
     * One QR code that sits in the middle of a 640x480 frame when the four numbers are read as
     * left, top, width and height: 220 + 200/2 = 320 and 140 + 200/2 = 240.
     */
    private val qr = Harness.Code("HELLO-QR", BarcodeFormat.QR_CODE, 220, 140, 200, 200)

    /**
     * Every frame in this class is 640x480 unless a test builds its own. With no codes it is a
     * blank frame, used where the scanner should find nothing.
     */
    private fun frame(vararg codes: Harness.Code) = Harness.frame(640, 480, *codes)

    /**
     * Sends a down and an up at one point 10 ms apart, both with downTime t, so the view sees a
     * short tap rather than a press or a drag.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Constructing a CameraScanner is expected to store a device id starting "DEV_", wire the
     * detector, analysis size, listener, sensor helper and batch-mode observer, and configure
     * AppCenter.
     */
    @Test
    fun setUpPersistsIdAndWiresHelpers() {
        // The default "" keeps the !! from throwing when no id is stored; an empty id then fails
        // the prefix check instead.
        val id = activity.getSharedPreferences("OptiScan_pref", Context.MODE_PRIVATE).getString("uniqueid", "")!!
        assertTrue(id.startsWith("DEV_"))
        // A second scanner must read the stored id back rather than mint a new one, and MULTI_MODE
        // must turn on both the batch and multi-code flags.
        val second = CameraScanner(activity, SFCameraView(activity, null), DecodeConfig.MULTI_MODE)
        assertEquals(id, second.licenceKey)
        assertTrue(second.batchMode && second.multiCodeMode)
        assertTrue(scanner.detector is FileDetector)
        assertEquals(Size(320, 560), scanner.analysisSize)
        assertNotNull(scanner.scanListener)
        val sensors = activity.getSystemService(SensorManager::class.java)!!
        assertTrue(shadowOf(sensors).hasListener(scanner.cameraScanHelper))
        assertTrue(scanner.sharedPreferenceViewModel.batchModeSP.hasObservers())
        assertTrue(AppCenter.isConfigured())
    }

    /**
     * Starting the camera is expected to pre-zoom to linear 0.1 and publish the camera view's AR
     * overlay. The counts of exactly one bounding-box listener and one NetworkCallback catch a
     * double registration.
     */
    @Test
    fun startCameraBindsWithPreZoomOverlayAndNetworkWatch() {
        assertEquals(0.1f, camera.cameraInfo.zoomState.value!!.linearZoom, 0.001f)
        assertEquals(scanner.cameraView.arOverlayView, scanner.arOverlayData.value)
        assertEquals(1, scanner.boundingBoxPipeline.listeners.size)
        assertEquals(1, shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.filterIsInstance<NetworkCallback>().size)
    }

    /**
     * With no callback set, a decoded QR finishes the activity, returns its text under
     * BarcodeReader.SCAN_RESULT, draws one #1ab3fb box and plays the beep.
     */
    @Test
    fun qrFrameEndsActivityWithScanResult() {
        Harness.feed(scanner, frame(qr))
        // Both conditions are polled together, so the overlay is checked only once the box has
        // been published as well as the activity finishing.
        assertTrue(Harness.waitUntil { activity.isFinishing && scanner.boundingBoxPipeline.current.size == 1 })
        assertEquals("HELLO-QR", shadowOf(activity).resultIntent.getStringExtra(BarcodeReader.SCAN_RESULT))
        assertEquals(Color.parseColor("#1ab3fb"), scanner.overlayItems[0].color)
        assertTrue(shadowOf(scanner.scanListener!!.soundPool).wasResourcePlayed(com.optiscan.demo.R.raw.oneofmany_beep))
        // Renders the overlay into a bitmap and samples the box's left edge at its vertical
        // centre, which proves the colour is drawn and not only stored on the item.
        val overlay = scanner.cameraView.arOverlayView
        val shot = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(shot))
        val box = scanner.overlayItems[0].bounds
        assertEquals(Color.parseColor("#1ab3fb"), shot.getPixel(box.left.toInt(), box.centerY().toInt()))
    }

    /**
     * With a callback set, a CODE_128 frame comes back through the recorder as a single result,
     * its ZXing format mapped to ScanBarcodeFormat.CODE_128.
     */
    @Test
    fun code128FrameComesBackTheBarcodeWay() {
        scanner.setOnScanResultCallback(recorder)
        // A 560x100 strip across most of the frame width, the shape of a one-dimensional barcode.
        Harness.feed(scanner, frame(Harness.Code("C-128", BarcodeFormat.CODE_128, 40, 190, 560, 100)))
        assertTrue(Harness.waitUntil { recorder.results.isNotEmpty() })
        assertEquals("C-128", recorder.results[0].text)
        assertEquals(ScanBarcodeFormat.CODE_128, recorder.results[0].format)
    }

    /**
     * Under these screen qualifiers an 84x84 QR is small. The test expects it to decode, and the
     * DefaultCameraScan log must show that super resolution and gamma correction were applied.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun smallQrOnALargeScreenGoesTheLongDistanceWay() {
        scanner.setOnScanResultCallback(recorder)
        Harness.feed(scanner, frame(Harness.Code("FAR", BarcodeFormat.QR_CODE, 300, 200, 84, 84)))
        assertTrue(Harness.waitUntil { recorder.results.isNotEmpty() })
        assertEquals("FAR", recorder.results[0].text)
        assertTrue(ShadowLog.getLogsForTag("OptiScanLog: DefaultCameraScan").any { it.msg == "Super Resolution & Gamma Correction applied" })
    }

    /**
     * In batch mode, two QR codes and one CODE_128 from one frame must arrive together in one
     * batch, each with its own overlay box. The batch is compared as a set, so arrival order does
     * not matter.
     */
    @Test
    fun batchFrameReportsEveryCode() {
        scanner.setIsBatchScanning(true).setOnScanResultCallback(recorder)
        Harness.feed(scanner, frame(
            Harness.Code("ONE", BarcodeFormat.QR_CODE, 30, 30, 150, 150),
            Harness.Code("TWO", BarcodeFormat.QR_CODE, 420, 30, 150, 150),
            Harness.Code("C-128", BarcodeFormat.CODE_128, 40, 320, 560, 100)))
        assertTrue(Harness.waitUntil { recorder.batches.isNotEmpty() })
        assertEquals(setOf("ONE", "TWO", "C-128"), recorder.batches[0].map { it!!.text }.toSet())
        assertEquals(ScanBarcodeFormat.CODE_128, recorder.batches[0].first { it!!.text == "C-128" }!!.format)
        assertEquals(3, scanner.overlayItems.size)
    }

    /**
     * In one-to-many mode codes are shown as two white boxes but no batch is reported. Tapping a
     * box's centre selects it, and tapping the same spot again removes it and empties current, so
     * taps toggle.
     */
    @Test
    fun tapSelectsAndDeselectsOneOfMany() {
        scanner.setOneToManyCodes(true).setOnScanResultCallback(recorder)
        Harness.feed(scanner, frame(
            Harness.Code("LEFT", BarcodeFormat.QR_CODE, 30, 100, 180, 180),
            Harness.Code("RIGHT", BarcodeFormat.QR_CODE, 400, 100, 180, 180)))
        assertTrue(Harness.waitUntil { scanner.overlayItems.size == 2 })
        assertTrue(recorder.batches.isEmpty())
        assertTrue(scanner.overlayItems.all { it.color == Color.WHITE })
        val left = scanner.overlayItems.first { it.text == "LEFT" }
        // The tap goes to the overlay view at the centre of the item's bounds, so the bounds are
        // taken to be in the overlay's own coordinates.
        tap(scanner.cameraView.arOverlayView, left.bounds.centerX(), left.bounds.centerY())
        assertEquals(listOf(left.scanResult), recorder.selected)
        assertEquals(setOf(left.scanResult), recorder.current)
        tap(scanner.cameraView.arOverlayView, left.bounds.centerX(), left.bounds.centerY())
        assertEquals(listOf(left.scanResult), recorder.removed)
        assertTrue(recorder.current.isEmpty())
    }

    /**
     * captureToScan decodes what the preview shows, so the frame is put on the preview with
     * FrameSource.show instead of being fed to the analyzer.
     */
    @Test
    fun captureToScanDecodesThePreview() {
        scanner.setOnScanResultCallback(recorder)
        FrameSource.show(frame(qr))
        scanner.captureToScan()
        assertTrue(Harness.waitUntil { recorder.results.isNotEmpty() })
        assertEquals("HELLO-QR", recorder.results[0].text)
    }

    /**
     * zoomIn adds 0.1 to the ratio, and zoomTo(20) is clamped to 8x. lineZoomTo(0.5) followed by
     * lineZoomIn lands on linear 0.6, so lineZoomIn also steps by 0.1.
     */
    @Test
    fun zoomControlsMoveTheCameraZoom() {
        val start = camera.cameraInfo.zoomState.value!!.zoomRatio
        scanner.zoomIn()
        // Compared with a tolerance because start + 0.1f is float arithmetic and may not be exact.
        assertTrue(Harness.waitUntil { Math.abs(camera.cameraInfo.zoomState.value!!.zoomRatio - (start + 0.1f)) < 0.001f })
        scanner.zoomTo(20f)
        assertTrue(Harness.waitUntil { camera.cameraInfo.zoomState.value!!.zoomRatio == 8f })
        scanner.lineZoomTo(0.5f)
        scanner.lineZoomIn()
        assertTrue(Harness.waitUntil { Math.abs(camera.cameraInfo.zoomState.value!!.linearZoom - 0.6f) < 0.001f })
    }

    /**
     * With auto zoom on, a blank frame must push linear zoom past 0.25, up from the 0.1 set at
     * start. started is read right after performOneTouchClick without waiting, so onStarted must
     * run synchronously.
     */
    @Test
    fun autoZoomStepsUpWhileNothingIsFound() {
        var started = false
        scanner.setOnOneTouchCallback(object : BarcodeReader.OnOneTouchCallback { override fun onStarted() { started = true } })
        scanner.setAutoZoom(true)
        Harness.feed(scanner, frame())
        assertTrue(Harness.waitUntil { camera.cameraInfo.zoomState.value!!.linearZoom > 0.25f })
        scanner.performOneTouchClick()
        assertTrue(started)
    }

    /**
     * The torch must turn on and off through CameraX. Then, with auto flashlight on, an
     * accelerometer reading of (0, 0, 9.8) (gravity straight along z, so the phone lies flat) must
     * switch the torch on and mark the bound view selected.
     */
    @Test
    fun torchFollowsCallsAndTilt() {
        assertTrue(scanner.hasFlashUnit())
        scanner.enableTorch(true)
        assertTrue(Harness.waitUntil { scanner.isTorchEnabled() })
        scanner.enableTorch(false)
        assertTrue(Harness.waitUntil { !scanner.isTorchEnabled() })
        val flashlight = View(activity)
        scanner.bindFlashlightView(flashlight).setAutoFlashlight(true)
        val sensors = activity.getSystemService(SensorManager::class.java)!!
        val flat = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(0f, 0f, 9.8f)).build()
        shadowOf(sensors).sendSensorEventToListeners(flat)
        assertTrue(Harness.waitUntil { camera.cameraInfo.torchState.value == TorchState.ON })
        assertTrue(flashlight.isSelected)
    }

    /**
     * The exposure range starts at -6, and a manual index of 2 is applied as given. With auto
     * exposure on, a uniformly dark gray-30 frame must then raise the index to 6.
     */
    @Test
    fun exposureFollowsCallsAndDarkFrames() {
        assertEquals(-6, scanner.getExposureCompensationRange()!!.lower)
        scanner.setExposureCompensation(2)
        assertTrue(Harness.waitUntil { camera.cameraInfo.exposureState.exposureCompensationIndex == 2 })
        scanner.setAutoExposure(true)
        Harness.feed(scanner, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 30, 30)) })
        assertTrue(Harness.waitUntil { camera.cameraInfo.exposureState.exposureCompensationIndex == 6 })
    }

    /**
     * A short tap on the preview is expected to set exactly one autofocus region. It is read
     * through Camera2ImplConfig because the region lives in the session's Camera2 capture request
     * options.
     */
    @Test
    fun shortTapFocusesThere() {
        tap(scanner.previewView, 100f, 100f)
        val focus = { Camera2ImplConfig((camera.cameraControl as CameraControlInternal).sessionConfig.implementationOptions)
            .getCaptureRequestOption(CaptureRequest.CONTROL_AF_REGIONS) }
        assertTrue(Harness.waitUntil { focus()?.size == 1 })
    }

    /**
     * A batch_mode write to the settings store must reach the scanner through its observer before
     * the next frame. Results staying empty while a batch arrives shows the two codes went the
     * batch way.
     */
    @Test
    fun batchSettingChangesHowTheNextFrameIsReported() {
        scanner.setOnScanResultCallback(recorder)
        activity.getSharedPreferences("optiscan_datastore", Context.MODE_PRIVATE).edit().putBoolean("batch_mode", true).commit()
        // A condition that is never true turns waitUntil into a plain 100 ms pause, giving the
        // preference change time to propagate.
        Harness.waitUntil(100) { false }
        Harness.feed(scanner, frame(
            Harness.Code("ONE", BarcodeFormat.QR_CODE, 30, 100, 180, 180),
            Harness.Code("TWO", BarcodeFormat.QR_CODE, 400, 100, 180, 180)))
        assertTrue(Harness.waitUntil { recorder.batches.isNotEmpty() })
        assertTrue(recorder.results.isEmpty())
    }

    /**
     * With continuous scan off, one result blocks the next identical frame. After the main looper
     * is advanced 91 s, the same frame is reported again.
     */
    @Test
    fun rescanWaitsForTheCountdown() {
        scanner.setIsContinuousScan(false).setOnScanResultCallback(recorder)
        // A portrait 480x640 frame fed with rotation 90, so the analyzer has to handle a rotated
        // buffer while the preview gets the rotated picture.
        val rotated = Harness.frame(480, 640, Harness.Code("AGAIN", BarcodeFormat.QR_CODE, 140, 220, 200, 200))
        Harness.feed(scanner, rotated, 90)
        assertTrue(Harness.waitUntil { recorder.results.size == 1 })
        // The ignored frame must still be closed by the analyzer, or the camera stream would
        // receive no further frames.
        assertTrue(Harness.feed(scanner, rotated, 90).closed)
        Harness.waitUntil(500) { false }
        assertEquals(1, recorder.results.size)
        // The test expects 91 s on the main looper to be enough for the countdown to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        Harness.feed(scanner, rotated, 90)
        assertTrue(Harness.waitUntil { recorder.results.size == 2 })
    }

    /**
     * A past expiry date must show the licence error label (child 3 of the camera view) with
     * licenceErrorMessage and suppress results. Once the date is cleared, a network becoming
     * available must write expired and 30 expire_days into the settings store, with up to 15 s
     * allowed.
     */
    @Test
    fun expiredLicenceStopsScanningAndOfflineCheckWritesRecord() {
        scanner.setOnScanResultCallback(recorder)
        scanner.expiryDate = "01/01/2020"
        Harness.feed(scanner, frame(qr))
        val label = scanner.cameraView.getChildAt(3) as TextView
        assertTrue(Harness.waitUntil { label.visibility == View.VISIBLE })
        assertEquals(scanner.licenceErrorMessage, label.text.toString())
        assertTrue(recorder.results.isEmpty())

        scanner.expiryDate = ""
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable by hand on every registered callback with the active network, as the
        // system would on connecting.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity!!.activeNetwork!!) }
        val settings = activity.getSharedPreferences("optiscan_datastore", Context.MODE_PRIVATE)
        assertTrue(Harness.waitUntil(15_000) { settings.getBoolean("expired", false) })
        assertEquals(30, settings.getInt("expire_days", 0))
    }

    /**
     * After one QR is shown and the batch is done, startTime is moved back so the scan interval
     * looks elapsed, one millisecond past the boundary. The next blank frame must then clear the
     * overlay boxes.
     */
    @Test
    fun overlaysResetAfterTheScanInterval() {
        scanner.setOnScanResultCallback(recorder)
        Harness.feed(scanner, frame(qr))
        assertTrue(Harness.waitUntil { scanner.boundingBoxPipeline.current.size == 1 && scanner.batchDone })
        scanner.startTime -= scanner.scanIntervalMs + 1
        Harness.feed(scanner, frame())
        assertTrue(Harness.waitUntil { scanner.boundingBoxPipeline.current.isEmpty() })
    }

    /**
     * stopCamera must close the CameraX camera, release must unregister the sensor helper, and
     * onDestroy must unregister the NetworkCallback.
     */
    @Test
    fun stopAndReleaseLetGoOfCameraSensorAndNetwork() {
        scanner.stopCamera()
        assertTrue(Harness.waitUntil { camera.cameraInfo.cameraState.value?.type == CameraState.Type.CLOSED })
        // The helper is captured before release so the check below tests the same object that was
        // registered.
        val helper = scanner.cameraScanHelper
        scanner.release()
        assertFalse(shadowOf(activity.getSystemService(SensorManager::class.java)).hasListener(helper))
        scanner.onDestroy()
        assertTrue(shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.filterIsInstance<NetworkCallback>().isEmpty())
    }

    /**
     * Every SFCameraView constructor (two-argument, one-argument and styled) must build the same
     * four children in order: preview, view finder, AR overlay, then a hidden label that
     * setExpiredVisibility shows with the given text.
     */
    @Test
    fun cameraViewStacksItsLayers() {
        val styled = SFCameraView(activity, null, android.R.attr.buttonStyle)
        assertTrue(styled.isClickable)  // the given style attribute is applied
        for (view in listOf(SFCameraView(activity, null), SFCameraView(activity), styled)) {
            assertTrue(view.getChildAt(0) is PreviewView && view.getChildAt(1) is ViewFinderView && view.getChildAt(2) is ArOverlayView)
            assertSame(view.getChildAt(0), view.previewView)
            assertSame(view.getChildAt(2), view.arOverlayView)
            val label = view.getChildAt(3) as TextView
            assertEquals(View.GONE, label.visibility)
            view.setExpiredVisibility(true, "expired")
            assertEquals(View.VISIBLE, label.visibility)
            assertEquals("expired", label.text.toString())
        }
    }

    /**
     * The model under filesDir must load into an objectDetector. The expected IOException then has
     * to come from constructing a detector on the missing file.
     */
    @Test(expected = IOException::class)
    fun fileDetectorNeedsItsModel() {
        val model = File(activity.filesDir, "code_detector.tflite")
        assertNotNull(FileDetector(model).objectDetector)
        FileDetector(File(activity.filesDir, "missing.tflite"))
    }
}
