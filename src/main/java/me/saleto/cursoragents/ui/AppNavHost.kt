package me.saleto.cursoragents.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import me.saleto.cursoragents.CursorAgentsApp

@Composable
fun AppNavHost(app: CursorAgentsApp) {
    val nav = rememberNavController()

    // Reads the key-state flow. Without a stored key the host starts on settings, which is why
    // both settings callbacks refresh that state before navigating.
    val startDestination = if (app.apiKeyFlow.collectAsState().value) "agents" else "settings"

    NavHost(navController = nav, startDestination = startDestination) {
        composable("settings") {
            // Leaving settings and Logout both pop everything, so one fresh list (loaded with the
            // saved key) or settings alone is left, and Back leaves the app.
            SettingsScreen(
                store = app.apiKeyStore,
                onBack = {
                    app.refreshKeyState()
                    nav.navigate("agents") { popUpTo(0) { inclusive = true } }
                },
                onLogout = {
                    app.refreshKeyState()
                    nav.navigate("settings") { popUpTo(0) { inclusive = true } }
                }
            )
        }
        composable("agents") {
            AgentsListScreen(
                apiProvider = app::apiOrNull,
                onOpenSettings = { nav.navigate("settings") },
                onCreateAgent = { nav.navigate("create_agent") },
                onAgentClick = { agent -> nav.navigate(Routes.agentChat(agent.id, agent.latestRunId.orEmpty(), agent.name, agent.url)) }
            )
        }
        composable("create_agent") {
            CreateAgentScreen(
                apiProvider = app::apiOrNull,
                repoPrefs = app.repoPrefs,
                onBack = { nav.popBackStack() },
                onCreated = { agent, run ->
                    nav.navigate(Routes.agentChat(agent.id, run?.id.orEmpty(), agent.name, agent.url)) {
                        // The pop is not inclusive, so it keeps the list but removes create_agent,
                        // and Back from the chat returns to the list.
                        popUpTo("agents")
                    }
                }
            )
        }
        // agentId and runId are required path segments, while name and url are optional query
        // arguments. A missing latestRunId is sent as an empty string.
        // Routes.agentChat writes it as "_". A follow-up's run id is kept in the entry's saved
        // state; it is read once, when the screen is composed anew (after recreation), so a
        // recomposition never attaches the running stream twice.
        composable(
            route = "agent_chat/{agentId}/{runId}?name={name}&url={url}",
            arguments = listOf(
                navArgument("agentId") { type = NavType.StringType },
                navArgument("runId") { type = NavType.StringType },
                navArgument("name") { type = NavType.StringType; nullable = true },
                navArgument("url") { type = NavType.StringType; nullable = true }
            )
        ) { entry ->
            val runId = remember { entry.savedStateHandle.get<String>("runId") ?: entry.arguments?.getString("runId") }
            AgentChatScreen(
                agentId = entry.arguments?.getString("agentId").orEmpty(),
                initialRunId = Routes.decodeRunId(runId.orEmpty()),
                agentName = entry.arguments?.getString("name"),
                agentUrl = entry.arguments?.getString("url"),
                apiProvider = app::apiOrNull,
                onRunIdChange = { entry.savedStateHandle["runId"] = it },
                onBack = { nav.popBackStack() }
            )
        }
    }
}
