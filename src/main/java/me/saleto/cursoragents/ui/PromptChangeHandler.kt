package me.saleto.cursoragents.ui

import androidx.compose.runtime.MutableState

/** Updates prompt text when the prompt field changes. */
internal class PromptChangeHandler(private val promptState: MutableState<String>) : (String) -> Unit {
    /** Called with the new prompt text. */
    override fun invoke(it: String) { promptState.value = it }
}
