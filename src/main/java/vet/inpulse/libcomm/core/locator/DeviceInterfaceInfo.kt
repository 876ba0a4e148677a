package vet.inpulse.libcomm.core.locator

/** How a device is attached. */
sealed class DeviceInterfaceInfo {
    /**
     * Equal fields make equal values, which locating relies on to tell devices apart.
     */
    data class Usb(val vid: Int, val pid: Int, val set: Set<Int>) : DeviceInterfaceInfo()
}
