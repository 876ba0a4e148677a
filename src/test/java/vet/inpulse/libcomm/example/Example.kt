package vet.inpulse.libcomm.example

import jssc.SerialPort
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import vet.inpulse.libcomm.core.device.types.InCardio
import vet.inpulse.libcomm.core.locator.DeviceInterfaceInfo
import vet.inpulse.libcomm.core.locator.DeviceLocator
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle.IWRAP
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle.SMARTZ
import vet.inpulse.libcomm.desktop.io.usbhid.DesktopHidScanner
import vet.inpulse.libcomm.standin.InCardioStandIn

/**
 * Finds the device stand-in over USB HID, connects, prints its battery and some ECG samples, and
 * disconnects; given a serial port and IWRAP or SMARTZ, also lists what that dongle finds.
 */
fun main(args: Array<String>) = runBlocking {
    // Attaching first makes the device visible to DesktopHidScanner; 8263 matches the vendor id
    // InCardioStandIn attaches with.
    InCardioStandIn("/dev/hidraw-standin").attach()
    val locator = DeviceLocator(listOf(DesktopHidScanner())) { it is DeviceInterfaceInfo.Usb && it.vid == 8263 }
    // Skips the empty scan results and takes the first device of the first non-empty one; the cast
    // throws if that device is not an InCardio.
    val device = locator.locateIndefinitely().first { it.isNotEmpty() }.first().device as InCardio
    println("found: ${device.deviceInfo} on ${device.interfaceInfo}")
    println("connected: ${device.connect()}")
    println("battery: ${device.batteryInfo.value}")
    println("start: ${device.startAcquisition()}")
    // Collection ends after three ECG messages, which arrive 20 ms apart.
    device.ecgData.take(3).toList().forEach { println("ECG: ${it.samples}") }
    device.stopAcquisition()
    device.disconnect()
    println("disconnected")

    if (args.size == 2) {
        val port = SerialPort(args[0])
        // Any second argument other than "IWRAP" selects SMARTZ.
        val dongle = if (args[1] == "IWRAP") IWRAP(port) else SMARTZ(port)
        dongle.setup()
        println("dongle ${dongle.getDongleMac()} found:")
        dongle.inquiryDevices(3).collect { println("  $it") }
        dongle.close()
    }
}
