package vet.inpulse.libcomm.core.io.engine

/**
 * ThreadedCommunicationEngine counts as running only while CONNECTED.
 */
enum class ChannelStatus {
    CONNECTED,
    DISCONNECTED,

    /** The link failed while the engine was running. */
    CONNECTION_LOST,
}
