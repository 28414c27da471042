/*
 * Serializable holder for two optional strings, delivery and runId.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when either field is absent.
 */
@Serializable
data class SteerResponse(
    val delivery: String? = null,
    val runId: String? = null,
)
