/*
 * The demo app's start: the camera view fills the screen, a CameraScanner scans for any code on
 * it, and with no callback set a scan ends the activity with the code's text as SCAN_RESULT.
 */
package com.optiscan.demo

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.scanner.camera.CameraScanner
import com.optiscan.scanner.DecodeConfig
import com.valdetra.sfbarcode.SFCameraView

class MainActivity : FragmentActivity() {
    lateinit var scanner: CameraScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cameraView = SFCameraView(this, null)
        setContentView(cameraView)
        scanner = CameraScanner(this, cameraView, DecodeConfig.ANY)
        scanner.startCamera()
    }

    override fun onDestroy() {
        scanner.onDestroy()
        super.onDestroy()
    }
}
