package vet.inpulse.libcomm.core.device.types

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.libcomm.core.log.libcommLogModule

/** Logs that the watch on the device's connection status has ended. */
internal class LogStatusWatchEndedClosure(private val device: Device) : suspend (CoroutineScope) -> Unit {
    private val logger = libcommLogModule.getLogger(Device::class)

    /**
     * Only logs; the message is built when the logger invokes it.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        logger.d { "stopped watching the connection status of $device" }
    }
}
