/*
 * Wraps content in a Material 3 dark scheme whose primary, primary container, background and
 * surface colours come from resources.
 */
package me.saleto.cursoragents.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import me.saleto.cursoragents.R

/** Material 3 dark theme built from the app's colour resources. */
@Composable
fun CursorAgentsTheme(content: @Composable () -> Unit) {
    // Only these four roles are set; every other role keeps the darkColorScheme default.
    val colors = darkColorScheme(
        primary = colorResource(R.color.teal_primary),
        primaryContainer = colorResource(R.color.teal_dark),
        background = colorResource(R.color.background_dark),
        surface = colorResource(R.color.surface_dark),
    )
    MaterialTheme(colorScheme = colors, content = content)
}
