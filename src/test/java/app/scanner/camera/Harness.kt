package app.scanner.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.camera.core.CameraState
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.shadows.ShadowSensor
import com.optiscan.scanner.BarcodeReader
import com.optiscan.scanner.model.OneOFManyCodesScanResults
import com.optiscan.scanner.model.ScanResult
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.RuntimeEnvironment
import app.scanner.host.FrameSource
import app.scanner.host.StandInCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.optiscan.demo.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: the app started as its launcher starts it, on the stand-in camera, and code images. */
object Harness {
    fun start(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // Both the camera and the accelerometer must exist before setup(), because setup runs
        // onCreate, which builds the scanner and calls startCamera.
        StandInCamera.install(app)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Each pass runs all work posted to the main looper, then checks done. It returns true at once
     * on success; after the timeout (5000 ms by default) it checks done one last time.
     */
    fun waitUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    fun stop(controller: ActivityController<MainActivity>) {
        controller.pause().stop().destroy()
        // Shuts down the shared camera provider, and the looper idle lets its posted work finish
        // before the next test starts.
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A white frame with each code drawn at its place: (text, format, left, top, width, height). */
    fun frame(width: Int, height: Int, vararg codes: Code): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (c in codes) {
            // MARGIN 0 makes the matrix the bare code; the white frame around it serves as the
            // quiet zone. The code must fit inside the frame at (x, y), or setPixel throws.
            val m = MultiFormatWriter().encode(c.text, c.format, c.w, c.h, mapOf(com.google.zxing.EncodeHintType.MARGIN to 0))
            for (y in 0 until m.height) for (x in 0 until m.width)
                if (m[x, y]) bitmap.setPixel(c.x + x, c.y + y, Color.BLACK)
        }
        return bitmap
    }

    class Code(val text: String, val format: BarcodeFormat, val x: Int, val y: Int, val w: Int, val h: Int)

    /**
     * The rotation defaults to 0, so the frame is fed as drawn.
     */
    fun feed(scanner: CameraScanner, bitmap: Bitmap, rotation: Int = 0) = FrameSource.feed(scanner, bitmap, rotation)
}

/** Each test starts the app as its launcher does, on the stand-in camera, and stops it after. */
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    val scanner get() = activity.scanner
    /**
     * Throws if getCamera() is still null, so it is only valid once start() has passed.
     */
    val camera get() = scanner.getCamera()!!
    val recorder = Recorder()

    @Before
    fun start() {
        controller = Harness.start()
        // The test fails during setup if the camera does not report OPEN within the default 5
        // seconds.
        assertTrue(Harness.waitUntil { scanner.getCamera()?.cameraInfo?.cameraState?.value?.type == CameraState.Type.OPEN })
    }

    @After
    fun stop() = Harness.stop(controller)
}

/** Collects what comes back through the scan callbacks. */
class Recorder : BarcodeReader.OnScanResultCallback {
    val results = ArrayList<ScanResult>()
    val batches = ArrayList<List<ScanResult?>>()
    val selected = ArrayList<OneOFManyCodesScanResults>()
    val removed = ArrayList<OneOFManyCodesScanResults>()
    var current: Set<OneOFManyCodesScanResults> = emptySet()

    override fun onScanResultSuccess(result: ScanResult) { results.add(result) }
    override fun onBatchScanResultSuccess(results: List<ScanResult?>) { batches.add(results) }
    /**
     * Replaced with a copy on each call, so it holds only the latest set.
     */
    override fun onOneOfManyCodeResult(codes: Set<OneOFManyCodesScanResults>) { current = HashSet(codes) }
    override fun onOneofManyCodeSelected(code: OneOFManyCodesScanResults) { selected.add(code) }
    override fun onOneofManyCodeRemoved(code: OneOFManyCodesScanResults) { removed.add(code) }
}
