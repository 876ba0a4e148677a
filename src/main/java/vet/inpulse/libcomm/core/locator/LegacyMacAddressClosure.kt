/*
 * Wraps one MAC-address query over an Interactor as a suspending function that returns the
 * device's RemoteAddress, or null when the exchange fails.
 */
package vet.inpulse.libcomm.core.locator

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.core.protocol.message.GetMac
import vet.inpulse.libcomm.core.protocol.message.MyMac

/** Asks the device for its MAC address; yields null when no answer arrives. */
internal class LegacyMacAddressClosure(
    private val interactor: Interactor
) : suspend (CoroutineScope) -> RemoteAddress? {

    override suspend fun invoke(scope: CoroutineScope): RemoteAddress? {
        // Waits for a MyMac reply to GetMac, with two retries and a one-second timeout; a failed
        // exchange returns null early.
        val response = interactor.sendAndWaitForResponse<MyMac>(
            GetMac,
            retries = 2,
            timeoutMillis = 1000
        ).getOrNull() ?: return null
        return response.macAddress
    }
}
