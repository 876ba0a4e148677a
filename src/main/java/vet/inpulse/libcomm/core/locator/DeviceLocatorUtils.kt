package vet.inpulse.libcomm.core.locator

import kotlin.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import vet.inpulse.libcomm.core.device.types.Device
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.core.log.libcommLogModule
import vet.inpulse.libcomm.core.protocol.message.Message
import vet.inpulse.shared.log.LoggerInterface

internal val logger: LoggerInterface = libcommLogModule.getLogger("DeviceLocator")

/** Legacy devices frame their messages with a size of this many bytes. */
internal const val LEGACY_NUM_BYTES_FOR_PACKET_SIZE = 2

/** What tells one located device from another. */
data class DeviceMacAndInterface(val macAddress: RemoteAddress?, val interfaceInfo: DeviceInterfaceInfo)

/** A located device and when it was first found, in epoch milliseconds. */
data class DeviceAndTime(val device: Device, val time: Long)

/**
 * A null MAC equals any other null, so such devices on one interface count as one.
 */
internal fun Device.macAndInterface() = DeviceMacAndInterface(deviceInfo.macAddress, interfaceInfo)

internal fun Device.string() = "${this::class.simpleName}($deviceInfo, $interfaceInfo)"

internal fun List<DeviceAndTime>.alreadyFound(macAndInterface: DeviceMacAndInterface) =
    any { it.device.macAndInterface() == macAndInterface }

/**
 * Runs [locate] again and again, [interval] apart, and emits the list of devices found: whenever
 * a new one shows up, and whenever one that a pass did not find leaves the list.
 */
internal fun aggregateIndefinitely(interval: Duration, locate: () -> Flow<Device>): Flow<List<DeviceAndTime>> = flow {
    val devices = mutableListOf<DeviceAndTime>()
    // Emits a copy, since [devices] keeps changing after collectors receive it.
    val emitCopy = FlowCollector<List<DeviceAndTime>> { emit(it.toList()) }
    // Never ends by itself; it stops when its collector is cancelled.
    while (true) {
        val foundDevicesOnThisLoop = mutableSetOf<DeviceMacAndInterface>()
        locate().collect(FoundDevicesCollector(foundDevicesOnThisLoop, devices, emitCopy))
        // Only after a whole pass. A pass that finds nothing empties the list and emits it.
        if (devices.removeAll { it.device.macAndInterface() !in foundDevicesOnThisLoop }) emitCopy.emit(devices)
        // Counted from the end of a pass, so slow passes stretch the cycle.
        delay(interval)
    }
}

/**
 * Asks a device that speaks the legacy protocol for its protocol version, sending [connectMsg],
 * then for its MAC and firmware version; null when no protocol version comes back.
 */
internal suspend fun tryToBuildDeviceInfoUsingLegacyMode(interactor: Interactor, connectMsg: Message): InfoToBuildDevice? =
    coroutineScope {
        // Without a protocol version, MAC and firmware are never asked for.
        val protocolVersion = async(
            block = LegacyProtocolVersionClosure(interactor, connectMsg)
        ).await() ?: return@coroutineScope null
        // Asked concurrently; the info waits for both.
        val macAddress = async(block = LegacyMacAddressClosure(interactor))
        val firmwareVersion = async(block = LegacyFirmwareVersionClosure(interactor))
        InfoToBuildDevice(
            DeviceInfo(protocolVersion, macAddress.await(), firmwareVersion.await()),
            stateSnapshot = null,
            LEGACY_NUM_BYTES_FOR_PACKET_SIZE,
        )
    }
