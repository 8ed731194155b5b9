/*
 * Drives a camera scanner's controls. Touches on the preview go through zoom and focus gesture
 * detectors, and a slider sized from the exposure compensation range is stepped and its value
 * passed to setExposureCompensation. A countdown is restarted on the main thread, and checkLicence
 * writes an expired-licence record to shared preferences. The lateinit fields must be assigned
 * before these methods run.
 */
package app.scanner.camera

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.util.Size
import android.view.GestureDetector
import android.view.ScaleGestureDetector
import android.view.View
import androidx.camera.view.PreviewView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.scanner.camera.helper.CameraScanHelper
import app.scanner.licence.LicenceData
import app.scanner.preferences.SharedPreferenceViewModel
import com.google.android.material.slider.Slider
import com.optiscan.scanner.BarcodeReader
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CameraScanner : BarcodeReader, CameraScanHelper.ScanCallback {

    enum class ScanStatus { INITIAL, SUCCESS, LONG_DISTANCE, TILT, DAMAGED, FAILED }


    lateinit var sharedPreferenceViewModel: SharedPreferenceViewModel
    lateinit var mPreviewView: PreviewView
    lateinit var mContext: Context

    val onChangeZoom: ScaleGestureDetector.OnScaleGestureListener
    val onChangeFocus: GestureDetector.OnGestureListener
    /**
     * At most one timer is live, because startCountdown cancels the previous one before replacing
     * it.
     */
    var countDownTimer: CountDownTimer? = null

    // Replaces any running timer with a new one on the main thread
    @Synchronized
    fun startCountdown(duration: Int) {
        // The lock covers only the launch. The cancel and replace run later on the main thread,
        // which runs these blocks one at a time.
        CoroutineScope(Dispatchers.Main + exceptionHandler).launch {
            countDownTimer?.cancel()
            countDownTimer = RestartCountdownTimer(duration)
            countDownTimer?.start()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun attachTouchListener() {
        val scaleGestureDetector = ScaleGestureDetector(mContext, onChangeZoom)
        val gestureDetector = GestureDetector(mContext, onChangeFocus)

        // Both detectors are built once here and shared by every touch event, so gesture state
        // carries from one event to the next.
        mPreviewView.setOnTouchListener { view, event ->
            onPreviewTouch(gestureDetector, this, scaleGestureDetector, view, event)
        }
    }


    var autoExposure = false
    var maxZoom = 0f
    var zoomStep = 0f
    var zoomSlider: Slider? = null

    fun updateSliderRange() {
        val range = getExposureCompensationRange()
        // With no range, the slider is hidden and disabled, and maxZoom keeps its last value.
        if (range == null) {
            zoomSlider?.visibility = View.GONE
            zoomSlider?.isEnabled = false
        } else {
            zoomSlider?.isEnabled = true
            // Only the upper bound is used and the slider always starts at 0. An upper bound of 4
            // gives 0..4 with a step of 0.04, while an upper bound of 0 falls back to a step of 1.
            maxZoom = range.getUpper().toFloat()
            // One slider step is a hundredth of the range
            zoomStep = if (maxZoom > 0) maxZoom / 100 else 1f
            zoomSlider?.valueFrom = 0f
            zoomSlider?.valueTo = maxZoom
        }
    }

    fun stepZoom(isIncrement: Boolean) {
        if (zoomSlider != null && !autoExposure) {
            zoomSlider?.visibility = View.VISIBLE
            var zoomValue = zoomSlider?.value ?: 0f
            // A slider value already outside 0..maxZoom leaves everything unchanged.
            if (zoomValue !in 0f..maxZoom) return
            // With maxZoom 4 and value 2, an increment sets 1.96, and the integer passed on is
            // then 1 after truncation.
            if (isIncrement) {
                zoomValue -= zoomStep
                if (zoomValue > 0) {
                    zoomSlider?.value = zoomValue
                } else {
                    zoomSlider?.value = 0f
                }
            } else {
                zoomValue += zoomStep
                if (zoomValue < maxZoom) {
                    zoomSlider?.value = zoomValue
                } else {
                    zoomSlider?.value = maxZoom
                }
            }
            // The slider is clamped, the applied value is not
            setExposureCompensation(zoomValue.toInt())
        }
    }


    var activity: FragmentActivity? = null
    lateinit var mLifecycleOwner: LifecycleOwner
    val exceptionHandler: CoroutineExceptionHandler
    var previewSize = Size(1080, 1920)
    /**
     * Only an empty expiryDate makes checkLicence write the expired record.
     */
    var expiryDate = ""
    var expireDays = 0

    // Stores the expired-licence data and the allowed number of days
    fun checkLicence() {
        if (expiryDate.isEmpty()) {
            // The block runs on IO in the owner's lifecycle scope, so it is cancelled if that
            // lifecycle is destroyed first. Failures go to exceptionHandler.
            mLifecycleOwner.lifecycle.coroutineScope.launch(Dispatchers.IO + exceptionHandler) {
                val data = LicenceData(
                    "",
                    "The Example SDK licence validation failed. Your licence key has expired!",
                    "",
                    true
                )
                // One package id gets 365 days, and any other package or a null activity gets 30.
                expireDays = when (activity?.packageName) {
                    "com.example.containermanagement" -> 365
                    else -> 30
                }
                // apply stores all four values in memory at once and writes them to disk
                // asynchronously.
                sharedPreferenceViewModel.sharedPreferences.edit()
                    .putString(sharedPreferenceViewModel.licenceKeyPref().key, data.licenceKey)
                    .putString(sharedPreferenceViewModel.messagePref().key, data.message)
                    .putInt(sharedPreferenceViewModel.expireDaysPref().key, expireDays)
                    .putBoolean(sharedPreferenceViewModel.expiredPref().key, data.expired)
                    .apply()
            }
        }
    }
}
