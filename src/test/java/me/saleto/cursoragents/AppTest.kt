/*
 * Drives the app end to end under Robolectric against an AgentsServer running on a local URL. Each
 * test first calls launch, which starts the server, points CursorAgentsApi at it through the
 * base-URL system property, seeds finished agents, stores a key and opens MainActivity through an
 * ActivityScenario. The test then finds nodes by their visible text and checks both the screen and
 * what the server recorded. stopServer shuts the server down after each test, so every test needs
 * its own launch call.
 */
package me.saleto.cursoragents

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.saleto.cursoragents.data.CreateAgentRequest
import me.saleto.cursoragents.data.CursorAgentsApi
import me.saleto.cursoragents.data.PromptText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AgentsServer

/** Each job through MainActivity, started from the manifest, against the stand-in server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AppTest {
    /**
     * An empty rule, since the activity is started by ActivityScenario after setup rather than by
     * the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)

    private val app get() = ApplicationProvider.getApplicationContext<CursorAgentsApp>()
    private var server: AgentsServer? = null
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the server with [agents] finished agents, stores [key] and opens the app. */
    private fun launch(key: String? = KEY, stepMillis: Long = 20, pageSize: Int = 20, agents: Int = 0) {
        // The server always accepts KEY whatever the app stores, so passing a different key tests
        // a rejection.
        val started = AgentsServer(KEY, stepMillis = stepMillis, pageSize = pageSize).start().also { server = it }
        // Set before any CursorAgentsApi is built, because each instance reads the base URL in its
        // constructor.
        System.setProperty(CursorAgentsApi.BASE_URL_PROPERTY, started.url)
        // Agents are created one by one as "Task 1" to "Task N", so the last one is the newest.
        repeat(agents) { runBlocking { CursorAgentsApi(KEY).createAgent(CreateAgentRequest(PromptText("Task ${it + 1}"))) } }
        // Polls until no seeded agent's last run is RUNNING, so the tests begin with finished
        // agents; with no agents the loop ends at once.
        while (started.agents.values.any { it.runs.last().status == "RUNNING" }) Thread.sleep(10)
        // With key = null nothing is saved, and the tests that pass it expect the settings screen
        // first.
        key?.let { app.apiKeyStore.saveApiKey(it) }
        app.refreshKeyState()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    /**
     * The match is by substring, so waiting for "Done: Task 1" also succeeds on a longer
     * transcript node.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun type(field: String, text: String) = rule.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Takes the last value of the server's agent map, which tests here use as the agent created
     * most recently.
     */
    private fun agent() = server!!.agents.values.last()

    /** Creates an agent through the form; the app opens its chat as the run starts. */
    private fun createInTheApp(prompt: String) {
        click("New agent")
        type("Prompt", prompt)
        click("Create")
        // RUNNING appearing means the chat for the new run has opened.
        waitFor("RUNNING")
    }

    @Test
    fun startOpensSettingsWithoutKeyAndTheListWithOne() {
        launch(key = null)
        waitFor("API key")
        scenario.close()
        app.apiKeyStore.saveApiKey(KEY)
        app.refreshKeyState()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("New agent")
    }

    @Test
    fun savingTheKeyOpensTheListAndLogoutLeavesOnlySettings() {
        // One seeded agent gives "Task 1" as proof that the saved key reached the list.
        launch(key = null, agents = 1)
        type("API key", KEY)
        click("Save")
        waitFor("Task 1")
        click("Settings")
        click("Log out")
        waitFor("API key")
        assertNull(app.apiKeyStore.getApiKey())
        scenario.onActivity {
            // Back finishing the activity shows that the settings screen is the only one left
            // after logout.
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun listShowsNewestFirstThenTheNextPage() {
        // A page size of 2 with three agents puts Task 1 on the second page.
        launch(pageSize = 2, agents = 3)
        waitFor("Task 3")
        waitFor("Task 2")
        rule.onNodeWithText("Task 1").assertDoesNotExist()
        click("Load more")
        waitFor("Task 1")
    }

    @Test
    fun aRejectedKeyShowsTheServersMessage() {
        launch(key = "wrong-key")
        waitFor("Invalid API key")
    }

    @Test
    fun createSendsTheFormThenOpensTheChatAndRemembersTheRepo() {
        launch()
        click("New agent")
        // Creating with an empty prompt must show the error and send nothing to the server.
        click("Create")
        waitFor("Prompt is required")
        assertTrue(server!!.agents.isEmpty())
        type("Prompt", "Fix the login bug")
        click("Default model")
        click("Deep thinker")
        type("Repository URL", "https://github.com/acme/app")
        // Replacement rather than input, so the text the field already holds is overwritten with
        // "dev".
        rule.onNode(hasSetTextAction() and hasText("Starting ref")).performTextReplacement("dev")
        type("Name (optional)", "Login fix")
        // The form's only toggleable node; the request is expected to carry autoCreatePR = true.
        rule.onNode(isToggleable()).performClick()
        click("Create")
        waitFor("Done: Fix the login bug")
        val sent = agent().request
        assertEquals("Fix the login bug", sent["prompt"]!!.jsonObject["text"]!!.jsonPrimitive.content)
        assertEquals("deep-2", sent["model"]!!.jsonObject["id"]!!.jsonPrimitive.content)
        // The exact JSON string also pins the field order, url before startingRef.
        assertEquals("""[{"url":"https://github.com/acme/app","startingRef":"dev"}]""", sent["repos"]!!.jsonArray.toString())
        assertEquals("Login fix" to "true", sent["name"]!!.jsonPrimitive.content to sent["autoCreatePR"]!!.jsonPrimitive.content)
        // Back from the chat returns to the list, not to the form.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Login fix")
        click("New agent")
        // The earlier repository is offered on a fresh form and fills the URL field when clicked.
        click("github.com/acme/app")
        rule.onNode(hasSetTextAction() and hasText("https://github.com/acme/app")).assertExists()
    }

    @Test
    fun openingAnAgentStreamsItsRunAndSharesTheTranscript() {
        launch(agents = 1)
        click("Task 1")
        waitFor("Done: Task 1")
        waitFor("Tool: read_file (completed)")
        click("Share")
        // Share starts a chooser whose EXTRA_INTENT holds the send intent carrying the transcript
        // and subject.
        val chooser = shadowOf(app).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Working on: Task 1.\n\n--- Result ---\nDone: Task 1", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Task 1", share.getStringExtra(Intent.EXTRA_SUBJECT))
        click("Open")
        assertEquals("${server!!.url}/agents/${agent().id}", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun aFollowUpOnAFinishedRunStreamsANewRun() {
        launch(agents = 1)
        click("Task 1")
        waitFor("Done: Task 1")
        type("Follow-up, slash command, subagent…", "Add tests")
        click("Send follow-up")
        waitFor("Done: Add tests")
        rule.onNodeWithText("Working on: Task 1.").assertDoesNotExist()
        // A follow-up on a finished run makes the server start a second run.
        assertEquals(2, agent().runs.size)
    }

    @Test
    fun aBusyAgentIsSteeredAndSendNowSteers() {
        // 400 ms steps keep the run busy long enough for both follow-ups to arrive mid-run.
        launch(stepMillis = 400)
        createInTheApp("Write the release notes for version two")
        type("Follow-up, slash command, subagent…", "Use Kotlin")
        click("Send follow-up")
        // The plain send meets a busy agent and is steered, while Send now steers directly; both
        // land in the single run.
        waitFor("Agent was busy — steered instead.")
        type("Follow-up, slash command, subagent…", "Add docs")
        click("Send now")
        waitFor("Steered into the running turn.")
        waitFor("Done: Write the release notes for version two; Use Kotlin; Add docs")
        rule.onNodeWithText("Working on: Write the release notes for version two.\n\nAlso: Use Kotlin.\n\nAlso: Add docs.")
            .assertExists()
        assertEquals(1, agent().runs.size)
    }

    @Test
    fun stopEndsTheRun() {
        // Slow steps let Stop arrive before the run finishes, so its last status becomes
        // CANCELLED.
        launch(stepMillis = 400)
        createInTheApp("Write the release notes for version two")
        click("Stop")
        waitFor("Stopped")
        assertEquals("CANCELLED", agent().runs.last().status)
    }

    private companion object {
        const val KEY = "test-key"
    }
}
