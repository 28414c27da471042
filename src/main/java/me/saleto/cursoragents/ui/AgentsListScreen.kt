/*
 * Shows a paged list of agents fetched through the API that apiProvider returns, with top-bar
 * actions for creating an agent and opening settings. All state lives in remembered snapshot
 * values: the agent list, the next-page cursor, a loading flag and an error text. The local
 * suspend load fills them, first from a LaunchedEffect with a null cursor, then from the Load more
 * button with the stored cursor. Pages are appended in arrival order, so the server's order is
 * kept across pages.
 */
package me.saleto.cursoragents.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.saleto.cursoragents.data.Agent
import me.saleto.cursoragents.data.ApiException
import me.saleto.cursoragents.data.CursorAgentsApi

/**
 * The agents in the server's order (newest first), a page at a time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentsListScreen(
    apiProvider: () -> CursorAgentsApi?,
    onOpenSettings: () -> Unit,
    onCreateAgent: () -> Unit,
    onAgentClick: (Agent) -> Unit,
) {
    // A snapshot list, so each addAll recomposes the LazyColumn; entries are only ever appended,
    // never removed.
    val agents = remember { mutableStateListOf<Agent>() }
    // Null both before the first page arrives and after the last page; the Load more item exists
    // only while it is non-null.
    var nextCursor by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A null cursor loads the first page; each later page is appended.
    suspend fun load(cursor: String?) {
        // apiProvider is asked again on every load; when it gives null the load stops here with an
        // error text and loading is left untouched.
        val api = apiProvider() ?: run {
            error = "No API key"
            return
        }
        loading = true
        // Clearing the old error first means a retry that succeeds shows no stale message.
        error = null
        api.listAgents(cursor)
            .onSuccess {
                // Appending keeps the earlier pages: with a page size of 2 and agents Task 1 to
                // Task 3, the first load shows Task 3 and Task 2, and Load more adds Task 1.
                agents.addAll(it.items)
                // Set even when the new value is null, which removes the Load more button after
                // the last page.
                nextCursor = it.nextCursor
            }
            .onFailure { error = (it as? ApiException)?.message ?: it.message }
        // Reached after either outcome, so the progress bar and the button's disabled state end
        // together.
        loading = false
    }

    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load(null) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Agents") },
                actions = {
                    TextButton(onClick = onCreateAgent) { Text("New agent") }
                    TextButton(onClick = onOpenSettings) { Text("Settings") }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            error?.let {
                Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying by id keeps rows stable as pages are appended; LazyColumn requires these
                // keys to be unique.
                items(agents, key = { it.id }) { agent ->
                    ListItem(
                        headlineContent = { Text(agent.name?.ifBlank { null } ?: agent.id) },
                        supportingContent = { Text(agent.status.orEmpty()) },
                        trailingContent = { Text(agent.updatedAt.orEmpty()) },
                        modifier = Modifier.clickable { onAgentClick(agent) },
                    )
                    HorizontalDivider()
                }
                // Copied into a local so the null check smart-casts and the click captures this
                // page's cursor.
                val cursor = nextCursor
                if (cursor != null) {
                    item {
                        // Disabled while loading, so the same cursor cannot be requested twice at
                        // once.
                        Button(
                            onClick = { scope.launch { load(cursor) } },
                            enabled = !loading,
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                        ) { Text("Load more") }
                    }
                }
            }
        }
    }
}
