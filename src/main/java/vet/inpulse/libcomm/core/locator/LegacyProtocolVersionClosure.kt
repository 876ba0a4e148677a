/*
 * Sends the given connect message through the interactor, waits for a reply accepted by
 * IsConnectedResponseClosure, and returns that Connected reply's legacy protocol version.
 */
package vet.inpulse.libcomm.core.locator

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.protocol.message.Connected
import vet.inpulse.libcomm.core.protocol.message.Message

internal class LegacyProtocolVersionClosure(
    private val interactor: Interactor,
    private val connectMsg: Message,
) : suspend (CoroutineScope) -> Int? {

    override suspend fun invoke(scope: CoroutineScope): Int? {

        // 2 retries, 1000 ms timeout
        val resultConnected = interactor
            .sendAndWaitForResponse(
                connectMsg,
                IsConnectedResponseClosure(),
                2L,
                1000L
            )

        // A failed exchange becomes null instead of throwing, so invoke then returns null.
        val connected =
            if (resultConnected.isSuccess) {
                // The successful reply's message is cast to Connected.
                resultConnected.getOrThrow().message as Connected
            } else {
                null
            }

        return connected?.legacyProtocolVersion
    }
}
