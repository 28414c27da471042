package me.saleto.cursoragents.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Back button invoking [onBack]. */
internal class CreateAgentBackButton(
    private val onBack: () -> Unit,
) : (@Composable () -> Unit) {
    /** Called by Compose for this composable. */
    @Composable
    override fun invoke() {
        // Tapping only calls onBack; this button holds no state of its own.
        IconButton(onClick = onBack) {
            Text("←")
        }
    }
}
