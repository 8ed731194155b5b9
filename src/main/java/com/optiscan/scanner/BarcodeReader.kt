/*
 * The public face of a camera barcode reader: the camera controls, the chainable option setters
 * and the callbacks through which results come back. CameraScanner is the implementation.
 */
package com.optiscan.scanner

import android.util.Size
import android.view.View
import androidx.camera.core.Camera
import com.google.android.material.slider.Slider
import com.optiscan.scanner.model.OneOFManyCodesScanResults
import com.optiscan.scanner.model.ScanResult

/**
 * MainActivity calls startCamera right after setContentView, and onDestroy from its own onDestroy
 * before super.onDestroy.
 */
abstract class BarcodeReader {
    abstract fun startCamera()
    abstract fun stopCamera()
    abstract fun release()
    abstract fun onDestroy()
    abstract fun captureToScan()
    /**
     * Nullable: the tests wait until it is non-null and its camera state reads OPEN before they
     * use the camera.
     */
    abstract fun getCamera(): Camera?
    /** Called when a batch ends without a decode attempt. */
    abstract fun onBatchFinished()

    /**
     * zoomIn, zoomOut and zoomTo work on a zoom ratio; the line* methods below take a linear zoom
     * value instead.
     */
    abstract fun zoomIn()
    abstract fun zoomOut()
    abstract fun zoomTo(ratio: Float)
    abstract fun lineZoomIn()
    abstract fun lineZoomOut()
    abstract fun lineZoomTo(linearZoom: Float)
    abstract fun enableTorch(torch: Boolean)
    abstract fun isTorchEnabled(): Boolean
    abstract fun hasFlashUnit(): Boolean

    /**
     * Each method from here on returns a BarcodeReader, so options can be set in one chained
     * expression.
     */
    abstract fun updateConfidenceValue(confidence: Float): BarcodeReader
    abstract fun setVibrate(vibrate: Boolean): BarcodeReader
    abstract fun setPlayBeep(playBeep: Boolean): BarcodeReader
    abstract fun setBeepSoundResource(beepSoundResource: Int): BarcodeReader
    abstract fun setIsContinuousScan(isContinuousScan: Boolean): BarcodeReader
    abstract fun setIsBatchScanning(isBatchScanning: Boolean): BarcodeReader
    abstract fun setOneToManyCodes(enableOnetoManyCodes: Boolean): BarcodeReader
    abstract fun setOneToManyCodesKeepCurrent(oneOfManyKeepCurrent: Boolean): BarcodeReader
    abstract fun resetOneToManyCodes(): BarcodeReader
    abstract fun setQrBarcodeDetection(isQrBarcodeDetection: Boolean): BarcodeReader
    /**
     * Results come back through the callback set here; in the tests Recorder implements it and
     * records every kind of result.
     */
    abstract fun setOnScanResultCallback(callback: OnScanResultCallback): BarcodeReader
    abstract fun setOnOneTouchCallback(callback: OnOneTouchCallback): BarcodeReader
    /**
     * The view may be null, since the parameter type allows it.
     */
    abstract fun bindFlashlightView(v: View?): BarcodeReader
    abstract fun bindSliderView(v: Slider?): BarcodeReader
    abstract fun setAutoFlashlight(autoFlash: Boolean): BarcodeReader
    abstract fun setAutoExposure(autoExposure: Boolean): BarcodeReader
    abstract fun setAutoZoom(autoZoom: Boolean): BarcodeReader
    abstract fun performOneTouchClick(): BarcodeReader
    abstract fun enableTouchZoom(enableTouchZoom: Boolean): BarcodeReader
    abstract fun enableSplitView(enableSplitView: Boolean): BarcodeReader
    abstract fun setDebugMode(enableDebug: Boolean): BarcodeReader
    abstract fun setCameraResolution(size: Size): BarcodeReader

    /**
     * There is one method per scan mode. A batch arrives as one list whose entries may be null.
     * onOneOfManyCodeResult hands over the whole current set, while the selected and removed
     * methods each pass a single entry. Because OneOFManyCodesScanResults is equal by value, the
     * set holds each text and format pair at most once.
     */
    interface OnScanResultCallback {
        fun onScanResultSuccess(result: ScanResult)
        fun onBatchScanResultSuccess(results: List<ScanResult?>)
        fun onOneOfManyCodeResult(codes: Set<OneOFManyCodesScanResults>)
        fun onOneofManyCodeSelected(code: OneOFManyCodesScanResults)
        fun onOneofManyCodeRemoved(code: OneOFManyCodesScanResults)
    }

    /**
     * onStarted is the only method, so a caller learns that a one-touch scan began but gets no
     * result through it.
     */
    interface OnOneTouchCallback {
        fun onStarted()
    }

    companion object {
        /** Intent extra holding the decoded text when no callback is set. */
        const val SCAN_RESULT = "SCAN_RESULT"
    }
}
