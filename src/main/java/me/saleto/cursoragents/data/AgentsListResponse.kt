/*
 * Serializable page of agents with an optional cursor; absent fields decode as an empty list and
 * null.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

@Serializable
data class AgentsListResponse(
    val items: List<Agent> = emptyList(),
    val nextCursor: String? = null,
)
