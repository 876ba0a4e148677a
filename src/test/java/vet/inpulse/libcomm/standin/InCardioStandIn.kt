// Stand-in for an ECG device, which this machine does not have: it is attached to the hidapi4k
// stand-in with the vendor id of a Texas-controlled device and answers through the project's codec.
package vet.inpulse.libcomm.standin

import io.github.nathanieloliveira.hidapi4k.AttachedHidDevice
import io.github.nathanieloliveira.hidapi4k.HidApi
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.fixedRateTimer
import okio.Buffer
import vet.inpulse.libcomm.core.device.data.AccessPoint
import vet.inpulse.libcomm.core.device.data.BatteryInfo
import vet.inpulse.libcomm.core.device.data.WifiEvent
import vet.inpulse.libcomm.core.locator.LEGACY_NUM_BYTES_FOR_PACKET_SIZE
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.core.protocol.message.*

class InCardioStandIn(
    path: String,
    val mac: RemoteAddress = RemoteAddress("00:07:80:0A:0B:0C"),
    var protocolVersion: Int = 2,
) : AttachedHidDevice(path, 8263, 0x0301) {
    val firmwareVersion = FirmwareVersion("3.1.4")
    val battery = BatteryInfo(87, isCharging = false)
    val accessPoints = listOf(AccessPoint("clinic", -40), AccessPoint("guests", -71))

    /** Every message received, in order. */
    val received = CopyOnWriteArrayList<Message>()
    var answersPings = true
    var answersConnect = true

    private val fromHost = Buffer()
    private var sampler: Timer? = null

    // Registers under path, replacing any device already attached there.
    fun attach() = apply { HidApi.attach(this) }

    fun detach() {
        sampler?.cancel()
        HidApi.detach(this)
    }

    @Synchronized
    override fun onReport(report: ByteArray) {
        // Byte 0 is the report id and byte 1 the payload length, so the payload starts at byte 2.
        fromHost.write(report, 2, report[1].toInt())
        // decode gives null until a whole message is buffered; every complete message is answered,
        // and a partial one waits for later reports.
        while (true) answer(MessageCodec.decode(fromHost, LEGACY_NUM_BYTES_FOR_PACKET_SIZE)?.also { received += it } ?: return)
    }

    private fun answer(message: Message) {
        when (message) {
            // With answersConnect false, connect requests get no reply at all.
            ConnectUsb, ConnectBt -> if (answersConnect) send(Connected(protocolVersion))
            GetMac -> send(MyMac(mac))
            GetFirmwareVersion -> send(firmwareVersion)
            GetBattery -> send(BatteryStatus(battery))
            Ping -> if (answersPings) send(Ack)
            is StartAcquisition -> {
                send(PrepareSendEcg)
                var sample: Short = 0
                sampler?.cancel()
                // Restarting cancels the previous timer. Eight counting samples every 20 ms give
                // 400 samples/s, and the count wraps from 32767 to -32768.
                sampler = fixedRateTimer(daemon = true, period = 20) { send(EcgSamples(List(8) { sample++ })) }
            }
            is StopAcquisition -> {
                sampler?.cancel()
                send(Ack)
            }
            ScanWifi -> {
                send(Ack)
                accessPoints.forEach { send(WifiEventMessage(WifiEvent.AccessPointFound(it))) }
                send(WifiEventMessage(WifiEvent.ScanFinished))
            }
            else -> send(Ack)
        }
    }

    /** Sends [message] in reports of 64 bytes: report id, payload length, at most 62 payload bytes. */
    @Synchronized
    fun send(message: Message) {
        // A 130-byte encoding goes out as three zero-padded reports carrying 62, 62 and 6 bytes,
        // each with report id 63.
        MessageCodec.encode(message, LEGACY_NUM_BYTES_FOR_PACKET_SIZE).asList().chunked(62).forEach { chunk ->
            send(ByteArray(64).also { it[0] = 63; it[1] = chunk.size.toByte(); chunk.toByteArray().copyInto(it, 2) })
        }
    }
}
