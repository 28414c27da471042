/*
 * Serializable follow-up body: a prompt, plus an optional delivery string and model, both null by
 * default.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

@Serializable
data class FollowUpRequest(
    val prompt: PromptText,
    val delivery: String? = null,
    val model: ModelRef? = null,
)
