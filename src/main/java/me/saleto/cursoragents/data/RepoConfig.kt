package me.saleto.cursoragents.data

import kotlinx.serialization.Serializable

/** Repo URL and the ref to start from. */
@Serializable
data class RepoConfig(
    val url: String,
    val startingRef: String = "main",
)
