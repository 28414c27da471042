package me.saleto.cursoragents.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the API key in plain shared preferences.
 */
class ApiKeyStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stored key, or null when none (or only a blank one) is stored. */
    fun getApiKey(): String? = prefs.getString(KEY_API_KEY, null)?.takeIf { it.isNotBlank() }

    fun saveApiKey(key: String) {
        prefs.edit().putString(KEY_API_KEY, key.trim()).apply()
    }

    fun clearApiKey() {
        prefs.edit().remove(KEY_API_KEY).apply()
    }

    companion object {
        private const val PREFS = "cursor_api_key"
        private const val KEY_API_KEY = "api_key"
    }
}
