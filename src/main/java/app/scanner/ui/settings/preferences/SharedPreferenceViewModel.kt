/*
 * The scanner's settings (batch mode, sound, vibration, beep only on no error) as live data, and
 * the keys of the licence record kept in the same preferences.
 */
package app.scanner.ui.settings.preferences

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

enum class PreferenceKey(val key: String) {
    BATCH_MODE("batch_mode"),
    SOUND("sound"),
    VIBRATE("vibrate"),
    BEEP_ONLY_ON_NO_ERROR("beep_only_on_no_error"),
    LICENCE_KEY("licence_key"),
    MESSAGE("licence_message"),
    EXPIRE_DAYS("expire_days"),
    EXPIRED("expired")
}

class SharedPreferenceViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var settingsPreferences: SharedPreferences
    val sharedPreferences: SharedPreferences get() = settingsPreferences
    lateinit var batchModeSP: LiveData<Boolean>
    lateinit var soundSP: LiveData<Boolean>
    lateinit var vibrateSP: LiveData<Boolean>
    lateinit var beepOnlyOnNoErrorSp: LiveData<Boolean>

    fun licenceKeyPref() = PreferenceKey.LICENCE_KEY
    fun messagePref() = PreferenceKey.MESSAGE
    fun expireDaysPref() = PreferenceKey.EXPIRE_DAYS
    fun expiredPref() = PreferenceKey.EXPIRED
}
