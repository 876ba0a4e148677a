package vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.DongleException

/** A dongle that speaks iWRAP: commands such as `AT`, `INQUIRY` and `CALL`, MACs as 00:07:80:0a:0b:0c. */
class IWRAP(serialPort: SerialPort) : Dongle(serialPort) {

    companion object : DongleCommands("\r\n", Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"), IWRAP::class) {
        override fun cancelInquiryOperation(port: SerialPort): suspend (CoroutineScope) -> Job =
            IWRAPCancelInquiryOperationClosure(port)
    }

    /** The link that the last `CALL` opened. */
    private var linkId: String? = null

    override suspend fun isReady() = ask(serialPort, "AT") { it == "OK" } != null

    override suspend fun setup() {
        if (!isOpened) open()
        if (!isReady()) throw DongleException("The iWRAP dongle on ${serialPort.portName} does not answer")
    }

    override suspend fun getLocalDeviceAddress(): String {
        val answer = ask(serialPort, "SET BT BDADDR") { macPattern.containsMatchIn(it) }
            ?: throw DongleException("The iWRAP dongle did not tell its address")
        return macPattern.find(answer.last())!!.value.uppercase()
    }

    override fun inquiryDevices(timeoutInSeconds: Int): Flow<RemoteAddress> =
        flow(IWRAPInquiryDevicesClosure(timeoutInSeconds, serialPort))

    /** True once the link is up, false when the dongle reports no carrier, null without an answer. */
    override suspend fun startSPPconnection(remoteAddress: RemoteAddress): Boolean? {
        val answer = ask(serialPort, "CALL ${remoteAddress.mac} 1101 RFCOMM", 15000) {
            it.startsWith("CONNECT") || it.startsWith("NO CARRIER")
        } ?: return null
        linkId = answer.firstOrNull { it.startsWith("CALL ") }?.substringAfter("CALL ")?.trim()
        return answer.last().startsWith("CONNECT")
    }

    override suspend fun stopSPPconnection(): Boolean? {
        val link = linkId ?: return false
        ask(serialPort, "CLOSE $link") { it.startsWith("NO CARRIER $link") } ?: return null
        linkId = null
        return true
    }

    /** The MAC, as an inquiry gives it, of the device with [mac] nearby; null when none is found. */
    override suspend fun getRemoteDeviceMac(mac: String): String? =
        inquiryDevices(REMOTE_DEVICE_INQUIRY_SECONDS).firstOrNull { it.mac.equals(mac, ignoreCase = true) }?.mac
}
