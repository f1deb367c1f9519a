/*
 * An error as the kernel reports it to the UI: its level and a text to show.
 */
package com.quasatra.app.morpheus.error

enum class ErrorLevel {
    Severe,
}

data class ErrorInfo(
    val level: ErrorLevel,
    val text: String,
)

/** A failure as a severe error whose text is the exception's message. */
internal fun Exception.toErrorInfo() = ErrorInfo(level = ErrorLevel.Severe, text = message ?: toString())
