/*
 * Pins down the individual rules the scanning rests on, through the scanner built by AppTest,
 * reaching private methods by reflection where no public call exposes them. Each test registers
 * recorder first and passes frames through settle, so every frame is fully processed before the
 * next one or the assertions. Results are then read from recorder, CameraX zoom, exposure and
 * torch state, the camera view's label, or the settings store.
 */
package app.scanner.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import app.barcode.core.BarcodeFormat
import app.scanner.camera.CameraScanner.ScanStatus
import app.scanner.camera.detector.geometry.ModelAssets
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.optiscan.demo.R
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.zxing.BarcodeFormat as ZxingFormat

/** The rules the scanning rests on, through the scanner the app's start builds. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    @Before
    fun listen() {
        scanner.setOnScanResultCallback(recorder)
    }

    /**
     * Takes the first declared method with this name and argument count, ignoring parameter types,
     * and invokes it on scanner with access checks lifted. Two overloads of equal arity would make
     * the choice arbitrary.
     */
    private fun call(name: String, vararg args: Any?): Any? =
        CameraScanner::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(scanner, *args)

    /**
     * Feeds one frame and waits for batchDone, then pauses 100 ms so work posted after that flag
     * lands before the next frame or assertion.
     */
    private fun settle(bitmap: Bitmap) {
        Harness.feed(scanner, bitmap)
        assertTrue(Harness.waitUntil { scanner.batchDone })
        Harness.waitUntil(100) { false }
    }

    /**
     * A frame of one uniform brightness, level 0–255 on each channel.
     */
    private fun gray(level: Int) = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(level, level, level)) }

    /**
     * A 200x200 QR with its corner at x, y; qrAt(220, 140) is centred in the 640x480 frame.
     */
    private fun qrAt(x: Int, y: Int) = Harness.frame(640, 480, Harness.Code("QR", ZxingFormat.QR_CODE, x, y, 200, 200))

    /**
     * With a 1000x1000 frame, refineState moves a status on from the crop size and code type. From
     * INITIAL, QR crops of 120x200 and 200x80 count as long distance while 130x90 goes to TILT,
     * and bar_code crops of 630x200 are long distance while 640x160 goes to TILT. From later
     * states a 10x10 crop steps LONG_DISTANCE to TILT and TILT or DAMAGED to FAILED, while SUCCESS
     * stays.
     */
    @Test
    fun statusLadderAndLongDistanceThresholds() {
        // Fixed so the crop sizes below are judged against a known 1000x1000 frame.
        scanner.frameWidth = 1000
        scanner.frameHeight = 1000
        fun refine(state: ScanStatus, w: Int, h: Int, type: String) =
            call("refineState", state, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), type)
        assertEquals(ScanStatus.LONG_DISTANCE, refine(ScanStatus.INITIAL, 120, 200, "qr_code"))
        assertEquals(ScanStatus.LONG_DISTANCE, refine(ScanStatus.INITIAL, 200, 80, "qr_code"))
        assertEquals(ScanStatus.TILT, refine(ScanStatus.INITIAL, 130, 90, "qr_code"))
        assertEquals(ScanStatus.LONG_DISTANCE, refine(ScanStatus.INITIAL, 630, 200, "bar_code"))
        assertEquals(ScanStatus.TILT, refine(ScanStatus.INITIAL, 640, 160, "bar_code"))
        assertEquals(ScanStatus.TILT, refine(ScanStatus.LONG_DISTANCE, 10, 10, "qr_code"))
        assertEquals(ScanStatus.FAILED, refine(ScanStatus.TILT, 10, 10, "qr_code"))
        assertEquals(ScanStatus.FAILED, refine(ScanStatus.DAMAGED, 10, 10, "qr_code"))
        assertEquals(ScanStatus.SUCCESS, refine(ScanStatus.SUCCESS, 10, 10, "qr_code"))
    }

    /**
     * On a 400x400 frame, an interior 100x100 box comes back 150 wide and one near the top-left
     * corner 150 high. One touching the left edge stays 100 wide, and one in the bottom-right
     * corner gives null.
     */
    @Test
    fun cropPadsInsideTheFrameOnly() {
        val frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        fun crop(l: Float, t: Float, r: Float, b: Float) = call("cropBitmap", frame, RectF(l, t, r, b)) as Bitmap?
        assertEquals(150, crop(100f, 100f, 200f, 200f)!!.width)
        assertEquals(150, crop(10f, 10f, 110f, 110f)!!.height)
        assertEquals(100, crop(0f, 50f, 100f, 150f)!!.width)
        assertNull(crop(350f, 350f, 400f, 400f))
    }

    /**
     * The first three frames must produce nothing: a confidence floor of 1.1 rejects the QR, a
     * "bar_code" label filter rejects it, and centerOnly drops a QR in the corner. Only the
     * fourth, a centred QR with all filters passing, is reported.
     */
    @Test
    fun detectorResultsAreFilteredByScoreLabelAndCentre() {
        scanner.updateConfidenceValue(1.1f)
        settle(qrAt(220, 140))
        scanner.updateConfidenceValue(0.2f)
        scanner.barcodeFormat = "bar_code"
        settle(qrAt(220, 140))
        scanner.barcodeFormat = "any"
        scanner.centerOnly = true
        settle(qrAt(20, 20))
        assertTrue(recorder.results.isEmpty())
        settle(qrAt(220, 140))
        assertTrue(Harness.waitUntil { recorder.results.size == 1 })
    }

    /**
     * With auto exposure on and the index starting at 0, level 10 leaves it at 0, level 60 raises
     * it to 3 and level 30 to 6. Level 230 twice steps it 6 → 0 → -6, and mid gray 120 brings it
     * back to 0.
     */
    @Test
    fun brightnessBandsStepTheExposure() {
        scanner.setAutoExposure(true)
        fun index() = camera.cameraInfo.exposureState.exposureCompensationIndex
        settle(gray(10))
        assertEquals(0, index())
        settle(gray(60))
        assertTrue(Harness.waitUntil { index() == 3 })
        settle(gray(30))
        assertTrue(Harness.waitUntil { index() == 6 })
        settle(gray(230))
        assertTrue(Harness.waitUntil { index() == 0 })
        settle(gray(230))
        assertTrue(Harness.waitUntil { index() == -6 })
        settle(gray(120))
        assertTrue(Harness.waitUntil { index() == 0 })
    }

    /**
     * zoomTo(0.2) is clamped up to 1x, and zoomOut or lineZoomOut at 1x change nothing. Double tap
     * jumps to 8x, zoomIn at 8x stays there, and a second double tap returns to 1x.
     */
    @Test
    fun zoomIsClampedAndDoubleTapToggles() {
        fun ratio() = camera.cameraInfo.zoomState.value!!.zoomRatio
        scanner.zoomTo(0.2f)
        assertTrue(Harness.waitUntil { ratio() == 1f })
        scanner.zoomOut()
        scanner.lineZoomOut()
        // Nothing should change here, so the test pauses 200 ms instead of polling for a change.
        Harness.waitUntil(200) { false }
        assertEquals(1f, ratio())
        // A bare down event at 0,0 is enough, since the gesture listener is called directly rather
        // than through a view.
        scanner.gestureListener.onDoubleTap(android.view.MotionEvent.obtain(0, 0, 0, 0f, 0f, 0))
        assertTrue(Harness.waitUntil { ratio() == 8f })
        scanner.zoomIn()
        Harness.waitUntil(200) { false }
        assertEquals(8f, ratio())
        scanner.gestureListener.onDoubleTap(android.view.MotionEvent.obtain(0, 0, 0, 0f, 0f, 0))
        assertTrue(Harness.waitUntil { ratio() == 1f })
    }

    /**
     * With auto flashlight off, updateTorchButton(true, 10f) only makes the button visible. With
     * it on, the same call turns the torch on, and (false, 80f) turns it off and deselects the
     * button.
     */
    @Test
    fun tiltShowsOrSwitchesTheTorch() {
        val flashlight = View(activity).apply { visibility = View.GONE }
        scanner.bindFlashlightView(flashlight)
        scanner.updateTorchButton(true, 10f)
        assertEquals(View.VISIBLE, flashlight.visibility)
        assertFalse(scanner.isTorchEnabled())
        scanner.setAutoFlashlight(true)
        scanner.updateTorchButton(true, 10f)
        assertTrue(Harness.waitUntil { scanner.isTorchEnabled() })
        scanner.updateTorchButton(false, 80f)
        assertTrue(Harness.waitUntil { !scanner.isTorchEnabled() })
        assertFalse(flashlight.isSelected)
    }

    @Test
    fun trialExpiresAfterThirtyDays() {
        // The mutable package info is changed in place, and the next scan is expected to read its
        // firstInstallTime.
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        // An install exactly 30 days old still scans. At 31 days the next frame shows the licence
        // label and adds no result.
        info.firstInstallTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)
        settle(qrAt(220, 140))
        assertTrue(Harness.waitUntil { recorder.results.size == 1 })
        info.firstInstallTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)
        settle(qrAt(220, 140))
        assertEquals(View.VISIBLE, (scanner.cameraView.getChildAt(3) as TextView).visibility)
        assertEquals(1, recorder.results.size)
    }

    /**
     * A far-future expiry date makes checkLicence write nothing within 300 ms. With the date
     * cleared, loadConfig with NetworkState.Lost must mark the licence expired.
     */
    @Test
    fun offlineOrDatedLicenceChecks() {
        val settings = activity.getSharedPreferences("optiscan_datastore", Context.MODE_PRIVATE)
        scanner.expiryDate = "12/31/2099"
        scanner.checkLicence()
        Harness.waitUntil(300) { false }
        assertFalse(settings.contains("expired"))
        scanner.expiryDate = ""
        CameraScanner.loadConfig(scanner, app.scanner.network.NetworkState.Lost)
        assertTrue(Harness.waitUntil { settings.getBoolean("expired", false) })
    }

    /**
     * In batch mode a single QR arrives as a one-element batch. With one-to-many also on, a lone
     * QR is selected automatically and added to current, and it is never reported as a plain
     * result.
     */
    @Test
    fun singleCodeDispatchFollowsBatchAndMultiMode() {
        scanner.setIsBatchScanning(true)
        settle(qrAt(220, 140))
        assertTrue(Harness.waitUntil { recorder.batches.size == 1 })
        assertEquals("QR", recorder.batches[0].single()!!.text)
        scanner.setOneToManyCodes(true)
        settle(qrAt(220, 140))
        assertTrue(Harness.waitUntil { recorder.selected.size == 1 })
        assertEquals(setOf(recorder.selected[0]), recorder.current)
        assertTrue(recorder.results.isEmpty())
    }

    /**
     * Known ML Kit constants map to the matching BarcodeFormat, while the raw value 3 and
     * FORMAT_UNKNOWN both fall back to CODE_128.
     */
    @Test
    fun mlKitFormatsMapToBarcodeFormats() {
        assertEquals(BarcodeFormat.QR_CODE, scanner.toBarcodeFormat(Barcode.FORMAT_QR_CODE))
        assertEquals(BarcodeFormat.EAN_13, scanner.toBarcodeFormat(Barcode.FORMAT_EAN_13))
        assertEquals(BarcodeFormat.AZTEC, scanner.toBarcodeFormat(Barcode.FORMAT_AZTEC))
        assertEquals(BarcodeFormat.CODE_128, scanner.toBarcodeFormat(3))
        assertEquals(BarcodeFormat.CODE_128, scanner.toBarcodeFormat(Barcode.FORMAT_UNKNOWN))
    }

    /**
     * An ML Kit box of 200,200–260,240 (60x40) must become 70,70–135,125 (65x55) in overlay space,
     * scaled, offset and grown. The item is white, the colour of an unselected one-to-many box.
     */
    @Test
    fun mlKitBoxesAreScaledOffsetAndGrown() {
        scanner.setOneToManyCodes(true)
        val task = Tasks.forResult(mutableListOf(Barcode(Barcode.FORMAT_QR_CODE, "BOX", Rect(200, 200, 260, 240))))
        call("onBatchScanComplete", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), false, true, 0, ArrayList<Any>(), task)
        val item = scanner.overlayItems.single()
        assertEquals(RectF(70f, 70f, 135f, 125f), item.bounds)
        assertEquals(Color.WHITE, item.color)
    }

    /**
     * One interleaved chroma plane with rowStride 6 and pixelStride 2, holding two rows of a 4x4
     * image's 2x2 chroma samples plus two bytes of padding per row.
     */
    @Test
    fun chromaPlanesCopyIntoNv21() {
        val vu = byteArrayOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0)
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 6
            override fun getPixelStride() = 2
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(vu)
        }
        val out = ByteArray(9)
        ModelAssets.copyPlane(plane, 4, 4, out, 1, 2)
        // Starting at index 1 with step 2, copyPlane takes bytes 0 and 2 of each row (1,3 then
        // 5,7) and skips the padding, leaving indices 0, 2, 4, 6 and 8 at zero.
        assertArrayEquals(byteArrayOf(0, 1, 0, 3, 0, 5, 0, 7, 0), out)
    }

    /**
     * With sound off and beep_only_on_no_error on, a successful scan must neither beep nor
     * vibrate. After both settings are flipped and given time to reach the scanner, calling
     * playFeedback directly must do both.
     */
    @Test
    fun feedbackSettingsSwitchBeepAndVibration() {
        val settings = activity.getSharedPreferences("optiscan_datastore", Context.MODE_PRIVATE)
        settings.edit().putBoolean("sound", false).putBoolean("beep_only_on_no_error", true).commit()
        Harness.waitUntil(100) { false }
        settle(qrAt(220, 140))
        assertTrue(Harness.waitUntil { recorder.results.size == 1 })
        val feedback = scanner.scanListener!!
        assertFalse(shadowOf(feedback.soundPool).wasResourcePlayed(R.raw.oneofmany_beep))
        assertFalse(shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)
        settings.edit().putBoolean("sound", true).putBoolean("beep_only_on_no_error", false).commit()
        Harness.waitUntil(100) { false }
        feedback.playFeedback()
        assertTrue(shadowOf(feedback.soundPool).wasResourcePlayed(R.raw.oneofmany_beep))
        assertTrue(shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating)
    }

    /**
     * With continuous scan off, rebinding must bind an ImageCapture use case to the process camera
     * provider. The !! also fails the test if no imageCapture was created.
     */
    @Test
    fun captureModeBindsPreviewAndImageCapture() {
        scanner.setIsContinuousScan(false)
        CameraScanner.bindCameraUseCases(scanner)
        assertTrue(ProcessCameraProvider.getInstance(activity).get().isBound(scanner.imageCapture!!))
    }
}
