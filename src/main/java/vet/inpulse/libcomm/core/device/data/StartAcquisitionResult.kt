package vet.inpulse.libcomm.core.device.data

/**
 * How an attempt to start an ECG acquisition ended.
 */
enum class StartAcquisitionResult {
    STARTED,
    /**
     * There was no connection scope, so nothing was sent.
     */
    NOT_CONNECTED,

    /** The device did not answer that it is ready to send ECG. */
    FAILED,
}
