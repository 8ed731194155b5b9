/*
 * Builds the CameraX use cases the scanner binds: the preview, the back-camera selector and the
 * image analysis, each from the builder it is handed.
 */
package com.optiscan.scanner

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview

open class CameraConfig {
    open fun options(builder: Preview.Builder): Preview = builder.build()

    open fun options(builder: CameraSelector.Builder): CameraSelector =
        builder.requireLensFacing(CameraSelector.LENS_FACING_BACK).build()

    open fun options(builder: ImageAnalysis.Builder): ImageAnalysis = builder.build()
}
