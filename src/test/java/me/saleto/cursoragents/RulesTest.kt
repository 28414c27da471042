/*
 * Tests the parsing and event rules directly, without a server or an activity:
 * CursorAgentsApi.apiError, followUpOutcome and readEvents, plus handleSseEvent. Streams are fed
 * from an in-memory okio Buffer, and chat state is held in local variables that handleSseEvent
 * reaches only through getter and setter lambdas.
 */
package me.saleto.cursoragents

import me.saleto.cursoragents.data.CursorAgentsApi
import me.saleto.cursoragents.data.FollowUpOutcome
import me.saleto.cursoragents.data.Run
import me.saleto.cursoragents.data.SseEvent
import me.saleto.cursoragents.ui.handleSseEvent
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that the jobs rest on: error bodies, follow-up outcomes, the event stream and its handling. */
class RulesTest {
    @Test
    fun errorBodiesBecomeApiExceptions() {
        // The nested error object is read first, the flat fields when it is absent, and a non-JSON
        // body falls back to "HTTP 502" with a null code.
        val nested = CursorAgentsApi.apiError(409, """{"error":{"code":"agent_busy","message":"Busy"}}""")
        assertEquals("Busy" to "agent_busy", nested.message to nested.code)
        val flat = CursorAgentsApi.apiError(400, """{"message":"Bad","code":"invalid"}""")
        assertEquals("Bad" to "invalid", flat.message to flat.code)
        val other = CursorAgentsApi.apiError(502, "<html>gateway</html>")
        assertEquals("HTTP 502" to null, other.message to other.code)
    }

    @Test
    fun followUpOutcomes() {
        assertEquals(FollowUpOutcome.NewRun(Run("r2", "RUNNING")), CursorAgentsApi.followUpOutcome("""{"run":{"id":"r2","status":"RUNNING"}}"""))
        assertEquals(FollowUpOutcome.Queued, CursorAgentsApi.followUpOutcome("""{"delivery":"queued"}"""))
        assertEquals(FollowUpOutcome.Steered("r1"), CursorAgentsApi.followUpOutcome("""{"delivery":"steer","runId":"r1"}"""))
        // "{}" has no run and its delivery is not "queued", so it becomes Steered with a null
        // runId.
        assertEquals(FollowUpOutcome.Steered(null), CursorAgentsApi.followUpOutcome("{}"))
    }

    @Test
    fun serverSentEventsAreReadLineByLine() {
        // The ": comment" line matches neither prefix and is skipped; heartbeat has an event name
        // but no data and is still emitted; the final blank line flushes the done event.
        val stream = """
            |: comment
            |event: status
            |data: {"runId":"r1","status":"RUNNING"}
            |
            |event: thinking
            |data: {"text":"Hmm"}
            |
            |event: tool_call
            |data: {"callId":"c1","name":"grep","status":"done","args":{}}
            |
            |event: tool_call
            |data: {"callId":"c2"}
            |
            |event: assistant
            |data: {"text":"Hi"}
            |
            |event: result
            |data: {"text":"All done"}
            |
            |event: error
            |data: {"message":"Boom"}
            |
            |event: heartbeat
            |
            |event: custom
            |data: line 1
            |data: line 2
            |
            |event: done
            |data: {}
            |
            |""".trimMargin()
        val events = mutableListOf<SseEvent>()
        // readUtf8Line returns null once the buffer is drained, which ends readEvents.
        CursorAgentsApi.readEvents(Buffer().writeUtf8(stream), events::add)
        // The c2 tool call has no name, so its raw data is kept; the two data lines of the custom
        // event are joined with a newline.
        assertEquals(
            listOf(
                SseEvent.Status("RUNNING"), SseEvent.Thinking("Hmm"), SseEvent.ToolCall("grep (done)"),
                SseEvent.ToolCall("""{"callId":"c2"}"""), SseEvent.Assistant("Hi"), SseEvent.Result("All done"),
                SseEvent.Error("Boom"), SseEvent.Heartbeat, SseEvent.Unknown("custom", "line 1\nline 2"), SseEvent.Done,
            ),
            events,
        )
    }

    @Test
    fun eventsFillTheChatState() {
        val log = mutableListOf<String>()
        var text = ""
        var result: String? = null
        var status: String? = null
        var error: String? = null
        var streaming = true
        // Each lambda reads or writes one of the locals above, so the assertions see exactly what
        // handleSseEvent set.
        fun apply(event: SseEvent) =
            handleSseEvent(event, log, { text }, { text = it }, { result = it }, { status = it }, { error = it }, { streaming = it })
        listOf(SseEvent.Status("RUNNING"), SseEvent.Thinking("Plan"), SseEvent.ToolCall("grep"), SseEvent.Assistant("Hel"),
            SseEvent.Assistant("lo"), SseEvent.Heartbeat, SseEvent.Result("Done")).forEach(::apply)
        // Assistant chunks are appended, so "Hel" then "lo" gives "Hello"; Heartbeat changes
        // nothing, and streaming stays true after Result.
        assertEquals(listOf("RUNNING", "Thinking: Plan", "Tool: grep", "Hello", "Done", true),
            listOf(status, log[0], log[1], text, result, streaming))
        apply(SseEvent.Done)
        assertEquals(false, streaming)
        streaming = true
        // Error both records its message and ends streaming, checked after streaming is reset to
        // true.
        apply(SseEvent.Error("Boom"))
        assertEquals("Boom" to false, error to streaming)
    }
}
