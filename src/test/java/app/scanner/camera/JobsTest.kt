package app.scanner.camera

import com.google.zxing.BarcodeFormat
import com.optiscan.scanner.BarcodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.optiscan.demo.MainActivity

/** One test a job, each driven as the app's start drives it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val scanner get() = activity.scanner

    @Before
    fun start() {
        controller = Harness.start()
        assertTrue(Harness.waitUntil { scanner.getCamera() != null })
    }

    @After
    fun stop() = Harness.stop(controller)

    @Test
    fun j3_qrFrameEndsActivityWithScanResult() {
        Harness.feed(scanner, Harness.frame(640, 480, Harness.Code("HELLO-QR", BarcodeFormat.QR_CODE, 220, 140, 200, 200)))
        assertTrue(Harness.waitUntil { activity.isFinishing })
        assertEquals("HELLO-QR", shadowOf(activity).resultIntent.getStringExtra(BarcodeReader.SCAN_RESULT))
    }
}
