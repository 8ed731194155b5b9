/*
 * Pads a crop with white below it, giving the decoder a quiet zone under the code.
 */
package app.scanner.camera.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

object ImageUtils {
    @JvmStatic
    fun addPaddingBottom(bitmap: Bitmap): Bitmap {
        val padded = Bitmap.createBitmap(bitmap.width, bitmap.height + maxOf(1, bitmap.height / 10), Bitmap.Config.ARGB_8888)
        padded.eraseColor(Color.WHITE)
        Canvas(padded).drawBitmap(bitmap, 0f, 0f, null)
        return padded
    }
}
