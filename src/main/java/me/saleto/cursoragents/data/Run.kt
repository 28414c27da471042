/*
 * Serializable record of a run, identified by its id.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

/**
 * Status and result default to null, so decoded input may omit them.
 */
@Serializable
data class Run(
    val id: String,
    val status: String? = null,
    val result: String? = null,
)
