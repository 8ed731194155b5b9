/*
 * Resizes crops for the decoders.
 */
package app.scanner.camera.image

import android.graphics.Bitmap

object ImageEnhancer {
    /** A 1x1 bitmap that runs the enhancer once without a real crop. */
    @JvmStatic
    val placeholderBitmap: Bitmap by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }

    /** The bitmap scaled by factor with filtering. */
    @JvmStatic
    fun upscale(bitmap: Bitmap, factor: Double): Bitmap =
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * factor).toInt(), (bitmap.height * factor).toInt(), true)

    /** Like upscale, but a factor of 1 hands back the bitmap itself. */
    @JvmStatic
    fun scale(bitmap: Bitmap, factor: Double): Bitmap? = if (factor == 1.0) bitmap else upscale(bitmap, factor)
}
