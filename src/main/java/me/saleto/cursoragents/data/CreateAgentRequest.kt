package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

/**
 * Request to create an agent; only [prompt] is required.
 */
@Serializable
data class CreateAgentRequest(
    val prompt: PromptText,
    val name: String? = null,
    val repos: List<RepoConfig>? = null,
    val autoCreatePR: Boolean? = null,
    val model: ModelRef? = null,
)
