package vet.inpulse.libcomm.core.device.data

/** ECG samples as the device sent them, in one message. */
data class EcgData(val type: EcgDataType, val samples: List<Short>)
