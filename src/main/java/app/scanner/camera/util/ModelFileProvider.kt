/*
 * Hands out the code-detector model, copied out of the app's assets.
 */
package app.scanner.camera.util

import android.content.Context
import app.scanner.camera.detector.geometry.ModelAssets
import java.io.File

object ModelFileProvider {
    const val MODEL = "code_detector.tflite"

    @JvmStatic
    fun getModelFile(context: Context): File? = ModelAssets.modelFile(context, MODEL)
}
