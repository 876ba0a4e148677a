package vet.inpulse.libcomm.core.device.data

/**
 * What a device reports while it scans for Wi-Fi networks.
 */
sealed class WifiEvent {
    data class AccessPointFound(val ap: AccessPoint) : WifiEvent()

    /** The device found every access point it could; the scan is over. */
    data object ScanFinished : WifiEvent()
}
