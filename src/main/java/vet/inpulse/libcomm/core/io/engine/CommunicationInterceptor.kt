package vet.inpulse.libcomm.core.io.engine

import vet.inpulse.libcomm.core.protocol.message.Message

/** Is told of every message that an engine sends and receives. */
interface CommunicationInterceptor {
    fun onMessageSent(message: Message)
    /**
     * In ThreadedCommunicationEngine this runs inside the read loop, so a slow call delays
     * reading.
     */
    fun onMessageReceived(message: Message)
}
