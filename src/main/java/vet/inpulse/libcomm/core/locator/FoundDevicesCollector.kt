package vet.inpulse.libcomm.core.locator

import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Clock
import vet.inpulse.libcomm.core.device.types.Device

/**
 * Records every located device and re-emits the aggregated list whenever a device
 * that was not seen before shows up.
 */
internal class FoundDevicesCollector(
    private val foundDevicesOnThisLoop: MutableSet<DeviceMacAndInterface>,
    private val devices: MutableList<DeviceAndTime>,
    private val collector: FlowCollector<List<DeviceAndTime>>
) : FlowCollector<Device> {

    override suspend fun emit(value: Device) {
        // Taken for every sighting, but used only for a first one.
        val now = Clock.System.now().toEpochMilliseconds()
        val macAndInterface = value.macAndInterface()
        // Every sighting is recorded for the current loop, even a repeat, so this set reflects all
        // devices seen this pass.
        foundDevicesOnThisLoop.add(macAndInterface)
        // Checked against the whole list, which keeps devices from earlier passes, so those do not
        // count as new.
        val alreadyFound = devices.alreadyFound(macAndInterface)

        logger.d { "found device: ${value.string()}. alreadyFound? $alreadyFound" }

        // Only first sightings grow the list and trigger an emission; repeats keep their original
        // timestamp and emit nothing.
        if (!alreadyFound) {
            devices.add(DeviceAndTime(value, now))
            // Passes the live list; the collector from aggregateIndefinitely copies it.
            collector.emit(devices)
        }
    }
}
