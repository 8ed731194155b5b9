/*
 * A boolean preference as LiveData: it holds a value once the preference is set, and follows it
 * while observed.
 */
package app.common.preference

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import app.scanner.ui.settings.preferences.PreferenceKey

fun preferenceLiveData(preferences: SharedPreferences, key: PreferenceKey): LiveData<Boolean> =
    object : LiveData<Boolean>() {
        private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == key.key) update()
        }

        private fun update() {
            if (preferences.contains(key.key)) value = preferences.getBoolean(key.key, false)
        }

        override fun onActive() {
            update()
            preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        override fun onInactive() = preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
