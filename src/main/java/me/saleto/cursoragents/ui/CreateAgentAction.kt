/*
 * Builds a submit handler for the create-agent form, whose fields, loading flag and error text are
 * shared MutableState values. After its checks it launches one create request on the given scope.
 * On success it saves a non-empty repo as recent, refreshes recentRepos and passes the agent and
 * run to onCreated.
 */
package me.saleto.cursoragents.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.saleto.cursoragents.data.Agent
import me.saleto.cursoragents.data.ApiException
import me.saleto.cursoragents.data.CreateAgentRequest
import me.saleto.cursoragents.data.CursorAgentsApi
import me.saleto.cursoragents.data.ModelRef
import me.saleto.cursoragents.data.PromptText
import me.saleto.cursoragents.data.RepoConfig
import me.saleto.cursoragents.data.RepoPrefs
import me.saleto.cursoragents.data.Run

fun CreateAgentAction(
    apiProvider: () -> CursorAgentsApi?,
    scope: CoroutineScope,
    prompt: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    repoUrl: MutableState<String>,
    startingRef: MutableState<String>,
    name: MutableState<String>,
    autoCreatePr: MutableState<Boolean>,
    selectedModelId: MutableState<String?>,
    repoPrefs: RepoPrefs,
    onCreated: (Agent, Run?) -> Unit,
    recentRepos: MutableState<List<String>>,
) = action@{
    // These checks run before anything is launched, so a blank prompt or missing API client only
    // sets the error text.
    if (prompt.value.isBlank()) {
        error.value = "Prompt is required"
        return@action
    }
    val api = apiProvider() ?: run {
        error.value = "No API key"
        return@action
    }
    // Loading is set and any old error cleared before the launch; each result branch resets
    // loading to false.
    loading.value = true
    error.value = null
    scope.launch {
        val repo = repoUrl.value.trim()
        // An empty repo field sends null repos and a null autoCreatePR; a repo with a blank
        // starting ref becomes one RepoConfig on "main".
        val repos = repo.takeIf { it.isNotEmpty() }
            ?.let { listOf(RepoConfig(it, startingRef.value.ifBlank { "main" })) }
        api.createAgent(
            CreateAgentRequest(
                prompt = PromptText(prompt.value.trim()),
                name = name.value.trim().takeIf { it.isNotEmpty() },
                repos = repos,
                autoCreatePR = if (repo.isNotEmpty()) autoCreatePr.value else null,
                model = selectedModelId.value?.let { ModelRef(it) },
            ),
        )
            .onSuccess {
                loading.value = false
                if (repo.isNotEmpty()) {
                    repoPrefs.remember(repo)
                    recentRepos.value = repoPrefs.recentRepos()
                }
                onCreated(it.agent, it.run)
            }
            .onFailure {
                loading.value = false
                error.value = (it as? ApiException)?.message ?: it.message
            }
    }
}
