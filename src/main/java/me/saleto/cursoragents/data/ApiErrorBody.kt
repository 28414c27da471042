/*
 * Serializable error payload where every field is nullable and defaults to null when absent.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val error: ApiErrorDetail? = null,
    val message: String? = null,
    val code: String? = null,
)
