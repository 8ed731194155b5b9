/*
 * Keeps the detections of the latest frame and of the latest decode, for whoever shows or logs
 * them.
 */
package app.scanner.camera.detector.result

import android.content.Context
import detector.Detector

class ResultHandler(val context: Context) {
    @Volatile
    var frameResults: List<Detector.Detection> = emptyList()
    @Volatile
    var decodedResults: List<Detector.Detection> = emptyList()

    /** The detections of one frame. */
    fun handleResults(results: List<Detector.Detection>) {
        frameResults = ArrayList(results)
    }

    /** The detections mapped after a decode. */
    fun updateResults(results: List<Detector.Detection>) {
        decodedResults = ArrayList(results)
    }
}
