/*
 * Serializable wrapper that carries one prompt as its text field.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

@Serializable
data class PromptText(val text: String)
