package vet.inpulse.libcomm.core.locator

import vet.inpulse.libcomm.core.io.IOOperator

sealed class ScanResult {
    /** A candidate that is not yet known to be a device: the operator to talk with it, and how it is attached. */
    data class Partial(val operator: IOOperator, val interfaceInfo: DeviceInterfaceInfo) : ScanResult()
}
