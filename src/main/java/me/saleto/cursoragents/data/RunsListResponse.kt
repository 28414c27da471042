package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

/**
 * Envelope wrapping a list of runs.
 */
@Serializable
data class RunsListResponse(val items: List<Run> = emptyList())
