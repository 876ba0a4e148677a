/*
 * Runs a legacy ECG acquisition. Start subscribes a feeder to EcgSamples messages and asks the
 * device to start, and stop cancels the feeder and asks the device to stop. Each samples message
 * becomes one EcgData tagged with the constructor's type. A new start cancels the previous feeder,
 * so only one feeder feeds ecgData at a time.
 */
package vet.inpulse.libcomm.core.device.module.impl.ecg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import vet.inpulse.libcomm.core.device.data.EcgData
import vet.inpulse.libcomm.core.device.data.EcgDataType
import vet.inpulse.libcomm.core.device.data.StartAcquisitionResult
import vet.inpulse.libcomm.core.device.module.EcgModule
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.protocol.message.EcgSamples
import vet.inpulse.libcomm.core.protocol.message.PrepareSendEcg
import vet.inpulse.libcomm.core.protocol.message.StartAcquisition
import vet.inpulse.libcomm.core.protocol.message.StopAcquisition

class LegacyEcgModuleImpl(
    private val interactor: Interactor,
    private val ecgDataType: EcgDataType,
) : EcgModule {
    /**
     * With no subscriber, emits are dropped. With slow subscribers, up to 256 items wait before
     * the feeder suspends.
     */
    private val _ecgData = MutableSharedFlow<EcgData>(extraBufferCapacity = 256)
    override val ecgData = _ecgData.asSharedFlow()

    private var feeder: Job? = null

    /** Starts the acquisition; its samples feed [ecgData] from [scope] until [stopAcquisition]. */
    suspend fun startAcquisition(scope: CoroutineScope): StartAcquisitionResult {
        feeder?.cancel()
        // The feeder is undispatched, so it subscribes before StartAcquisition is sent and the
        // first samples are not missed.
        val feeder = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            interactor.receivedMessages.filterIsInstance<EcgSamples>().collect { _ecgData.emit(EcgData(ecgDataType, it.samples)) }
        }
        this.feeder = feeder
        // The device must answer with PrepareSendEcg, within two tries of 1000 ms each.
        val prepared = interactor.sendAndWaitForResponse<PrepareSendEcg>(
            StartAcquisition(emptyList()),
            retries = 1,
            timeoutMillis = 1000
        )
        if (prepared.isSuccess) return StartAcquisitionResult.STARTED
        // On failure the feeder stops, so no stray samples reach ecgData.
        feeder.cancel()
        return StartAcquisitionResult.FAILED
    }

    /** Stops the acquisition; true when the device acknowledges it. */
    suspend fun stopAcquisition(): Boolean {
        // The feeder stops before the request, so samples arriving afterwards never reach ecgData.
        // The request then gets three tries.
        feeder?.cancel()
        feeder = null
        return interactor.sendAndCheckAckOrNack(StopAcquisition(emptyList()))
    }
}
