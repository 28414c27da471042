/*
 * Serializable agent record: only id is required, and other fields become null when absent.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

@Serializable
data class Agent(
    val id: String,
    val name: String? = null,
    val status: String? = null,
    val updatedAt: String? = null,
    val url: String? = null,
    val latestRunId: String? = null,
)
