/*
 * A frame after the light check: the bitmap to detect on and whether it was a low-light frame.
 */
package app.scanner.camera.frame

import android.graphics.Bitmap

class EnhancedFrame(val bitmap: Bitmap, val isLowLight: Boolean)
