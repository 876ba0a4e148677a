package vet.inpulse.libcomm.core.device.module

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.libcomm.core.device.data.BatteryInfo

/**
 * Reports a device's battery; [initialize] must run before [batteryInfo] can change.
 */
interface BatteryModule {
    /** The battery state; null until the device has told it. */
    val batteryInfo: StateFlow<BatteryInfo?>

    /** Learns the battery state, and keeps it current while [scope] lives. */
    suspend fun initialize(scope: CoroutineScope)
}
