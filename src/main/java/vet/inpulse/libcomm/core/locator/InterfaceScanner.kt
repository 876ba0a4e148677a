package vet.inpulse.libcomm.core.locator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import vet.inpulse.libcomm.core.io.IOOperator

/** Finds the devices that one transport reaches. */
interface InterfaceScanner {
    /**
     * A [SharedFlow], so collecting it never completes on its own.
     */
    val events: SharedFlow<InterfaceScannerEvent>
    val transport: IOOperator.Interface

    /** The devices found, each that [validate] accepts as a [ScanResult]. */
    fun findDeviceCandidates(validate: (DeviceInterfaceInfo) -> Boolean): Flow<ScanResult>
}
