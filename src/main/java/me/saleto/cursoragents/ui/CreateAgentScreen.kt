package me.saleto.cursoragents.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.saleto.cursoragents.data.Agent
import me.saleto.cursoragents.data.CreateAgentBody
import me.saleto.cursoragents.data.CreatePrompt
import me.saleto.cursoragents.data.CursorAgentsApi
import me.saleto.cursoragents.data.ModelListItem
import me.saleto.cursoragents.data.ModelSelection
import me.saleto.cursoragents.data.RepoPrefs
import me.saleto.cursoragents.data.RepoSource
import me.saleto.cursoragents.data.Run

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CreateAgentScreen(
    apiProvider: () -> CursorAgentsApi?,
    repoPrefs: RepoPrefs,
    onBack: () -> Unit,
    onCreated: (Agent, Run) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var prompt by remember { mutableStateOf("") }
    var repoUrl by remember { mutableStateOf("") }
    var startingRef by remember { mutableStateOf("main") }
    var name by remember { mutableStateOf("") }
    var autoCreatePr by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var models by remember { mutableStateOf<List<ModelListItem>>(emptyList()) }
    var selectedModelId by remember { mutableStateOf<String?>(null) }
    var modelMenuOpen by remember { mutableStateOf(false) }
    // Read once and kept across recompositions. It is refreshed only from the result of addRecent
    // after a successful create.
    var recentRepos by remember { mutableStateOf(repoPrefs.recentRepos()) }

    // Runs once when the screen enters composition. With no API, or if the call fails, the list
    // stays empty and only "Default model" is offered.
    LaunchedEffect(Unit) {
        val api = apiProvider() ?: return@LaunchedEffect
        api.listModels().onSuccess { models = it.items }
    }

    // A blank display name falls back to the id. No selection, or an id missing from the list,
    // shows "Default model".
    val selectedLabel = models.find { it.id == selectedModelId }?.let {
        it.displayName?.ifBlank { null } ?: it.id
    } ?: "Default model"

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        topBar = {
            TopAppBar(
                title = { Text("New agent") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("←")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = prompt,
                onValueChange = { prompt = it },
                label = { Text("Prompt") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
            )
            // Tapping the anchor toggles the menu, so a second tap closes it.
            ExposedDropdownMenuBox(
                expanded = modelMenuOpen,
                onExpandedChange = { modelMenuOpen = !modelMenuOpen },
            ) {
                OutlinedTextField(
                    value = selectedLabel,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Model") },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                )
                ExposedDropdownMenu(
                    expanded = modelMenuOpen,
                    onDismissRequest = { modelMenuOpen = false },
                ) {
                    // Choosing this clears the id, so the request body carries no model field.
                    DropdownMenuItem(
                        text = { Text("Default model") },
                        onClick = {
                            selectedModelId = null
                            modelMenuOpen = false
                        },
                    )
                    models.forEach { model ->
                        DropdownMenuItem(
                            text = { Text(model.displayName?.ifBlank { null } ?: model.id) },
                            onClick = {
                                selectedModelId = model.id
                                modelMenuOpen = false
                            },
                        )
                    }
                }
            }
            OutlinedTextField(
                value = repoUrl,
                onValueChange = { repoUrl = it },
                label = { Text("Repository URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (recentRepos.isNotEmpty()) {
                Text("Recent repos", style = MaterialTheme.typography.labelLarge)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips show a github.com URL without its prefix, and other hosts in full.
                    // Tapping a chip fills in the full stored URL.
                    recentRepos.forEach { url ->
                        AssistChip(
                            onClick = { repoUrl = url },
                            label = { Text(url.removePrefix("https://github.com/")) },
                        )
                    }
                }
            }
            // Editable only once a repository URL is entered. A blank value is sent as "main".
            OutlinedTextField(
                value = startingRef,
                onValueChange = { startingRef = it },
                label = { Text("Starting ref") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = repoUrl.isNotBlank(),
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name (optional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Auto-create PR")
                Switch(
                    checked = autoCreatePr,
                    onCheckedChange = { autoCreatePr = it },
                )
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // Without an API the tap does nothing and loading stays false. Otherwise loading is
            // set before launching, which disables the button at once and blocks a second submit.
            Button(
                onClick = {
                    val api = apiProvider() ?: return@Button
                    loading = true
                    error = null
                    scope.launch {
                        // Blank name becomes null, and no selected model leaves model null.
                        // Exactly one repo entry is always sent.
                        val body = CreateAgentBody(
                            prompt = CreatePrompt(text = prompt),
                            model = selectedModelId?.let { ModelSelection(id = it) },
                            repos = listOf(
                                RepoSource(
                                    url = repoUrl,
                                    startingRef = startingRef.ifBlank { "main" },
                                ),
                            ),
                            name = name.ifBlank { null },
                            autoCreatePR = autoCreatePr,
                        )
                        api.createAgent(body)
                            .onSuccess { (agent, run) ->
                                recentRepos = repoPrefs.addRecent(repoUrl)
                                // Loading is not reset on success, so the button stays disabled
                                // after onCreated.
                                onCreated(agent, run)
                            }
                            .onFailure {
                                // A failure with no message sets error to null, so no text
                                // appears, though loading is still cleared.
                                error = it.message
                                loading = false
                            }
                    }
                },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (loading) {
                    // The spinner replaces the label for the whole time loading is true.
                    CircularProgressIndicator(modifier = Modifier.height(20.dp))
                } else {
                    Text("Create & run")
                }
            }
        }
    }
}
