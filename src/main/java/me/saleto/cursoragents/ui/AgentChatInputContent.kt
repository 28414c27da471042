/*
 * Builds the input area under an agent chat: a row with Stop and "Send now", a multi-line prompt
 * field, and a full-width "Send follow-up" button, all reading and writing the state holders
 * passed in. Both send paths trim followUp and hand it, with the shared state and an API from
 * apiProvider, to handleFollowUp: "Send now" passes true as the last flag and the lower button
 * passes false. Stop cancels the open OkHttp call first, then asks the API in a coroutine to
 * cancel the run. Enabled flags are recomputed on each recomposition from sending, followUp,
 * isStreaming and runId.
 */
package me.saleto.cursoragents.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.saleto.cursoragents.data.CursorAgentsApi
import okhttp3.Call

/**
 * The caller owns the state passed in here, and the buttons' handlers write to it, so the screen
 * that holds it sees their changes. apiProvider is called at click time, not stored, so a null API
 * only blocks the click it happens on.
 */
internal class AgentChatInputContent(
    private val isStreaming: MutableState<Boolean>,
    private val runId: MutableState<String>,
    private val scope: CoroutineScope,
    private val apiProvider: () -> CursorAgentsApi?,
    private val agentId: String,
    private val activeCall: MutableState<Call?>,
    private val statusText: MutableState<String?>,
    private val sending: MutableState<Boolean>,
    private val followUp: MutableState<String>,
    private val infoMessage: MutableState<String?>,
    private val streamError: MutableState<String?>,
    private val onRunIdChange: (String) -> Unit,
    private val activityLog: SnapshotStateList<String>,
    private val assistantText: MutableState<String>,
    private val resultText: MutableState<String?>,
) {

    /**
     * As an invoke operator, an instance is drawn by calling it like a composable function, e.g.
     * content().
     */
    @Composable
    operator fun invoke() {
        // navigationBarsPadding keeps the inputs above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only usable while a run is being streamed
                val stopEnabled = isStreaming.value && runId.value.isNotBlank()
                // weight(1f) on both row buttons splits the width evenly between Stop and "Send
                // now".
                OutlinedButton(
                    onClick = AgentStopAction(scope, apiProvider, agentId, activeCall, runId, isStreaming, statusText),
                    modifier = Modifier.weight(1f),
                    enabled = stopEnabled,
                ) { Text("Stop") }
                // Whitespace-only text such as "   " is blank, so sending is disabled until real
                // text is typed; this matches sendEnabled below.
                val followEnabled = !sending.value && followUp.value.isNotBlank()
                OutlinedButton(
                    onClick = AgentFollowUpAction(apiProvider, followUp, scope, sending, infoMessage, streamError, agentId, onRunIdChange, runId, activityLog, activeCall, isStreaming, statusText, assistantText, resultText),
                    modifier = Modifier.weight(1f),
                    enabled = followEnabled,
                ) { Text("Send now") }
            }
            // The field stays editable while a send is in flight; only the buttons are disabled by
            // sending.
            OutlinedTextField(
                value = followUp.value,
                onValueChange = remember { PromptChangeHandler(followUp) },
                modifier = Modifier.fillMaxWidth(),
                readOnly = false,
                label = { Text("Follow-up, slash command, subagent…") },
                singleLine = false,
                maxLines = 5,
                minLines = 2,
            )
            // Same rule as followEnabled; for "  fix it ", both buttons enable, and handleFollowUp
            // receives "fix it".
            val sendEnabled = !sending.value && followUp.value.isNotBlank()
            Button(onClick = {
                if (followUp.value.isNotBlank()) {
                    // With no API, the lambda returns early and the typed text is left as it was.
                    val api = apiProvider() ?: return@Button
                    handleFollowUp(scope, sending, infoMessage, streamError, agentId, onRunIdChange, followUp, runId, activityLog, activeCall, isStreaming, statusText, assistantText, resultText, api, followUp.value.trim(), false)
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = sendEnabled) {
                // The spinner appears only while sending is true, and the button is disabled for
                // that same period.
                if (sending.value) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp), strokeWidth = 2.dp)
                }
                Text("Send follow-up")
            }
        }
    }

}

/**
 * Returns the Stop handler: it cancels the open stream, then the run on the server, and the status
 * line says how that went.
 */
fun AgentStopAction(
    scope: CoroutineScope,
    apiProvider: () -> CursorAgentsApi?,
    agentId: String,
    activeCall: MutableState<Call?>,
    runId: MutableState<String>,
    isStreaming: MutableState<Boolean>,
    statusText: MutableState<String?>,
): () -> Unit = {
    activeCall.value?.cancel()
    scope.launch {
        // runId is read when the coroutine runs, not at click time. With no API, stopped is null.
        val stopped = apiProvider()?.cancelRun(agentId, runId.value)
        isStreaming.value = false
        // A failed cancel with message "timeout" shows "Stop failed: timeout"; a success or a null
        // result shows "Stopped". isStreaming is cleared in every case.
        statusText.value = stopped?.exceptionOrNull()?.let { "Stop failed: ${it.message}" } ?: "Stopped"
    }
}

/**
 * Returns the "Send now" handler: the trimmed text goes into the running turn as a steer. Without
 * an API the click does nothing and the text stays.
 */
fun AgentFollowUpAction(
    apiProvider: () -> CursorAgentsApi?,
    followUp: MutableState<String>,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    infoMessage: MutableState<String?>,
    streamError: MutableState<String?>,
    agentId: String,
    onRunIdChange: (String) -> Unit,
    runId: MutableState<String>,
    activityLog: SnapshotStateList<String>,
    activeCall: MutableState<Call?>,
    isStreaming: MutableState<Boolean>,
    statusText: MutableState<String?>,
    assistantText: MutableState<String>,
    resultText: MutableState<String?>,
) = action@{
    // The label lets the lambda exit without sending when there is no API.
    val api = apiProvider() ?: return@action
    handleFollowUp(scope, sending, infoMessage, streamError, agentId, onRunIdChange, followUp, runId, activityLog, activeCall, isStreaming, statusText, assistantText, resultText, api, followUp.value.trim(), true)
}
