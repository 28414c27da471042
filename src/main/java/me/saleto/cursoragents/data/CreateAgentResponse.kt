package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

/**
 * Response to creating an agent: the agent and its run.
 */
@Serializable
data class CreateAgentResponse(
    val agent: Agent,
    val run: Run,
)
