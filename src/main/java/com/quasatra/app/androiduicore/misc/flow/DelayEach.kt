/*
 * Flow helper: waits the given time before passing each value on.
 */
package com.quasatra.app.androiduicore.misc.flow

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

fun <T> Flow<T>.delayEach(timeMillis: Long): Flow<T> = onEach { delay(timeMillis) }
