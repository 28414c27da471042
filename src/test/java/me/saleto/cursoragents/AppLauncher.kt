package me.saleto.cursoragents

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.Dispatchers
import me.saleto.cursoragents.data.CursorAgentsApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app for a person, Robolectric being its host (see README.md):
 * mvn -q test -Dtest=AppLauncher "-Dsteps=type:API key=test-key;click:Save;wait:New agent"
 * Steps: click:TEXT, type:FIELD=TEXT, wait:TEXT. The API goes to the stand-in on this machine
 * (http://127.0.0.1:8787) unless -Dcursoragents.baseUrl says otherwise. After the start and each
 * step it prints the screen's text and writes target/screens/NN.png. Surefire's default includes
 * skip it in `mvn test`.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class AppLauncher {
    init {
        if (System.getProperty(CursorAgentsApi.BASE_URL_PROPERTY) == null) {
            System.setProperty(CursorAgentsApi.BASE_URL_PROPERTY, "http://127.0.0.1:8787")
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun launch() {
        val steps = System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }
        show(0, "start")
        steps.forEachIndexed { i, step ->
            val (verb, arg) = step.split(':', limit = 2)
            when (verb) {
                "click" -> rule.onNodeWithText(arg).performClick()
                "type" -> arg.split('=', limit = 2).let { (field, text) ->
                    rule.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)
                }
                "wait" -> rule.waitUntil(30_000) { rule.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().isNotEmpty() }
                else -> error("unknown step $step (use click:TEXT, type:FIELD=TEXT or wait:TEXT)")
            }
            show(i + 1, step)
        }
    }

    private fun show(n: Int, what: String) {
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(1_000)
        val texts = rule.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
        println("== $what\n" + texts.joinToString("\n") { "  $it" })
        // Compose's captureToImage times out under Robolectric, so the window is drawn into a bitmap.
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { root.draw(Canvas(bitmap)) }
        val file = File("target/screens/%02d.png".format(n)).apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
