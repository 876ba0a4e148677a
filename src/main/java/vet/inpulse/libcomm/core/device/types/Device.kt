/*
 * Wraps a CommunicationEngine and drives a device session around it. connect first ends any
 * earlier session, then starts the engine on a new IO scope with a supervisor job. It launches two
 * watchers in that scope and runs the subclass's connection steps inside it. The first watcher
 * calls disconnect for each value from ConnectionLostStatuses(connectionStatus). The second waits
 * until the scope is cancelled, then runs StopEngineClosure without being cancellable. Status,
 * statistics and interceptor calls are passed straight to the engine.
 */
package vet.inpulse.libcomm.core.device.types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

import vet.inpulse.libcomm.core.io.IOOperator
import vet.inpulse.libcomm.core.io.engine.ChannelStatistics
import vet.inpulse.libcomm.core.io.engine.ChannelStatus
import vet.inpulse.libcomm.core.io.engine.CommunicationEngine
import vet.inpulse.libcomm.core.io.engine.CommunicationInterceptor
import vet.inpulse.libcomm.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.io.interactor.LatencyStatistics
import vet.inpulse.libcomm.core.locator.DeviceInfo
import vet.inpulse.libcomm.core.locator.DeviceInterfaceInfo
import vet.inpulse.libcomm.core.locator.StateSnapshot
import vet.inpulse.libcomm.core.log.libcommLogModule
import vet.inpulse.shared.log.LoggerInterface

sealed class Device(
    val deviceInfo: DeviceInfo,
    val stateSnapshot: StateSnapshot?,
    internal val engine: CommunicationEngine,
    val interfaceInfo: DeviceInterfaceInfo,
) {
    private val logger: LoggerInterface = libcommLogModule.getLogger(this::class)

    internal abstract val interactor: Interactor
    val `interface`: IOOperator.Interface get() = engine.ioInterface

    val connectionStatus: StateFlow<ChannelStatus> = engine.channelStatus

    /**
     * Only a ThreadedCommunicationEngine supplies statistics; any other engine yields an empty
     * flow that completes at once.
     */
    fun connectionStatistics(): Flow<ChannelStatistics> =
        (engine as? ThreadedCommunicationEngine)?.channelStatisticsStream ?: emptyFlow()

    fun latencyStatistics(): StateFlow<LatencyStatistics> = interactor.latencyStatistics

    /**
     * Non-null only from a successful engine start until disconnect runs; disconnect uses it to
     * tell whether a session exists.
     */
    protected var connectionScope: CoroutineScope? = null

    /**
     * Devices need to perform a few connection steps on their own and return
     * (f.e. authenticate user, retrieve information, set the required mode...).
     *
     * If the connection attempt was successful return `true`.
     * **/
    protected abstract suspend fun executeConnectionProcess(
        scope: CoroutineScope
    ): Boolean

    protected open suspend fun executeBeforeDisconnect() = Unit

    suspend fun connect(): Boolean {
        logger.d { "connecting to $this." }
        disconnect()

        // If the engine still reports running after disconnect, this returns true without creating
        // a scope, so no watchers are launched and connectionScope stays null.
        val isRunning = engine.isRunning()
        logger.d { "device isRunning? $isRunning" }
        if (isRunning) return true

        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        val started = engine.start(scope)
        logger.d { "engine started? $started" }
        if (!started) return false
        // Assigned only after the engine has started, so a failed start leaves disconnect
        // returning early.
        connectionScope = scope

        scope.launch {
            try {
                // Disconnects as soon as a filtered connection status is emitted
                ConnectionLostStatuses(connectionStatus)
                    .collect {
                        // disconnect cancels the scope this collector runs in, which ends
                        // collection and reaches the finally block.
                        disconnect()
                    }
            } finally {
                withContext(NonCancellable, LogStatusWatchEndedClosure(this@Device))
            }
        }

        scope.launch {
            try {
                awaitCancellation()
            } finally {
                withContext(NonCancellable, StopEngineClosure(this@Device))
            }
        }

        // Running in the scope's context puts the connection steps under its job, so a disconnect
        // during connection also cancels them.
        return withContext(scope.coroutineContext) {
            executeConnectionProcess(scope)
        }
    }

    suspend fun disconnect() {
        val scope = connectionScope ?: return
        // Cleared before any suspending work, so a second or nested disconnect, such as one from
        // the status watcher, returns early.
        connectionScope = null

        logger.d { "disconnecting from $this" }

        try {
            // The subclass hook runs only while the engine is running, so it can still exchange
            // data with the device.
            if (engine.isRunning()) {
                logger.d { "engine is running, calling executeBeforeDisconnect()" }
                executeBeforeDisconnect()
            }
        } finally {
            // Stopping the engine in finally makes it happen even when executeBeforeDisconnect
            // throws.
            engine.stop()
        }

        // Make sure everything has stopped
        scope.coroutineContext.job.cancelAndJoin()
        logger.d { "finished disconnect() process" }
    }

    abstract suspend fun stopAcquisition()

    fun addInterceptor(communicationInterceptor: CommunicationInterceptor) {
        engine.addInterceptor(communicationInterceptor)
    }

    fun removeInterceptor(communicationInterceptor: CommunicationInterceptor) {
        engine.removeInterceptor(communicationInterceptor)
    }
}
