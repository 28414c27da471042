package me.saleto.cursoragents.ui

import androidx.compose.runtime.MutableState

/** Sets model dropdown visibility to the requested state. */
internal class ModelMenuToggleHandler(private val modelMenuOpenState: MutableState<Boolean>) : (Boolean) -> Unit {
    /** Called with the requested dropdown state. */
    override fun invoke(it: Boolean) { modelMenuOpenState.value = it }
}
