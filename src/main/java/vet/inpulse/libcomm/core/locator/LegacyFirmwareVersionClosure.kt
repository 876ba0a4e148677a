/*
 * Wraps one firmware-version query over an Interactor as a suspending function, so callers get a
 * FirmwareVersion or null rather than handling a failed exchange.
 */
package vet.inpulse.libcomm.core.locator

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.protocol.message.FirmwareVersion
import vet.inpulse.libcomm.core.protocol.message.GetFirmwareVersion

/** Asks the device for its firmware version; yields null when no answer arrives. */
internal class LegacyFirmwareVersionClosure(
    private val interactor: Interactor
) : suspend (CoroutineScope) -> FirmwareVersion? {

    override suspend fun invoke(scope: CoroutineScope): FirmwareVersion? {
        // Sends GetFirmwareVersion with two retries and a one-second timeout; getOrNull turns a
        // failed exchange into null.
        return interactor.sendAndWaitForResponse<FirmwareVersion>(
            GetFirmwareVersion,
            retries = 2,
            timeoutMillis = 1000
        ).getOrNull()
    }
}
