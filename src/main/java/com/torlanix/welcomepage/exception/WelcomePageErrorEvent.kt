/*
 * Errors that stop the welcome page's loading; Break carries the failure.
 */
package com.torlanix.welcomepage.exception

sealed class WelcomePageErrorEvent {
    data class Break(val throwable: Throwable) : WelcomePageErrorEvent()
}
