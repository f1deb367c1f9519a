/*
 * Posted when the welcome page has loaded everything: the page may close and open the main page.
 * It carries whether the design-cloud pre-init succeeded.
 */
package com.torlanix.welcomepage.data

data class ActivityFinishEvent(val isPreInitSuccess: Boolean)
