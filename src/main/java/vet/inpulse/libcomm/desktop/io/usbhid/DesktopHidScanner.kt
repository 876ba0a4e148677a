/*
 * Scans USB HID devices through the native hidapi library and reports those that pass a
 * caller-supplied check as partial scan results. The companion object loads and initializes hidapi
 * once, and every scanner instance shares that outcome and the logger. Each collection of
 * findDeviceCandidates takes a fresh device list on the given dispatcher, walks it, and emits a
 * DesktopUsbHidOperator for each accepted device. The native list is released once the walk ends.
 */
package vet.inpulse.libcomm.desktop.io.usbhid

import io.github.nathanieloliveira.hidapi4k.HidApi
import io.github.nathanieloliveira.hidapi4k.HidDeviceInfo
import io.github.nathanieloliveira.hidapi4k.Loader

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow

import vet.inpulse.libcomm.core.io.IOOperator
import vet.inpulse.libcomm.core.locator.DeviceInterfaceInfo
import vet.inpulse.libcomm.core.locator.InterfaceScanner
import vet.inpulse.libcomm.core.locator.InterfaceScannerEvent
import vet.inpulse.libcomm.core.locator.ScanResult
import vet.inpulse.libcomm.core.log.libcommLogModule
import vet.inpulse.shared.log.LoggerInterface

class DesktopHidScanner(
    val enumerateDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : InterfaceScanner {

    companion object {
        /**
         * Held in the companion, so every scanner instance logs through this one logger.
         */
        val logger: LoggerInterface = libcommLogModule.getLogger(this::class)

        /**
         * Only the companion can set this, and it becomes true when hidInit returns zero or more.
         */
        var hidInitialized = false
            private set

        /**
         * Runs when the companion is first used, so the library is loaded and initialized before
         * any scan reads hidInitialized.
         */
        init {
            Loader.load()
            val hidInitResult = HidApi.hidInit()
            if (hidInitResult < 0) {
                val hidError = HidApi.hidError(null)
                logger.w { "Could not initialize hidapi. error: $hidError" }
            }
            hidInitialized = hidInitResult >= 0
        }
    }

    private val _events = MutableSharedFlow<InterfaceScannerEvent>()
    override val events: SharedFlow<InterfaceScannerEvent> = _events

    override val transport = IOOperator.Interface.USB_HID
    override fun findDeviceCandidates(validate: (DeviceInterfaceInfo) -> Boolean): Flow<ScanResult> = flow {
        // If hidapi failed to start, the flow completes without emitting anything.
        if (!hidInitialized) return@flow

        // Enumeration is a blocking native call, so it runs on enumerateDispatcher. A null list
        // ends the flow with no results.
        val enumeration = withContext(enumerateDispatcher) {
            // In hidapi, vendor and product ids of 0 match every device.
            HidApi.hidEnumerate(0, 0) ?: run {
                val hidError = HidApi.hidError(null)
                logger.w { "Failed to enumerate hid devices due to $hidError" }
                return@withContext null
            }
        } ?: return@flow

        try {
            var device: HidDeviceInfo? = enumeration
            // The enumeration is a linked list, and the loop follows next until it reaches null.
            while (device != null) {
                // vendor and product ids are treated as unsigned 16-bit values
                val deviceInfo = DeviceInterfaceInfo.Usb(
                    device.vendorId.toInt() and 0xffff,
                    device.productId.toInt() and 0xffff,
                    emptySet()
                )
                val isValid = validate(deviceInfo)
                logger.v { "Found candidate: $deviceInfo; validated: $isValid" }
                if (isValid) {
                    // The operator receives the same dispatcher, along with the device path needed
                    // to open it later.
                    emit(
                        ScanResult.Partial(
                            DesktopUsbHidOperator(
                                deviceInfo.vid,
                                device.path,
                                enumerateDispatcher,
                            ),
                            deviceInfo
                        )
                    )
                }
                device = device.next
            }
        } finally {
            // The list is freed even when validate throws or the collector stops early, so no node
            // may be used after this point.
            HidApi.hidFreeEnumeration(enumeration)
        }
    }
}
