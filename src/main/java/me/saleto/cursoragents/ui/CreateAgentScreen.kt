/*
 * Shows a form for starting a new agent. The form takes a prompt, an optional model, an optional
 * repository with its starting ref, an optional name and an auto-create-PR switch. Each field
 * lives in its own remembered state holder. Small handler objects built from those holders take
 * the edits, and the composable redraws from the bound values. The model list is fetched once when
 * the screen first composes, and recent repositories come from RepoPrefs. The button hands every
 * holder to CreateAgentAction, together with the screen's coroutine scope, RepoPrefs and
 * onCreated.
 */
package me.saleto.cursoragents.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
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
import me.saleto.cursoragents.data.Agent
import me.saleto.cursoragents.data.CursorAgentsApi
import me.saleto.cursoragents.data.ModelListItem
import me.saleto.cursoragents.data.RepoPrefs
import me.saleto.cursoragents.data.Run

/**
 * apiProvider is a function rather than a held value, so the API is looked up when needed and may
 * be null. onCreated takes the created Agent and a Run that can be null.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CreateAgentScreen(
    apiProvider: () -> CursorAgentsApi?,
    repoPrefs: RepoPrefs,
    onBack: () -> Unit,
    onCreated: (Agent, Run?) -> Unit,
) {
    // This scope is bound to the composition, so coroutines launched through it are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // CreateAgentAction and the field helpers take the holders; the bound values read them.
    val promptState = remember { mutableStateOf("") }
    val prompt by promptState
    val repoUrlState = remember { mutableStateOf("") }
    val repoUrl by repoUrlState
    // Starts as main rather than empty, so the field is already filled when it becomes enabled.
    val startingRefState = remember { mutableStateOf("main") }
    val startingRef by startingRefState
    val nameState = remember { mutableStateOf("") }
    val name by nameState
    val autoCreatePrState = remember { mutableStateOf(false) }
    val autoCreatePr by autoCreatePrState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Stays empty until listModels succeeds, and while it is empty the menu offers only the
    // Default model entry.
    var models by remember { mutableStateOf<List<ModelListItem>>(emptyList()) }
    // Null means no explicit model. The label and menu show that as Default model.
    val selectedModelIdState = remember { mutableStateOf<String?>(null) }
    var selectedModelId by selectedModelIdState
    var modelMenuOpen by remember { mutableStateOf(false) }
    // Read once and kept across recompositions. CreateAgentAction re-reads it after a successful
    // create that remembered a repository.
    val recentReposState = remember { mutableStateOf(repoPrefs.recentRepos()) }
    val recentRepos by recentReposState

    // Keyed on Unit, so the fetch runs once per entry into composition, not on each recomposition.
    // With no API it returns quietly. A failed call is ignored, which leaves the list empty and
    // shows no error.
    LaunchedEffect(Unit) {
        val api = apiProvider() ?: return@LaunchedEffect
        api.listModels().onSuccess { models = it.items }
    }

    // The label falls back in steps. A model with id m1 and a blank display name shows m1. A null
    // id, or an id that is not in the loaded list, shows Default model.
    val selectedLabel = models.find { it.id == selectedModelId }?.let {
        it.displayName?.ifBlank { null } ?: it.id
    } ?: "Default model"

    // imePadding shrinks the content while the keyboard is open, so the lower fields and the
    // button can still scroll into view.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        topBar = {
            TopAppBar(
                title = { Text("New agent") },
                navigationIcon = { CreateAgentBackButton(onBack)() },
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
            // minLines 4 gives the prompt room for several lines. Edits go into promptState, the
            // same holder later given to CreateAgentAction.
            OutlinedTextField(
                value = prompt,
                onValueChange = PromptChangeHandler(promptState),
                label = { Text("Prompt") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 4,
            )
            // This toggles its own flag instead of using the value passed to onExpandedChange, so
            // tapping the field while the menu is open closes it.
            ExposedDropdownMenuBox(
                expanded = modelMenuOpen,
                onExpandedChange = { modelMenuOpen = !modelMenuOpen },
            ) {
                // The field is read-only and only shows the chosen label. menuAnchor positions the
                // dropdown against it.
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
                    // Lets the user return to no explicit model after picking one.
                    DropdownMenuItem(
                        text = { Text("Default model") },
                        onClick = {
                            selectedModelId = null
                            modelMenuOpen = false
                        },
                    )
                    // Each entry uses the same blank-name fallback as the field label, so the
                    // field shows the same text as the item that was tapped.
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
                onValueChange = SetRepoUrl(repoUrlState),
                label = { Text("Repository URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The heading and the chips are left out entirely when no repositories are stored.
            if (recentRepos.isNotEmpty()) {
                Text("Recent repos", style = MaterialTheme.typography.labelLarge)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Chips show the URL without https://, cut at 36 characters. Tapping a chip fills
                    // in the full stored URL.
                    recentRepos.forEach { url ->
                        AssistChip(
                            onClick = UseSuggestedRepo(url, repoUrlState),
                            label = { RepoUrlLabel(url) },
                        )
                    }
                }
            }
            // Disabled while the repository URL is blank. The text is kept meanwhile, so main
            // shows again once a URL is typed.
            OutlinedTextField(
                value = startingRef,
                onValueChange = SetStartingRef(startingRefState),
                label = { Text("Starting ref") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = repoUrl.isNotBlank(),
            )
            // Optional, as the label says. Nothing on this screen requires a value here.
            OutlinedTextField(
                value = name,
                onValueChange = SetName(nameState),
                label = { Text("Name (optional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Auto-create PR")
                // The switch writes through SetAutoCreatePr into the same holder that
                // CreateAgentAction receives.
                Switch(
                    checked = autoCreatePr,
                    onCheckedChange = SetAutoCreatePr(autoCreatePrState),
                )
            }
            // Shown only while the error holder is non-null. That holder is the one passed to
            // CreateAgentAction.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // CreateAgentAction checks the prompt and the key before anything is sent. Loading then
            // disables the button, which blocks a second submit, until the request ends.
            Button(
                onClick = CreateAgentAction(apiProvider, scope, promptState, errorState, loadingState, repoUrlState, startingRefState, nameState, autoCreatePrState, selectedModelIdState, repoPrefs, onCreated, recentReposState),
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
                content = { CreateButtonContent(loadingState)(this) },
            )
        }
    }
}
