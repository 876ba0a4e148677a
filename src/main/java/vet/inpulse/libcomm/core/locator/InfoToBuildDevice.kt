/*
 * Holds device info, an optional state snapshot and the packet-size byte count.
 */
package vet.inpulse.libcomm.core.locator

internal data class InfoToBuildDevice (
    val deviceInfo: DeviceInfo,
    val stateSnapshot: StateSnapshot?,
    val numBytesForPacketSize: Int,
)
