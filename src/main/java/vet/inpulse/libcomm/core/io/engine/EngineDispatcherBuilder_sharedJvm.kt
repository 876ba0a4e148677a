/*
 * Builds a coroutine dispatcher that runs all work on one named thread; closing it shuts the
 * executor down.
 */
package vet.inpulse.libcomm.core.io.engine

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

public actual fun obtainCloseableCoroutineDispatcher(
    threadName: String
): ExecutorCoroutineDispatcher {
    return Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable).also {
            it.name = threadName
            // As a daemon thread, an unclosed dispatcher does not keep the JVM from exiting.
            it.isDaemon = true
        }
    }.asCoroutineDispatcher()
}
