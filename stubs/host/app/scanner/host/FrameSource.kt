// Stand-in for CameraX's image analysis stream: turns a picture into a YUV_420_888 ImageProxy
// (planar I420, BT.601 full range) and hands it to the scanner's analyzer entry.
package app.scanner.host

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import app.scanner.camera.CameraScanner
import java.io.File
import java.nio.ByteBuffer

object FrameSource {
    /** A frame as CameraX would give it; [closed] tells whether the analyzer closed it. */
    class Frame(private val w: Int, private val h: Int, private val planes: Array<ImageProxy.PlaneProxy>,
                private val rotation: Int, private val time: Long) : ImageProxy {
        @Volatile var closed = false; private set
        private var crop = Rect(0, 0, w, h)
        override fun close() { closed = true }
        override fun getCropRect() = Rect(crop)
        override fun setCropRect(cropRect: Rect?) { crop = cropRect?.let { Rect(it) } ?: Rect(0, 0, w, h) }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getPlanes() = planes
        override fun getImage(): Image? = null
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp(): Long = time
            override fun getRotationDegrees(): Int = rotation
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }

    private class Plane(private val bytes: ByteArray, private val rowStride: Int) : ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer
    }

    /** The bitmap as planar YUV_420_888 (odd width/height lose their last column/row). */
    @JvmStatic @JvmOverloads
    fun imageProxy(bitmap: Bitmap, rotationDegrees: Int = 0): Frame {
        val w = bitmap.width and 1.inv()
        val h = bitmap.height and 1.inv()
        require(w > 0 && h > 0) { "image too small: ${bitmap.width}x${bitmap.height}" }
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        val y = ByteArray(w * h); val u = ByteArray(w * h / 4); val v = ByteArray(w * h / 4)
        for (i in argb.indices) {
            val p = argb[i]; val r = p shr 16 and 255; val g = p shr 8 and 255; val b = p and 255
            y[i] = clamp(0.299 * r + 0.587 * g + 0.114 * b)
            val row = i / w; val col = i % w
            if (row % 2 == 0 && col % 2 == 0) { // chroma from the top-left pixel of each 2x2 block
                val j = row / 2 * (w / 2) + col / 2
                u[j] = clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b)
                v[j] = clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b)
            }
        }
        return Frame(w, h, arrayOf(Plane(y, w), Plane(u, w / 2), Plane(v, w / 2)), rotationDegrees, System.nanoTime())
    }

    private fun clamp(d: Double): Byte = Math.round(d).toInt().coerceIn(0, 255).toByte()

    /** Builds a frame from [bitmap] and passes it to the analyzer as CameraX would; returns it. */
    @JvmStatic @JvmOverloads
    fun feed(scanner: CameraScanner, bitmap: Bitmap, rotationDegrees: Int = 0): Frame {
        show(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, false))
        return imageProxy(bitmap, rotationDegrees).also { CameraScanner.analyzeImage(scanner, it) }
    }

    /** What the camera preview shows from now on (PreviewView.getBitmap). */
    @JvmStatic
    fun show(bitmap: Bitmap?) {
        ShadowPreviewView.shown = bitmap
    }

    /** A PNG/JPEG file from disk as an ARGB_8888 bitmap. (BitmapFactory.decodeFile fails on Java 17
     *  under Robolectric without --add-opens java.base/java.io, so the bytes are read here.) */
    @JvmStatic
    fun load(file: File): Bitmap {
        val opts = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val bytes = file.readBytes()
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: error("cannot decode $file")
        return if (bmp.config == Bitmap.Config.ARGB_8888) bmp else bmp.copy(Bitmap.Config.ARGB_8888, false)
    }
}
