package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

/**
 * The nested error object of an error body; both fields default to null.
 */
@Serializable
data class ApiErrorDetail(
    val code: String? = null,
    val message: String? = null,
)
