package vet.inpulse.libcomm.core.locator

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import vet.inpulse.libcomm.core.device.types.Device
import vet.inpulse.libcomm.core.device.types.InCardio
import vet.inpulse.libcomm.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.protocol.message.ConnectBt
import vet.inpulse.libcomm.core.protocol.message.ConnectUsb

/**
 * Finds devices through [scanners]: each candidate that [validate] accepts is asked in legacy mode
 * what it is, and becomes an [InCardio] on the engine that asked it.
 */
class DeviceLocator(
    private val scanners: List<InterfaceScanner>,
    private val validate: (DeviceInterfaceInfo) -> Boolean,
) {
    /** The devices found, located again every [interval]; a device that a pass misses leaves the list. */
    fun locateIndefinitely(interval: Duration = 2.seconds): Flow<List<DeviceAndTime>> =
        aggregateIndefinitely(interval) { locate() }

    /** One pass over the scanners. */
    fun locate(): Flow<Device> = flow { scanners.forEach { emitAll(it.findDeviceCandidates(validate)) } }
        .filterIsInstance<ScanResult.Partial>()
        .mapNotNull { buildDevice(it) }

    private suspend fun buildDevice(candidate: ScanResult.Partial): Device? = coroutineScope {
        // The probe always uses legacy framing, with a 2-byte packet size.
        val engine = ThreadedCommunicationEngine(candidate.operator, LEGACY_NUM_BYTES_FOR_PACKET_SIZE)
        // A candidate whose link won't open yields no device.
        if (!engine.start(this)) return@coroutineScope null
        val connectMsg = if (engine.ioInterface.isBluetooth()) ConnectBt else ConnectUsb
        val info = try {
            tryToBuildDeviceInfoUsingLegacyMode(Interactor(engine), connectMsg)
        } finally {
            // Runs even on failure or cancellation. Stopping also ends the read loop launched in
            // this scope, which coroutineScope would otherwise wait for.
            engine.stop()
        }
        logger.d { "candidate ${candidate.interfaceInfo} answered $info" }
        // Null when no protocol version came back; the device gets the engine already stopped.
        info?.let { InCardio(it.deviceInfo, it.stateSnapshot, engine, candidate.interfaceInfo) }
    }
}
