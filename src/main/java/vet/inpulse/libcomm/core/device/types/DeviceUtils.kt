package vet.inpulse.libcomm.core.device.types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vet.inpulse.libcomm.core.device.data.StartAcquisitionResult
import vet.inpulse.libcomm.core.device.module.PingerModule
import vet.inpulse.libcomm.core.log.libcommLogModule

private val logger = libcommLogModule.getLogger(Device::class)

/** How long the watchdog waits between two pings. */
internal const val PING_INTERVAL_MILLIS = 1000L

/** Pings the device while [scope] lives, and disconnects it once [limit] pings in a row go unanswered. */
internal fun Device.autoDisconnectOnPingLimit(scope: CoroutineScope, pingerModule: PingerModule, limit: Int) {
    scope.launch {
        var unanswered = 0
        // With limit 0 or less it disconnects at once, without a ping. One answer resets the
        // count. With limit 3 it takes at least 3 seconds.
        while (unanswered < limit) {
            delay(PING_INTERVAL_MILLIS)
            unanswered = if (pingerModule.ping()) 0 else unanswered + 1
        }
        logger.w { "$limit pings in a row went unanswered, disconnecting" }
        // The loop ends here, so no ping follows the disconnect.
        disconnect()
    }
}

/** Runs [block] in the connection [scope]; without one the device is not connected and nothing is sent. */
internal suspend fun tryToStartAcquisition(
    scope: CoroutineScope?,
    block: suspend CoroutineScope.() -> StartAcquisitionResult,
): StartAcquisitionResult = scope?.block() ?: StartAcquisitionResult.NOT_CONNECTED
