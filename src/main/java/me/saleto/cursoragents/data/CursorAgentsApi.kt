package me.saleto.cursoragents.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource

/**
 * Client of the agents REST API. Every call sends `Authorization: Bearer <apiKey>`; an error answer
 * becomes an [ApiException]. The base URL is the real service's unless the system property
 * [BASE_URL_PROPERTY] points it elsewhere (the stand-in server in stubs/, say).
 */
class CursorAgentsApi(private val apiKey: String) {

    private val baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL).trimEnd('/')

    /** One page of agents, newest first; [cursor] is the previous page's nextCursor. */
    suspend fun listAgents(cursor: String? = null): Result<AgentsListResponse> =
        send("/v1/agents" + cursor?.let { "?cursor=" + URLEncoder.encode(it, "UTF-8") }.orEmpty())
            .mapCatching { json.decodeFromString<AgentsListResponse>(it) }

    suspend fun listModels(): Result<ModelsListResponse> =
        send("/v1/models").mapCatching { json.decodeFromString<ModelsListResponse>(it) }

    suspend fun createAgent(request: CreateAgentRequest): Result<CreateAgentResponse> =
        send("/v1/agents", json.encodeToString(request))
            .mapCatching { json.decodeFromString<CreateAgentResponse>(it) }

    /** The agent's runs, newest first. */
    suspend fun listRuns(agentId: String): Result<RunsListResponse> =
        send("/v1/agents/$agentId/runs").mapCatching { json.decodeFromString<RunsListResponse>(it) }

    /** Sends [text] to the agent; with [steer] it goes into the running turn. */
    suspend fun followUp(agentId: String, text: String, steer: Boolean): Result<FollowUpOutcome> =
        send(
            "/v1/agents/$agentId/runs",
            json.encodeToString(FollowUpRequest(PromptText(text), delivery = if (steer) "steer" else null)),
        ).mapCatching(::followUpOutcome)

    /** Asks the server to stop the run. */
    suspend fun cancelRun(agentId: String, runId: String): Result<Run> =
        send("/v1/agents/$agentId/runs/$runId/cancel", "{}").mapCatching { json.decodeFromString<Run>(it) }

    /**
     * Opens the run's event stream. Events and failures are reported on OkHttp's thread; a call that
     * was cancelled reports nothing more.
     */
    fun streamRun(
        agentId: String,
        runId: String,
        onEvent: (SseEvent) -> Unit,
        onFailure: (Throwable) -> Unit,
    ): Call {
        val request = request("/v1/agents/$agentId/runs/$runId/stream", null)
            .newBuilder().header("Accept", "text/event-stream").build()
        val call = streamClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!call.isCanceled()) onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        if (!it.isSuccessful) throw apiError(it.code, it.body?.string().orEmpty())
                        readEvents(it.body!!.source(), onEvent)
                    }
                } catch (e: Exception) {
                    if (!call.isCanceled()) onFailure(e)
                }
            }
        })
        return call
    }

    private fun request(path: String, body: String?): Request =
        Request.Builder()
            .url(baseUrl + path)
            .header("Authorization", "Bearer $apiKey")
            .apply { if (body != null) post(body.toRequestBody(JSON_TYPE)) }
            .build()

    /** Runs the request off the main thread; the body of a 2xx answer, else an [ApiException]. */
    private suspend fun send(path: String, body: String? = null): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(request(path, body)).execute().use {
                    val text = it.body?.string().orEmpty()
                    if (!it.isSuccessful) throw apiError(it.code, text)
                    text
                }
            }
        }

    companion object {
        const val BASE_URL_PROPERTY = "cursoragents.baseUrl"
        const val DEFAULT_BASE_URL = "https://api.cursor.com"

        private val JSON_TYPE = "application/json".toMediaType()
        private val client = OkHttpClient()
        private val streamClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        internal val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }

        /** An error body, nested (`{"error":{"code","message"}}`) or flat, as an [ApiException]. */
        internal fun apiError(status: Int, body: String): ApiException {
            val parsed = runCatching { json.decodeFromString<ApiErrorBody>(body) }.getOrNull()
            return ApiException(
                message = parsed?.error?.message ?: parsed?.message ?: "HTTP $status",
                code = parsed?.error?.code ?: parsed?.code,
            )
        }

        /** A body with a run started a new one; otherwise the message was queued or steered. */
        internal fun followUpOutcome(body: String): FollowUpOutcome {
            json.decodeFromString<FollowUpResponse>(body).run?.let { return FollowUpOutcome.NewRun(it) }
            val steer = json.decodeFromString<SteerResponse>(body)
            return if (steer.delivery == "queued") FollowUpOutcome.Queued else FollowUpOutcome.Steered(steer.runId)
        }

        /** Reads server-sent events line by line; a blank line ends each event. */
        internal fun readEvents(source: BufferedSource, onEvent: (SseEvent) -> Unit) {
            var event = ""
            val data = StringBuilder()
            while (true) {
                val line = source.readUtf8Line() ?: return
                when {
                    line.isEmpty() -> {
                        if (event.isNotEmpty() || data.isNotEmpty()) onEvent(parseEvent(event, data.toString()))
                        event = ""
                        data.clear()
                    }
                    line.startsWith("event:") -> event = line.substringAfter(':').trim()
                    line.startsWith("data:") -> {
                        if (data.isNotEmpty()) data.append('\n')
                        data.append(line.substringAfter(':').removePrefix(" "))
                    }
                }
            }
        }

        internal fun parseEvent(event: String, data: String): SseEvent {
            val fields = runCatching { json.parseToJsonElement(data) as? JsonObject }.getOrNull()
            fun field(name: String) = (fields?.get(name) as? JsonPrimitive)?.contentOrNull
            return when (event) {
                "status" -> SseEvent.Status(field("status") ?: data)
                "thinking" -> SseEvent.Thinking(field("text") ?: data)
                "tool_call" -> SseEvent.ToolCall(
                    field("name")?.let { name -> field("status")?.let { "$name ($it)" } ?: name } ?: data,
                )
                "assistant" -> SseEvent.Assistant(field("text") ?: data)
                "result" -> SseEvent.Result(field("text") ?: data)
                "error" -> SseEvent.Error(field("message") ?: data)
                "heartbeat" -> SseEvent.Heartbeat
                "done" -> SseEvent.Done
                else -> SseEvent.Unknown(event, data)
            }
        }
    }
}
