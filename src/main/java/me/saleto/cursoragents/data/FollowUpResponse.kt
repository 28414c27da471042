/*
 * Serializable follow-up reply whose run is null when the payload omits it.
 */
package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

@Serializable
data class FollowUpResponse(
    val run: Run? = null,
)
