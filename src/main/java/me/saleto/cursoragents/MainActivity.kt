/*
 * Sets up the single activity: it draws edge to edge, then hosts the Compose tree, with the
 * navigation host wrapped in the theme and a full-screen surface.
 */
package me.saleto.cursoragents

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import me.saleto.cursoragents.ui.AppNavHost
import me.saleto.cursoragents.ui.theme.CursorAgentsTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This cast only works if the manifest names CursorAgentsApp as the application class. The
        // shared instance is then passed to the navigation host.
        val app = application as CursorAgentsApp
        setContent {
            CursorAgentsTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppNavHost(app)
                }
            }
        }
    }
}
