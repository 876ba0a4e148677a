package vet.inpulse.libcomm.core.locator

import vet.inpulse.libcomm.core.protocol.message.Connected
import vet.inpulse.libcomm.core.protocol.message.Message

/** Matches the response to a protocol version request. */
class IsConnectedResponseClosure : suspend (Message) -> Boolean {
    /**
     * Any Connected message counts as the reply; its contents are not inspected.
     */
    override suspend fun invoke(message: Message): Boolean = message is Connected
}
