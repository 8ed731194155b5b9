/*
 * Frame geometry and model files for the scan pipeline: copies camera planes into an NV21 buffer,
 * rotates bitmaps, builds the matrix between two frame sizes, and copies model files out of the
 * app's assets.
 */
package app.scanner.camera.detector.geometry

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import java.io.File
import java.io.IOException

object ModelAssets {
    /**
     * Copies one plane into out from offset, writing every outputStride-th byte. A stride of 1 is
     * the full-size luma plane; 2 is a half-size chroma plane interleaved into NV21.
     */
    @JvmStatic
    fun copyPlane(plane: ImageProxy.PlaneProxy, width: Int, height: Int, out: ByteArray, offset: Int, outputStride: Int) {
        val full = outputStride == 1
        val w = if (full) width else width / 2
        val h = if (full) height else height / 2
        val buffer = plane.buffer
        var o = offset
        for (y in 0 until h) {
            for (x in 0 until w) {
                out[o] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
                o += outputStride
            }
        }
    }

    /** Rotates by degrees, then mirrors as asked; an unchanged bitmap is returned as it is. */
    @JvmStatic
    fun rotate(bitmap: Bitmap, degrees: Int, flipX: Boolean, flipY: Boolean): Bitmap {
        if (degrees % 360 == 0 && !flipX && !flipY) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        matrix.postScale(if (flipX) -1f else 1f, if (flipY) -1f else 1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Scales a srcWidth x srcHeight frame onto dstWidth x dstHeight, uniformly when the aspect
     * ratio is kept. Frames arrive upright, so the screen orientation adds no rotation. An empty
     * source gives the identity.
     */
    @JvmStatic
    fun buildMatrix(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, orientation: Int, maintainAspectRatio: Boolean): Matrix {
        val matrix = Matrix()
        if (srcWidth > 0 && srcHeight > 0) {
            val sx = dstWidth.toFloat() / srcWidth
            val sy = dstHeight.toFloat() / srcHeight
            if (maintainAspectRatio) matrix.postScale(maxOf(sx, sy), maxOf(sx, sy)) else matrix.postScale(sx, sy)
        }
        return matrix
    }

    /** The model file of that name in the app's files, copied out of its assets when they have it. */
    @JvmStatic
    fun modelFile(context: Context, name: String): File {
        val file = File(context.filesDir, name)
        if (!file.exists()) {
            try {
                context.assets.open(name).use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) {
                file.delete()
            }
        }
        return file
    }
}
