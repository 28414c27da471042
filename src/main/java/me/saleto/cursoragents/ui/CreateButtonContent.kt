/*
 * Renders the Create button's label as a callable composable object that reads a shared loading
 * state on each composition and puts a small spinner before the label while it is true.
 */
package me.saleto.cursoragents.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/** Content of the Create button; shows spinner while creating. */
internal class CreateButtonContent(private val loadingState: MutableState<Boolean>) : (@Composable (RowScope) -> Unit) {
    /** Called by Compose for this composable. */
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading the state here makes Compose redraw this content whenever another holder flips
        // the flag.
        if (loadingState.value) {
            CircularProgressIndicator(
                modifier = androidx.compose.ui.Modifier.padding(end = 8.dp),
                strokeWidth = 2.dp
            )
        }
        Text("Create")
    }
}
