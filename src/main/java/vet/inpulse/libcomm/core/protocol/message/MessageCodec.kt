package vet.inpulse.libcomm.core.protocol.message

import okio.Buffer
import vet.inpulse.libcomm.core.device.data.AccessPoint
import vet.inpulse.libcomm.core.device.data.BatteryInfo
import vet.inpulse.libcomm.core.device.data.WifiEvent
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress

/**
 * Frames messages: the size of the rest of the frame in `numBytesForPacketSize` bytes, big-endian,
 * then the message id byte, then its payload.
 */
object MessageCodec {

    fun encode(message: Message, numBytesForPacketSize: Int): ByteArray {
        val body = Buffer().writeByte(message.id)
        when (message) {
            is Connected -> body.writeByte(message.legacyProtocolVersion ?: 0)
            is FirmwareVersion -> body.writeUtf8(message.version)
            is MyMac -> body.writeUtf8(message.macAddress.mac)
            is BatteryStatus -> body.writeByte(message.batteryInfo.level).writeByte(if (message.batteryInfo.isCharging) 1 else 0)
            is StartAcquisition -> message.channels.forEach { body.writeByte(it) }
            is StopAcquisition -> message.channels.forEach { body.writeByte(it) }
            is EcgSamples -> message.samples.forEach { body.writeShort(it.toInt()) }
            is WifiEventMessage -> when (val event = message.event) {
                is WifiEvent.AccessPointFound -> body.writeByte(1).writeByte(event.ap.rssi).writeUtf8(event.ap.ssid)
                WifiEvent.ScanFinished -> body.writeByte(0)
            }
            else -> Unit
        }
        val frame = Buffer()
        for (shift in numBytesForPacketSize - 1 downTo 0) frame.writeByte((body.size shr (8 * shift)).toInt())
        frame.writeAll(body)
        return frame.readByteArray()
    }

    /**
     * Takes one whole frame from the front of [buffer] and returns its message, or null while the
     * buffer holds less than a frame.
     */
    fun decode(buffer: Buffer, numBytesForPacketSize: Int): Message? {
        if (buffer.size < numBytesForPacketSize) return null
        var size = 0L
        for (i in 0 until numBytesForPacketSize) size = (size shl 8) or (buffer[i.toLong()].toLong() and 0xff)
        if (buffer.size < numBytesForPacketSize + size) return null
        buffer.skip(numBytesForPacketSize.toLong())
        val id = buffer.readByte().toInt()
        val payload = Buffer().also { buffer.read(it, size - 1) }
        return when (id) {
            1 -> Ack
            2 -> Nack
            3 -> ConnectUsb
            4 -> ConnectBt
            5 -> Connected(payload.readByte().toInt().takeIf { it != 0 })
            6 -> Disconnect
            7 -> GetFirmwareVersion
            8 -> FirmwareVersion(payload.readUtf8())
            9 -> GetMac
            10 -> MyMac(RemoteAddress(payload.readUtf8()))
            11 -> Ping
            12 -> GetBattery
            13 -> BatteryStatus(BatteryInfo(payload.readByte().toInt(), payload.readByte().toInt() == 1))
            14 -> StartAcquisition(payload.readByteArray().map { it.toInt() })
            15 -> StopAcquisition(payload.readByteArray().map { it.toInt() })
            16 -> PrepareSendEcg
            17 -> EcgSamples(List((payload.size / 2).toInt()) { payload.readShort() })
            18 -> ScanWifi
            19 -> WifiEventMessage(
                if (payload.readByte().toInt() == 1) {
                    val rssi = payload.readByte().toInt()
                    WifiEvent.AccessPointFound(AccessPoint(payload.readUtf8(), rssi))
                } else {
                    WifiEvent.ScanFinished
                }
            )
            else -> throw IllegalArgumentException("unknown message id $id")
        }
    }
}
