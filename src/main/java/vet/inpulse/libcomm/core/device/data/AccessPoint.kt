package vet.inpulse.libcomm.core.device.data

/** A Wi-Fi network that a device found, with its signal strength in dBm. */
data class AccessPoint(val ssid: String, val rssi: Int)
