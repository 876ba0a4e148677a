/*
 * Defines every message kind exchanged with a device as a sealed hierarchy, so a when over Message
 * is exhaustive. The ids run 1 to 19, one per kind.
 */
package vet.inpulse.libcomm.core.protocol.message

import vet.inpulse.libcomm.core.device.data.BatteryInfo
import vet.inpulse.libcomm.core.device.data.WifiEvent
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress

/** A message exchanged with a device; [id] is its byte on the wire. */
sealed class Message(val id: Int)

/**
 * Ack and Nack are the two answers that sendAndCheckAckOrNack waits for; only Ack counts as
 * success.
 */
data object Ack : Message(1)
data object Nack : Message(2)
data object ConnectUsb : Message(3)
data object ConnectBt : Message(4)
/**
 * legacyProtocolVersion is nullable, so a Connected message may carry no version.
 */
data class Connected(val legacyProtocolVersion: Int?) : Message(5)
data object Disconnect : Message(6)
data object GetFirmwareVersion : Message(7)
data class FirmwareVersion(val version: String) : Message(8)
data object GetMac : Message(9)
data class MyMac(val macAddress: RemoteAddress) : Message(10)
data object Ping : Message(11)
data object GetBattery : Message(12)
data class BatteryStatus(val batteryInfo: BatteryInfo) : Message(13)
data class StartAcquisition(val channels: List<Int>) : Message(14)
data class StopAcquisition(val channels: List<Int>) : Message(15)
data object PrepareSendEcg : Message(16)
data class EcgSamples(val samples: List<Short>) : Message(17)
data object ScanWifi : Message(18)
data class WifiEventMessage(val event: WifiEvent) : Message(19)
