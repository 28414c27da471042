/*
 * STAND-IN for the cloud agents REST API, which can't be reached here. A small working server on this
 * machine (JDK HttpServer, kotlinx.serialization JSON) that keeps agents and runs in memory and plays
 * each run as a paced stream of server-sent events, so that the app can be used and tested for real.
 * Start: see README.md. Tests start it in-process.
 *
 * - Every call needs `Authorization: Bearer <apiKey>`, else 401; unknown ids give 404.
 * - A run streams status, thinking, tool_call and assistant events (text made from the prompt and each
 *   steered message), then result, status and done, one event every [stepMillis]; an idle stream
 *   gets a heartbeat. A stream replays the run's events from the start, except the first stream
 *   after a steer, which starts at the steered message (the client reattaches with what it has).
 * - A follow-up on a running agent is 409 agent_busy, or with delivery "steer" goes into the running
 *   turn; on an idle agent it starts a new run. Cancel ends a running run as CANCELLED.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AgentsServer(
    val apiKey: String,
    port: Int = 0,
    private val stepMillis: Long = 400,
    private val pageSize: Int = 20,
    private val heartbeatMillis: Long = 2_000,
) {
    class Agent(val id: String, val name: String, val request: JsonObject) {
        val runs = mutableListOf<Run>()
        var updatedAt: Instant = Instant.now()
    }

    class Run(val id: String, val prompt: String) {
        var status = "RUNNING"
        val log = mutableListOf<Pair<String, JsonObject>>()
        val pending = ArrayDeque<Pair<String, JsonObject>>()
        val steers = mutableListOf<String>()
        var resumeFrom: Int? = null
        var generation = 0
    }

    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private var counter = 0

    /** Every agent, oldest first; guarded by the server's lock while it runs. */
    val agents = LinkedHashMap<String, Agent>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val ticker = Executors.newSingleThreadScheduledExecutor()
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): AgentsServer {
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        ticker.scheduleAtFixedRate({ lock.withLock { tick() } }, stepMillis, stepMillis, TimeUnit.MILLISECONDS)
        return this
    }

    fun stop() {
        ticker.shutdownNow()
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return fail(ex, 401, "unauthorized", "Invalid API key")
        }
        val path = ex.requestURI.path.trim('/').split('/')
        val post = ex.requestMethod == "POST"
        val body = if (post) Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject else null
        if (path == listOf("v1", "models")) return send(ex, 200, models())
        if (path.take(2) != listOf("v1", "agents")) return fail(ex, 404, "not_found", "No such path")
        if (path.size == 2) return if (body != null) createAgent(ex, body) else listAgents(ex)
        val agent = lock.withLock { agents[path[2]] } ?: return fail(ex, 404, "not_found", "No agent ${path[2]}")
        if (path.getOrNull(3) != "runs") return fail(ex, 404, "not_found", "No such path")
        if (path.size == 4) return if (body != null) followUp(ex, agent, body) else listRuns(ex, agent)
        val run = lock.withLock { agent.runs.find { it.id == path[4] } } ?: return fail(ex, 404, "not_found", "No run ${path[4]}")
        when {
            path.size == 6 && path[5] == "cancel" && post -> cancel(ex, agent, run)
            path.size == 6 && path[5] == "stream" -> stream(ex, run)
            else -> fail(ex, 404, "not_found", "No such path")
        }
    }

    private fun models() = buildJsonObject {
        put("items", buildJsonArray {
            add(buildJsonObject { put("id", "fast-1"); put("displayName", "Fast") })
            add(buildJsonObject { put("id", "deep-2"); put("displayName", "Deep thinker") })
            add(buildJsonObject { put("id", "plain-3") })
        })
    }

    private fun createAgent(ex: HttpExchange, body: JsonObject) {
        val prompt = promptOf(body) ?: return fail(ex, 400, "invalid_request", "prompt.text is required")
        val response = lock.withLock {
            val name = body["name"]?.jsonPrimitive?.contentOrNull ?: prompt.take(40)
            val agent = Agent("bc-${++counter}", name, body).also { agents[it.id] = it }
            val run = startRun(agent, prompt)
            buildJsonObject { put("agent", json(agent)); put("run", json(run)) }
        }
        send(ex, 200, response)
    }

    /** Newest first, [pageSize] a page; the cursor is the index of the next page's first agent. */
    private fun listAgents(ex: HttpExchange) {
        val from = ex.requestURI.query?.substringAfter("cursor=", "")?.substringBefore('&')?.toIntOrNull() ?: 0
        val response = lock.withLock {
            val all = agents.values.reversed()
            buildJsonObject {
                put("items", buildJsonArray { all.drop(from).take(pageSize).forEach { add(json(it)) } })
                if (from + pageSize < all.size) put("nextCursor", "${from + pageSize}")
            }
        }
        send(ex, 200, response)
    }

    private fun listRuns(ex: HttpExchange, agent: Agent) {
        val response = lock.withLock {
            buildJsonObject { put("items", buildJsonArray { agent.runs.reversed().forEach { add(json(it)) } }) }
        }
        send(ex, 200, response)
    }

    private fun followUp(ex: HttpExchange, agent: Agent, body: JsonObject) {
        val text = promptOf(body) ?: return fail(ex, 400, "invalid_request", "prompt.text is required")
        val steer = body["delivery"]?.jsonPrimitive?.contentOrNull == "steer"
        val response = lock.withLock {
            val running = agent.runs.lastOrNull()?.takeIf { it.status == "RUNNING" }
            when {
                running == null -> buildJsonObject { put("run", json(startRun(agent, text))) }
                !steer -> null
                else -> {
                    running.steers += text
                    running.pending += listOf(event("thinking", "text" to "Steered: $text")) + words("\n\nAlso: $text.")
                    // Streams open now end; the next one starts at the steered message.
                    running.resumeFrom = running.log.size
                    running.generation++
                    changed.signalAll()
                    buildJsonObject { put("delivery", "steer"); put("runId", running.id) }
                }
            }
        } ?: return fail(ex, 409, "agent_busy", "The agent is busy with a run")
        send(ex, 200, response)
    }

    private fun cancel(ex: HttpExchange, agent: Agent, run: Run) {
        val response = lock.withLock {
            if (run.status != "RUNNING") return@withLock null
            run.pending.clear()
            finish(agent, run, "CANCELLED")
            json(run)
        } ?: return fail(ex, 409, "run_not_cancellable", "The run is over")
        send(ex, 200, response)
    }

    private fun stream(ex: HttpExchange, run: Run) {
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        var next = 0
        val generation = lock.withLock {
            next = run.resumeFrom ?: 0
            run.resumeFrom = null
            run.generation
        }
        var lastWrite = System.currentTimeMillis()
        while (true) {
            val (batch, live) = lock.withLock {
                if (run.generation != generation) return
                if (next >= run.log.size && run.status == "RUNNING") changed.await(heartbeatMillis, TimeUnit.MILLISECONDS)
                if (run.generation != generation) return
                run.log.subList(next, run.log.size).toList().also { next += it.size } to (run.status == "RUNNING")
            }
            val now = System.currentTimeMillis()
            val events = if (batch.isEmpty() && live && now - lastWrite >= heartbeatMillis) listOf(event("heartbeat")) else batch
            try {
                events.forEach { (name, data) -> out.write("event: $name\ndata: $data\n\n".toByteArray()) }
                out.flush()
            } catch (e: java.io.IOException) {
                return
            }
            if (events.isNotEmpty()) lastWrite = now
            // A run that is over has its whole log by now.
            if (!live) return
        }
    }

    /** Plays one step of every running run. */
    private fun tick() {
        for (agent in agents.values) {
            val run = agent.runs.lastOrNull()?.takeIf { it.status == "RUNNING" } ?: continue
            val step = run.pending.removeFirstOrNull()
            if (step != null) run.log += step else finish(agent, run, "FINISHED")
        }
        changed.signalAll()
    }

    private fun startRun(agent: Agent, prompt: String): Run {
        val run = Run("run-${++counter}", prompt)
        run.pending += event("status", "runId" to run.id, "status" to "RUNNING")
        run.pending += event("thinking", "text" to "Reading the request")
        run.pending += event("tool_call", "callId" to "call-1", "name" to "read_file", "status" to "started")
        run.pending += event("tool_call", "callId" to "call-1", "name" to "read_file", "status" to "completed")
        run.pending += words("Working on: $prompt.")
        agent.runs += run
        agent.updatedAt = Instant.now()
        return run
    }

    private fun finish(agent: Agent, run: Run, status: String) {
        run.status = status
        if (status == "FINISHED") {
            run.log += event("result", "text" to (listOf(run.prompt) + run.steers).joinToString("; ", "Done: "))
        }
        run.log += event("status", "runId" to run.id, "status" to status)
        run.log += event("done")
        agent.updatedAt = Instant.now()
        changed.signalAll()
    }

    private fun words(text: String) =
        text.split(' ').mapIndexed { i, word -> event("assistant", "text" to if (i == 0) word else " $word") }

    private fun event(name: String, vararg fields: Pair<String, String>) =
        name to buildJsonObject { fields.forEach { (key, value) -> put(key, value) } }

    private fun json(agent: Agent) = buildJsonObject {
        put("id", agent.id)
        put("name", agent.name)
        put("status", agent.runs.last().status)
        put("url", "$url/agents/${agent.id}")
        put("latestRunId", agent.runs.last().id)
        put("updatedAt", agent.updatedAt.truncatedTo(ChronoUnit.SECONDS).toString())
    }

    private fun json(run: Run) = buildJsonObject { put("id", run.id); put("status", run.status) }

    private fun promptOf(body: JsonObject) =
        (body["prompt"] as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun send(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun fail(ex: HttpExchange, status: Int, code: String, message: String) =
        send(ex, status, buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) })
}

/** Starts the stand-in: arguments PORT (default 8787) and API_KEY (default test-key). */
fun main(args: Array<String>) {
    val server = AgentsServer(apiKey = args.getOrElse(1) { "test-key" }, port = args.getOrNull(0)?.toInt() ?: 8787).start()
    println("Stand-in agents server on ${server.url}, API key ${server.apiKey}")
}
