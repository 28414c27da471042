/*
 * Returns a callback that stores each edited name into the shared state.
 */
package me.saleto.cursoragents.ui

import androidx.compose.runtime.MutableState

fun SetName(name: MutableState<String>) = { it: String -> name.value = it }
