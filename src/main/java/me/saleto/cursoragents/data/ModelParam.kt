/*
 * Serializable id and value pair, carried in the optional params list of ModelRef.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

@Serializable
data class ModelParam(val id: String, val value: String)
