// Stand-in for the device that runs the demo app: starts MainActivity under Robolectric on the
// stand-in camera, shows it each image given in -Dscan.images (comma-separated paths) as a camera
// frame, and prints what the app gave back. Not part of the default test run:
//   mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dscan.images=a.png,b.png
package app.scanner.host

import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import com.optiscan.demo.MainActivity
import com.optiscan.scanner.BarcodeReader
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val images = System.getProperty("scan.images").orEmpty().split(',').filter { it.isNotBlank() }
        for (path in images) {
            StandInCamera.install(RuntimeEnvironment.getApplication())
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val scanner = activity.scanner
            idleUntil(10_000) { scanner.getCamera() != null }
            FrameSource.feed(scanner, FrameSource.load(File(path)))
            idleUntil(10_000) { activity.isFinishing }
            val text = shadowOf(activity).resultIntent?.getStringExtra(BarcodeReader.SCAN_RESULT)
            println(if (text != null) "$path: SCAN_RESULT $text" else "$path: no code found")
            controller.pause().stop().destroy()
            ProcessCameraProvider.getInstance(activity).get().shutdownAsync()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun idleUntil(millis: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
