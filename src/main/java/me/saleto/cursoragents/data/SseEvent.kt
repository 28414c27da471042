/*
 * Represents each kind of server-sent event as a sealed subtype, so a `when` over SseEvent must
 * cover every case; Unknown keeps a raw event name and data string.
 */
package me.saleto.cursoragents.data

sealed class SseEvent {
    data class Status(val label: String) : SseEvent()
    data class Thinking(val text: String) : SseEvent()
    data class ToolCall(val label: String) : SseEvent()
    data class Assistant(val text: String) : SseEvent()
    data class Result(val text: String) : SseEvent()
    data class Error(val message: String) : SseEvent()
    data object Heartbeat : SseEvent()
    data object Done : SseEvent()
    data class Unknown(val event: String, val data: String) : SseEvent()
}
