package vet.inpulse.libcomm.core.device.data

/** The battery charge, in percent, and whether it is charging. */
data class BatteryInfo(val level: Int, val isCharging: Boolean)
