/*
 * The feedback of a successful scan: a beep (the raw resource given, else the default beep) and a
 * short vibration, each switchable. With beepOnlyOnNoError a success only beeps.
 */
package app.scanner.camera.helper

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator
import com.optiscan.demo.R

class FeedbackManager(private val context: Context, beepResource: Int?) {
    var playBeep = true
    var vibrate = true
    var beepOnlyOnNoError = false
    internal val soundPool = SoundPool.Builder().setMaxStreams(1)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
        .build()
    private var soundId = 0

    /** The raw resource of the beep; null means the default beep. */
    var beepResource: Int? = null
        set(value) {
            field = value
            soundId = soundPool.load(context, value ?: R.raw.oneofmany_beep, 1)
        }

    init {
        this.beepResource = beepResource
    }

    fun playFeedback() {
        if (playBeep) soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
        if (vibrate && !beepOnlyOnNoError) {
            context.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    fun close() = soundPool.release()

    companion object {
        const val VIBRATE_MS = 150L
    }
}
