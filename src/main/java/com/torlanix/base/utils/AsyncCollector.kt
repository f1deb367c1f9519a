/*
 * Starts a group of tasks side by side in a scope: each task added in the block runs on the given
 * context and yields a Result (a failure is caught into it), so the caller can await them all.
 */
package com.torlanix.base.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

class AsyncCollector private constructor(
    private val scope: CoroutineScope,
    private val context: CoroutineContext,
) {
    private val tasks = mutableListOf<Deferred<Result<Unit>>>()

    fun addTask(task: suspend () -> Unit) {
        tasks += scope.async(context) { runCatching { task() } }
    }

    companion object {
        fun CoroutineScope.collectedAsync(
            context: CoroutineContext,
            block: AsyncCollector.() -> Unit,
        ): List<Deferred<Result<Unit>>> = AsyncCollector(this, context).apply(block).tasks
    }
}
