/*
 * Keeps a device's battery state in a StateFlow. initialize subscribes to every BatteryStatus
 * report for as long as the given scope lives, then asks the device for its state once. The flow
 * starts at null and takes the value of each report that arrives.
 */
package vet.inpulse.libcomm.core.device.module.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import vet.inpulse.libcomm.core.device.data.BatteryInfo
import vet.inpulse.libcomm.core.device.module.BatteryModule
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.protocol.message.BatteryStatus
import vet.inpulse.libcomm.core.protocol.message.GetBattery

class InCardioBatteryModuleImpl(private val interactor: Interactor) : BatteryModule {
    private val _batteryInfo = MutableStateFlow<BatteryInfo?>(null)
    override val batteryInfo = _batteryInfo.asStateFlow()

    override suspend fun initialize(scope: CoroutineScope) {
        // Every battery report the device sends keeps the state current, the answer below included.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // This is started undispatched so that the subscription is in place before GetBattery
            // goes out, and the answer cannot arrive unheard.
            interactor.receivedMessages.filterIsInstance<BatteryStatus>().collect { _batteryInfo.value = it.batteryInfo }
        }
        // The request gets up to three tries of 1000 ms each. On failure the state keeps its last
        // value, which is null if no report has come.
        interactor.sendAndWaitForResponse<BatteryStatus>(GetBattery, retries = 2, timeoutMillis = 1000)
            .onSuccess { _batteryInfo.value = it.batteryInfo }
    }
}
