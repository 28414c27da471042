package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

/**
 * A model entry. Only `id` is required; the display/description fields are
 * optional and default to null when absent.
 */
@Serializable
data class ModelListItem(
    val id: String,
    val displayName: String? = null,
    val description: String? = null,
)
