package me.saleto.cursoragents.data

/**
 * An error answer of the API: its message, and its code (such as "agent_busy") when the body gives one.
 */
class ApiException(
    override val message: String,
    val code: String? = null,
) : Exception(message)
