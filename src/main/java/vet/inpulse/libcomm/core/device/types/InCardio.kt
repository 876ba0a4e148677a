/*
 * Drives an InCardio device over a CommunicationEngine, with one Interactor shared by every module
 * so that all requests and replies go through the same channel. ECG, battery and bootloader calls
 * are delegated to the injected module objects. The pinger module is kept private and is only used
 * to watch the link. Connecting sends a connect message and waits for Connected, and only after
 * that succeeds do battery handling and the ping watchdog start. Starting acquisition goes through
 * the base class's tryToStartAcquisition, with an extra start and stop round trip for protocol
 * version 1.
 */
package vet.inpulse.libcomm.core.device.types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.libcomm.core.device.data.BatteryInfo
import vet.inpulse.libcomm.core.device.data.EcgData
import vet.inpulse.libcomm.core.device.data.EcgDataType
import vet.inpulse.libcomm.core.device.data.StartAcquisitionResult
import vet.inpulse.libcomm.core.device.module.BatteryModule
import vet.inpulse.libcomm.core.device.module.BootloaderModule
import vet.inpulse.libcomm.core.device.module.EcgModule
import vet.inpulse.libcomm.core.device.module.PingerModule
import vet.inpulse.libcomm.core.device.module.impl.BootloaderModuleImpl
import vet.inpulse.libcomm.core.device.module.impl.InCardioBatteryModuleImpl
import vet.inpulse.libcomm.core.device.module.impl.PingerModuleImpl
import vet.inpulse.libcomm.core.device.module.impl.ecg.LegacyEcgModuleImpl
import vet.inpulse.libcomm.core.io.engine.CommunicationEngine
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.locator.DeviceInfo
import vet.inpulse.libcomm.core.locator.DeviceInterfaceInfo
import vet.inpulse.libcomm.core.locator.StateSnapshot
import vet.inpulse.libcomm.core.log.libcommLogModule
import vet.inpulse.libcomm.core.protocol.message.ConnectBt
import vet.inpulse.libcomm.core.protocol.message.ConnectUsb
import vet.inpulse.libcomm.core.protocol.message.Connected
import vet.inpulse.libcomm.core.protocol.message.Disconnect
import vet.inpulse.libcomm.core.protocol.message.PrepareSendEcg
import vet.inpulse.libcomm.core.protocol.message.StartAcquisition
import vet.inpulse.libcomm.core.protocol.message.StopAcquisition
import vet.inpulse.shared.log.LoggerInterface

// With protocol version 1 the acquisition needs to be started twice, because the device has a bug.
class InCardio(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    internal override val interactor: Interactor = Interactor(engine),
    private val ecgModule: LegacyEcgModuleImpl = LegacyEcgModuleImpl(
        interactor,
        EcgDataType.BIPOLARS_WITH_6_PRECORDIALS
    ),
    private val batteryModule: BatteryModule = InCardioBatteryModuleImpl(interactor),
    private val bootloaderModule: BootloaderModule = BootloaderModuleImpl(interactor),
    private val pingerModule: PingerModule = PingerModuleImpl(interactor),
) : Device(deviceInfo, stateSnapshot, engine, interfaceInfo),
    EcgModule by ecgModule,
    BatteryModule by batteryModule,
    BootloaderModule by bootloaderModule {

    private val logger: LoggerInterface = libcommLogModule.getLogger(this::class)

    override suspend fun initialize(scope: CoroutineScope) {
        // Nothing to set up here; the battery module is initialized once connected
    }

    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        // The connect message must match the transport: Bluetooth links get ConnectBt, and every
        // other interface gets ConnectUsb.
        val connectMsg = if (`interface`.isBluetooth()) ConnectBt else ConnectUsb

        // Connection counts as made only if a Connected reply arrives within the retry and timeout
        // limits given here.
        val connectRes = interactor.sendAndWaitForResponse<Connected>(
            connectMsg,
            retries = 2,
            timeoutMillis = 1000
        )

        // On failure nothing else is started, so no battery work and no ping watchdog run for a
        // device that never answered.
        if (connectRes.isFailure) return false

        batteryModule.initialize(scope)
        // Hands the pinger to the base class with a limit of 3, so the connection can be dropped
        // when pings stop being answered.
        autoDisconnectOnPingLimit(scope, pingerModule, 3)

        return true
    }

    override suspend fun executeBeforeDisconnect() {
        // Sends Disconnect and checks for an ack or nack, but the outcome is not returned, so
        // disconnecting goes ahead either way.
        interactor.sendAndCheckAckOrNack(Disconnect, 3)
    }

    suspend fun startAcquisition(): StartAcquisitionResult {
        // The block runs inside tryToStartAcquisition with the connection scope, and that call
        // produces the StartAcquisitionResult.
        return tryToStartAcquisition(connectionScope) {
            if (deviceInfo.protocolVersion == 1) {
                logger.i { "Incardio (Legacy) with protocol version 1 has a bug: The acquisition needs to be started twice" }
                // Workaround path: an empty start waited on for PrepareSendEcg, then a stop. The
                // reply's result is ignored, so the stop is sent even if the first start got no
                // answer.
                val startMessage = StartAcquisition(emptyList())
                interactor.sendAndWaitForResponse<PrepareSendEcg>(
                    startMessage,
                    retries = 1,
                    timeoutMillis = 1000
                )

                interactor.sendAndCheckAckOrNack(StopAcquisition(emptyList()))
                logger.i {"Stopping acquisition, preparing to restart it (incardio bug)"}
            }
            // This is the real start for every protocol version, and the block's receiver is
            // passed on to the ECG module.
            ecgModule.startAcquisition(this)
        }

    }

    /**
     * Stopping goes straight to the ECG module with no extra messages, even for protocol version
     * 1.
     */
    override suspend fun stopAcquisition() {
        ecgModule.stopAcquisition()
    }
}
