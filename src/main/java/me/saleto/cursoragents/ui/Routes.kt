package me.saleto.cursoragents.ui

import java.net.URLEncoder

object Routes {
    const val Agents = "agents"
    const val CreateAgent = "create_agent"
    const val Settings = "settings"
    const val AgentChatBase = "agent_chat"
    /**
     * Pattern for agentChat paths. Name and url are query parameters.
     */
    const val AgentChat = "agent_chat/{agentId}/{runId}?name={name}&url={url}"

    /**
     * Builds the agent chat path. A blank run id is written as "_" so the run segment is never empty.
     */
    fun agentChat(agentId: String, runId: String, name: String?, url: String?): String {
        val runSegment = runId.ifBlank { NO_RUN }
        return "$AgentChatBase/$agentId/$runSegment" +
            "?name=${encode(name.orEmpty())}&url=${encode(url.orEmpty())}"
    }

    /**
     * Reverses the "_" placeholder that agentChat writes for a blank run id.
     */
    fun decodeRunId(runId: String): String = if (runId == NO_RUN) "" else runId

    private const val NO_RUN = "_"

    /**
     * Form-encodes the value so that & or = cannot split the query. Spaces become %20, not +,
     * because navigation does not turn + back into a space.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
