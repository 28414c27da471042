/*
 * Creates the key store and repo preferences once in onCreate and publishes whether an API key is
 * saved as a boolean state flow. The flow changes only when refreshKeyState is called after the
 * key changes.
 */
package me.saleto.cursoragents

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.saleto.cursoragents.data.ApiKeyStore
import me.saleto.cursoragents.data.CursorAgentsApi
import me.saleto.cursoragents.data.RepoPrefs

class CursorAgentsApp : Application() {
    lateinit var apiKeyStore: ApiKeyStore
        private set
    lateinit var repoPrefs: RepoPrefs
        private set

    private val _apiKeyFlow = MutableStateFlow(false)
    val apiKeyFlow: StateFlow<Boolean> = _apiKeyFlow.asStateFlow()

    override fun onCreate() {
        super.onCreate()
        apiKeyStore = ApiKeyStore(this)
        repoPrefs = RepoPrefs(this)
        _apiKeyFlow.value = apiKeyStore.getApiKey() != null
    }

    /**
     * Builds a new client from the currently stored key on each call, and returns null when no key
     * is saved.
     */
    fun apiOrNull(): CursorAgentsApi? =
        apiKeyStore.getApiKey()?.let { CursorAgentsApi(it) }

    fun refreshKeyState() {
        _apiKeyFlow.value = apiKeyStore.getApiKey() != null
    }
}
