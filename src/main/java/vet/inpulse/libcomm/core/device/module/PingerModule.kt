package vet.inpulse.libcomm.core.device.module

/**
 * Checks that the device can still be reached.
 */
interface PingerModule {
    /** True when the device answers. */
    suspend fun ping(): Boolean
}
