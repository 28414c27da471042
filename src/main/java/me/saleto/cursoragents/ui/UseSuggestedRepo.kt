/*
 * Returns a no-argument callback that copies the given url into repoUrl state.
 */
package me.saleto.cursoragents.ui

import androidx.compose.runtime.MutableState

fun UseSuggestedRepo(url: String, repoUrl: MutableState<String>) = { repoUrl.value = url }
