/*
 * Stores one string; apply() writes to disk in the background without waiting.
 */
package app.prefs

import android.content.SharedPreferences

object PreferencesHelper {
    fun putString(preferences: SharedPreferences, key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
