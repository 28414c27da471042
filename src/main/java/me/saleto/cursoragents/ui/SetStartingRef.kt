/*
 * Returns a callback that stores each edited starting ref into shared state.
 */
package me.saleto.cursoragents.ui

import androidx.compose.runtime.MutableState

fun SetStartingRef(startingRef: MutableState<String>) = { it: String -> startingRef.value = it }
