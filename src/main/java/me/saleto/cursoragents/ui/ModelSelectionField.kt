/*
 * Renders a read-only model field and its dropdown inside an exposed dropdown box, sharing three
 * mutable states with the caller: the menu-open flag, the chosen model id and the model list.
 * Picking any entry writes the id (null for Auto) and closes the menu, while the shown label is
 * fixed when the object is built.
 */
package me.saleto.cursoragents.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import me.saleto.cursoragents.data.ModelListItem

/** Exposed dropdown to choose "Auto" or a specific model id. */
internal class ModelSelectionField(
    private val selectedLabel: String,
    private val modelMenuOpenState: MutableState<Boolean>,
    private val selectedModelIdState: MutableState<String?>,
    private val modelsState: MutableState<List<ModelListItem>>,
) : (@Composable (ExposedDropdownMenuBoxScope) -> Unit) {
    /** Called by Compose for this composable. */
    @Composable
    override fun invoke(boxScope: ExposedDropdownMenuBoxScope) {
        // menuAnchor is only reachable in the box scope, so run on that scope makes this field the
        // anchor the menu aligns to.
        val modifier = boxScope.run { androidx.compose.ui.Modifier.menuAnchor() }.fillMaxWidth()
        // Edits are dropped and readOnly is set, so the text only changes when the caller builds
        // this with a new label.
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            modifier = modifier,
            readOnly = true,
            label = { Text("Model") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = modelMenuOpenState.value) }
        )
        boxScope.ExposedDropdownMenu(
            expanded = modelMenuOpenState.value,
            onDismissRequest = { modelMenuOpenState.value = false }
        ) {
            // Auto stores null rather than an id, so null in the selected state means no specific
            // model was picked.
            DropdownMenuItem(
                text = { Text("Auto (composer-1.5)") },
                onClick = {
                    selectedModelIdState.value = null
                    modelMenuOpenState.value = false
                }
            )
            for (item in modelsState.value) {
                // A null or blank display name falls back to the id, so a model whose display name
                // is empty is listed by its id.
                val displayName = item.displayName?.takeIf { it.isNotBlank() } ?: item.id
                DropdownMenuItem(
                    text = { Text(displayName) },
                    onClick = {
                        selectedModelIdState.value = item.id
                        modelMenuOpenState.value = false
                    }
                )
            }
        }
    }
}
