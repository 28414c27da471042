/*
 * Shows a live chat with one agent run and lets the user send follow-ups into it. The screen keeps
 * its state in remembered MutableState holders and passes the holders themselves, not their
 * values, to top-level functions that write to them. On entry it attaches to the given run, or
 * else to the first run that listRuns returns. attachStream cancels the open call and starts
 * streamRun, and every event or failure is applied on the screen's coroutine scope through
 * handleSseEvent or handleStreamError. handleFollowUp sends a message, switches or reattaches the
 * run according to the FollowUpOutcome, and retries a busy, non-steer send once as a steer.
 */
package me.saleto.cursoragents.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.saleto.cursoragents.data.ApiException
import me.saleto.cursoragents.data.CursorAgentsApi
import me.saleto.cursoragents.data.FollowUpOutcome
import me.saleto.cursoragents.data.SseEvent
import okhttp3.Call

/**
 * Owns all chat state for one agent. The effects below pick and attach the run, cancel the stream
 * on leaving, and keep the transcript scrolled to the bottom.
 */
@Suppress("CognitiveComplexMethod", "LongMethod", "ReturnCount")
@Composable
fun AgentChatScreen(
    agentId: String,
    initialRunId: String,
    agentName: String?,
    agentUrl: String?,
    apiProvider: () -> CursorAgentsApi?,
    onBack: () -> Unit,
    onRunIdChange: (String) -> Unit,
) {
    // Keyed on initialRunId, so a new initial run resets the holder. Between resets, listRuns and
    // follow-ups overwrite it.
    val runIdState = remember(initialRunId) { mutableStateOf(initialRunId) }
    var runId by runIdState
    // The holders are shared with attachStream and the input bar; the bound values read them here.
    val assistantTextState = remember { mutableStateOf("") }
    val assistantText by assistantTextState
    val statusTextState = remember { mutableStateOf<String?>(null) }
    val statusText by statusTextState
    val resultTextState = remember { mutableStateOf<String?>(null) }
    val resultText by resultTextState
    val streamErrorState = remember { mutableStateOf<String?>(null) }
    val streamError by streamErrorState
    val isStreamingState = remember { mutableStateOf(false) }
    val isStreaming by isStreamingState
    val followUpState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    val infoMessageState = remember { mutableStateOf<String?>(null) }
    val infoMessage by infoMessageState
    // Holds the one stream call this screen keeps open. attachStream cancels it before replacing
    // it, and disposal cancels whatever it holds then.
    val activeCallState = remember { mutableStateOf<Call?>(null) }
    val activeCall by activeCallState
    // A snapshot list, so each added log line recomposes the transcript and changes the
    // auto-scroll key activityLog.size.
    val activityLog = remember { mutableStateListOf<String>() }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // Builds the shared text: the trimmed assistant text, then a result section. Example:
    // assistant "Hi" and result " done " give "Hi\n\n--- Result ---\ndone". With no assistant
    // text, the result section starts without the blank line. With both blank, the text is empty.
    fun exportText(): String =
        buildString {
            if (assistantText.isNotBlank()) {
                appendLine(assistantText.trim())
            }
            resultText
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    if (isNotEmpty()) appendLine()
                    appendLine("--- Result ---")
                    append(it.trim())
                }
        }

    // The shared attachStream, given this screen's holders.
    fun attachStream(api: CursorAgentsApi, targetRunId: String, clear: Boolean = false) {
        attachStream(scope, agentId, activeCallState, isStreamingState, statusTextState, streamErrorState, activityLog, assistantTextState, resultTextState, api, targetRunId, clear)
    }

    // Restarts when agentId or initialRunId changes. If apiProvider returns null, nothing attaches
    // until one of those keys changes.
    LaunchedEffect(agentId, initialRunId) {
        val client = apiProvider() ?: return@LaunchedEffect
        if (initialRunId.isNotBlank()) {
            attachStream(client, initialRunId)
            return@LaunchedEffect
        }
        // With no initial run, the first item of the first page is taken. A failed call or an
        // empty page leaves runId blank and opens no stream.
        client
            .listRuns(agentId)
            .onSuccess { page ->
                val latestId = page.items.firstOrNull()?.id
                if (latestId != null) {
                    // Written locally and also reported through onRunIdChange, so the caller
                    // learns which run was chosen.
                    runId = latestId
                    onRunIdChange(latestId)
                    attachStream(client, latestId)
                }
            }
    }

    // Runs once for the screen's lifetime. The delegated activeCall is read when the lambda runs,
    // so the latest call is cancelled, not the one present at composition.
    DisposableEffect(Unit) {
        onDispose { activeCall?.cancel() }
    }

    // Each change of the transcript text, log length or result restarts this effect. That cancels
    // any scroll animation in progress and scrolls to the new bottom.
    LaunchedEffect(assistantText, activityLog.size, resultText) {
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    Scaffold(
        modifier = Modifier.fillMaxSize().imePadding(),
        topBar = {
            TopAppBar(
                title = { AgentChatTitle(agentName) },
                navigationIcon = { AgentChatNavigation(onBack) },
                actions = {
                    AgentChatActions(agentUrl, context, agentName) { exportText() }
                },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                // The factory gets the same holders as attachStream and handleFollowUp, so input
                // actions write straight into this screen's state. Its returned composable is
                // invoked right away.
                AgentChatInputContent(isStreamingState, runIdState, scope, apiProvider, agentId, activeCallState, statusTextState, sendingState, followUpState, infoMessageState, streamErrorState, onRunIdChange, activityLog, assistantTextState, resultTextState)()
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // While streaming with no label, "Running…" is shown. No event clears statusText, so
            // the last label stays visible after streaming ends.
            if (statusText != null || isStreaming) {
                Text(
                    text = statusText ?: if (isStreaming) "Running…" else "",
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Copied into a local so the null check smart-casts; a delegated state property cannot
            // be smart-cast.
            val infoText = infoMessage
            if (infoText != null) {
                Text(
                    text = infoText,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            val errorText = streamError
            if (errorText != null) {
                Text(
                    text = errorText,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // weight(1f) gives the card the height left under the messages, so the transcript
            // scrolls inside it instead of pushing the layout.
            Card(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                    ),
            ) {
                ChatTranscript(scrollState, activityLog, assistantText, isStreaming, resultText)
            }
        }
    }
}

/**
 * Opens the run's stream into the chat state, replacing any stream that was open.
 */
fun attachStream(
    scope: CoroutineScope,
    agentId: String,
    activeCallState: MutableState<Call?>,
    isStreamingState: MutableState<Boolean>,
    statusTextState: MutableState<String?>,
    streamErrorState: MutableState<String?>,
    activityLog: SnapshotStateList<String>,
    assistantTextState: MutableState<String>,
    resultTextState: MutableState<String?>,
    api: CursorAgentsApi,
    targetRunId: String,
    clear: Boolean = false,
) {
    // Delegates bound to the caller's holders: each assignment below writes the shared state the
    // screen reads.
    var activeCall by activeCallState
    var isStreaming by isStreamingState
    var statusText by statusTextState
    var streamError by streamErrorState
    var assistantText by assistantTextState
    var resultText by resultTextState
    // Cancels the previous call first, so activeCall never holds more than one stream.
    activeCall?.cancel()
    streamError = null
    isStreaming = true
    statusText = "Connecting…"
    // Follow-ups that start a new run pass clear = true and wipe the old transcript. Steers pass
    // false, so the new Assistant pieces append to the existing text.
    if (clear) {
        assistantText = ""
        resultText = null
        activityLog.clear()
    }
    // Both callbacks hop onto the screen's scope before touching state. Once the screen leaves
    // composition that scope is cancelled, and later launches never run their bodies.
    activeCall =
        api.streamRun(
            agentId = agentId,
            runId = targetRunId,
            onEvent = { event ->
                scope.launch {
                    // assistantText is passed as a getter, so each event appends to the value
                    // current when it is applied rather than to a captured copy.
                    handleSseEvent(
                        event,
                        activityLog,
                        { assistantText },
                        { assistantText = it },
                        { resultText = it },
                        { statusText = it },
                        { streamError = it },
                        { isStreaming = it },
                    )
                }
            },
            onFailure = { throwable ->
                scope.launch {
                    // A failure ends streaming but leaves statusText as it was. For example,
                    // "Connecting…" stays if the connection fails before any event.
                    handleStreamError(throwable) { streamError = it }
                    isStreaming = false
                }
            },
        )
}

/**
 * Sends a follow-up (or, with steer, a message into the running turn) and follows what comes of it.
 */
fun handleFollowUp(
    scope: CoroutineScope,
    sendingState: MutableState<Boolean>,
    infoMessageState: MutableState<String?>,
    streamErrorState: MutableState<String?>,
    agentId: String,
    onRunIdChange: (String) -> Unit,
    followUpState: MutableState<String>,
    runIdState: MutableState<String>,
    activityLog: SnapshotStateList<String>,
    activeCallState: MutableState<Call?>,
    isStreamingState: MutableState<Boolean>,
    statusTextState: MutableState<String?>,
    assistantTextState: MutableState<String>,
    resultTextState: MutableState<String?>,
    api: CursorAgentsApi,
    text: String,
    steer: Boolean,
) {
    // Delegates over the caller's holders; the rest go straight to attachStream.
    var sending by sendingState
    var infoMessage by infoMessageState
    var streamError by streamErrorState
    var followUp by followUpState
    var runId by runIdState
    // The body's three-argument calls reach the top-level attachStream with this chat's holders.
    fun attachStream(api: CursorAgentsApi, targetRunId: String, clear: Boolean) =
        attachStream(scope, agentId, activeCallState, isStreamingState, statusTextState, streamErrorState, activityLog, assistantTextState, resultTextState, api, targetRunId, clear)
    // Set before launching, so the sending flag and cleared messages show immediately, before the
    // network call returns.
    sending = true
    infoMessage = null
    streamError = null
    scope.launch {
        // One branch of every path below resets sending, whether the send succeeds, fails or is
        // retried.
        api.followUp(agentId, text, steer)
            .onSuccess { outcomeValue ->
                sending = false
                when (outcomeValue) {
                    is FollowUpOutcome.NewRun -> {
                        // The draft is cleared only on success, so a failed send keeps the typed
                        // text.
                        followUp = ""
                        runId = outcomeValue.run.id
                        onRunIdChange(outcomeValue.run.id)
                        attachStream(api, outcomeValue.run.id, clear = true)
                    }
                    is FollowUpOutcome.Steered -> {
                        followUp = ""
                        infoMessage = "Steered into the running turn."
                        // A Steered outcome without a runId falls back to the current run. If both
                        // are blank, the info message still shows but no stream is reattached.
                        val target = outcomeValue.runId ?: runId
                        if (target.isNotBlank()) {
                            runId = target
                            attachStream(api, target, clear = false)
                        }
                    }
                    // Queued changes neither the run nor the stream; only the draft and the info
                    // line change.
                    FollowUpOutcome.Queued -> {
                        followUp = ""
                        infoMessage = "Queued as the next follow-up."
                    }
                }
            }.onFailure { throwable ->
                val apiError = throwable as? ApiException
                // Retries only when the first send was not a steer and the code is exactly
                // "agent_busy". A busy failure on a steer falls to the else branch, so there is at
                // most one retry.
                if (!steer && apiError?.code == "agent_busy") {
                    // The agent is busy with a turn: retry the same message as a steer.
                    api
                        .followUp(agentId, text, steer = true)
                        .onSuccess { retryOutcome ->
                            sending = false
                            // Every successful retry outcome clears the draft.
                            followUp = ""
                            when (retryOutcome) {
                                is FollowUpOutcome.Steered -> {
                                    infoMessage = "Agent was busy — steered instead."
                                    val target = retryOutcome.runId ?: runId
                                    if (target.isNotBlank()) {
                                        runId = target
                                        attachStream(api, target, clear = false)
                                    }
                                }
                                FollowUpOutcome.Queued -> {
                                    infoMessage = "Agent was busy — message queued."
                                }
                                is FollowUpOutcome.NewRun -> {
                                    // Same handling as a first-try NewRun, apart from the draft
                                    // clear already done above.
                                    runId = retryOutcome.run.id
                                    onRunIdChange(retryOutcome.run.id)
                                    attachStream(api, retryOutcome.run.id, clear = true)
                                }
                            }
                        }.onFailure { retryError ->
                            sending = false
                            // A retry failure shows the error and leaves the draft in place.
                            streamError = (retryError as? ApiException)?.message ?: retryError.message
                        }
                } else {
                    sending = false
                    // Any other failure shows the ApiException message, or the throwable's own
                    // message.
                    streamError = apiError?.message ?: throwable.message
                }
            }
    }
}

/**
 * Applies one stream event to the chat state. Done and Error end streaming; Heartbeat and unknown
 * events change nothing visible.
 */
fun handleSseEvent(
    event: SseEvent,
    activityLog: MutableList<String>,
    assistantText: () -> String,
    setAssistantText: (String) -> Unit,
    setResultText: (String?) -> Unit,
    setStatusText: (String?) -> Unit,
    setStreamError: (String?) -> Unit,
    setStreaming: (Boolean) -> Unit,
) {
    // Status and Result replace their text; Assistant appends. Thinking and ToolCall add prefixed
    // log lines: a ToolCall labelled "ls" adds "Tool: ls".
    when (event) {
        is SseEvent.Status -> setStatusText(event.label)
        is SseEvent.Thinking -> activityLog.add("Thinking: ${event.text}")
        is SseEvent.ToolCall -> activityLog.add("Tool: ${event.label}")
        // Assistant events carry the next piece of the text.
        is SseEvent.Assistant -> setAssistantText(assistantText() + event.text)
        is SseEvent.Result -> setResultText(event.text)
        is SseEvent.Error -> {
            // The error is shown before streaming stops, so the message and the hidden spinner
            // appear in the same state.
            setStreamError(event.message)
            setStreaming(false)
        }
        // Done only stops streaming; status, text and result stay as they are.
        SseEvent.Done -> setStreaming(false)
        SseEvent.Heartbeat, is SseEvent.Unknown -> Unit
    }
}

/** Shows why the stream failed: the API's message, or the connection's. */
fun handleStreamError(throwable: Throwable, setStreamError: (String?) -> Unit) {
    // An ApiException shows its own message. Anything else is prefixed, e.g. a failure with
    // message "timeout" shows "Stream failed: timeout"; with a null message, the throwable's
    // toString is used.
    setStreamError((throwable as? ApiException)?.message ?: "Stream failed: ${throwable.message ?: throwable}")
}

@Composable
fun AgentChatTitle(agentName: String?) {
    // A null or blank name falls back to "Agent", kept to one ellipsized line.
    Text(agentName?.ifBlank { null } ?: "Agent", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * The back button is built by CreateAgentBackButton, and the composable it returns is invoked
 * here.
 */
@Composable
fun AgentChatNavigation(onBack: () -> Unit) = CreateAgentBackButton(onBack)()

/** Opens the agent's web page, when it has one, and shares the transcript as plain text. */
@Composable
fun AgentChatActions(agentUrl: String?, context: Context, agentName: String?, exportText: () -> String) {
    // The Open button appears only when the URL is non-blank, and it opens the URL with
    // ACTION_VIEW.
    if (!agentUrl.isNullOrBlank()) {
        TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(agentUrl))) }) {
            Text("Open")
        }
    }
    // exportText is called on click, so the share holds the transcript at that moment. The subject
    // is agentName, which may be null, and the chooser has no title.
    TextButton(onClick = {
        val share = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, agentName)
            .putExtra(Intent.EXTRA_TEXT, exportText())
        context.startActivity(Intent.createChooser(share, null))
    }) { Text("Share") }
}

/** The activity log, the assistant text, a running indicator while streaming, then the result. */
@Composable
fun ChatTranscript(
    scrollState: ScrollState,
    activityLog: List<String>,
    assistantText: String,
    isStreaming: Boolean,
    resultText: String?,
) {
    // Scrolls with the screen's scrollState, so the auto-scroll effect moves this column.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Log lines come first, in the order they were added, in smaller muted text.
        activityLog.forEach {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Blank assistant text takes no space, so a fresh run starts with only the log and
        // spinner.
        if (assistantText.isNotBlank()) Text(assistantText)
        // The spinner sits between the assistant text and the result while a stream is open.
        if (isStreaming) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        // The result heading appears only with a non-blank result, matching exportText's rule.
        if (!resultText.isNullOrBlank()) {
            Text("Result", style = MaterialTheme.typography.titleSmall)
            Text(resultText)
        }
    }
}
