// Stand-in for the device's camera hardware and for the installer: one back camera for CameraX
// through Robolectric's camera shadows, and the package's install time set to now.
package app.scanner.host

import android.content.Context
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata as CM
import android.graphics.Rect
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Gives CameraX under Robolectric one back camera with id "0", added only when the camera manager
 * lacks it, so repeated install calls register it once. It also sets the package's first install
 * and last update times to the current time, which ExpiryChecker.elapsedDays then counts from.
 */
object StandInCamera {
    @JvmStatic
    fun install(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)!!
        if ("0" !in manager.cameraIdList) shadowOf(manager).addCamera("0", backCamera())

        // A fresh install: Robolectric otherwise reports install/update times of 1970.
        val now = System.currentTimeMillis()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)?.apply {
            firstInstallTime = now
            lastUpdateTime = now
        }
    }

    private fun backCamera(): CC {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = shadowOf(c)
        s.set(CC.LENS_FACING, CM.LENS_FACING_BACK)
        s.set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CM.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        s.set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CM.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        s.set(CC.SENSOR_ORIENTATION, 90)
        s.set(CC.FLASH_INFO_AVAILABLE, true)
        s.set(CC.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
        s.set(CC.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
        s.set(CC.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
        s.set(CC.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        s.set(CC.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        s.set(CC.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
        s.set(CC.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        s.set(CC.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CM.CONTROL_AF_MODE_OFF, CM.CONTROL_AF_MODE_AUTO,
            CM.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CM.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
        s.set(CC.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CM.CONTROL_AE_MODE_OFF, CM.CONTROL_AE_MODE_ON,
            CM.CONTROL_AE_MODE_ON_AUTO_FLASH, CM.CONTROL_AE_MODE_ON_ALWAYS_FLASH))
        s.set(CC.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CM.CONTROL_AWB_MODE_OFF, CM.CONTROL_AWB_MODE_AUTO))
        s.set(CC.CONTROL_MAX_REGIONS_AF, 1)
        s.set(CC.CONTROL_MAX_REGIONS_AE, 1)
        s.set(CC.CONTROL_MAX_REGIONS_AWB, 1)
        s.set(CC.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        val map = StreamConfigurationMapBuilder.newBuilder()
        // HAL BLOB (JPEG), PRIVATE, YUV_420_888. Sizes under Robolectric's 320x470 display are needed:
        // CameraX caps Preview at the display size.
        for (format in intArrayOf(0x21, 0x22, 0x23))
            for (size in arrayOf(Size(320, 240), Size(640, 480), Size(1280, 720), Size(1920, 1080)))
                map.addOutputSize(format, size)
        s.set(CC.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        return c
    }
}
