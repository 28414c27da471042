/*
 * Returns a callback that writes each toggled value into autoCreatePr state.
 */
package me.saleto.cursoragents.ui

import androidx.compose.runtime.MutableState

fun SetAutoCreatePr(autoCreatePr: MutableState<Boolean>) = { it: Boolean -> autoCreatePr.value = it }
