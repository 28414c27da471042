/*
 * Returns a callback that stores each edited repo URL into shared state.
 */
package me.saleto.cursoragents.ui

import androidx.compose.runtime.MutableState

fun SetRepoUrl(repoUrl: MutableState<String>) = { it: String -> repoUrl.value = it }
