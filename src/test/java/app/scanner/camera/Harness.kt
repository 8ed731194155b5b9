package app.scanner.camera

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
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
        StandInCamera.install(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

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
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A white frame with each code drawn at its place: (text, format, left, top, width, height). */
    fun frame(width: Int, height: Int, vararg codes: Code): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        for (c in codes) {
            val m = MultiFormatWriter().encode(c.text, c.format, c.w, c.h, mapOf(com.google.zxing.EncodeHintType.MARGIN to 0))
            for (y in 0 until m.height) for (x in 0 until m.width)
                if (m[x, y]) bitmap.setPixel(c.x + x, c.y + y, Color.BLACK)
        }
        return bitmap
    }

    class Code(val text: String, val format: BarcodeFormat, val x: Int, val y: Int, val w: Int, val h: Int)

    fun feed(scanner: CameraScanner, bitmap: Bitmap, rotation: Int = 0) = FrameSource.feed(scanner, bitmap, rotation)
}
