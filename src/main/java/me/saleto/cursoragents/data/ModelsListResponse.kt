package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

/**
 * Envelope wrapping the list of models.
 */
@Serializable
data class ModelsListResponse(val items: List<ModelListItem> = emptyList())
