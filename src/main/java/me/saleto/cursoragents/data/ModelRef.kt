/*
 * Serializable reference to a model by id; params stays null, not empty, when omitted.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

@Serializable
data class ModelRef(val id: String, val params: List<ModelParam>? = null)
