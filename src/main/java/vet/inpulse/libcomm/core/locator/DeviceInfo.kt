package vet.inpulse.libcomm.core.locator

import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.core.protocol.message.FirmwareVersion

/** What a device said of itself when it was located; the MAC and firmware version are null when it did not answer. */
data class DeviceInfo(
    val protocolVersion: Int,
    val macAddress: RemoteAddress?,
    val firmwareVersion: FirmwareVersion?,
)
