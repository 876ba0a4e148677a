package vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.DongleException

/**
 * A SmartZ dongle: hcitool-style commands (`hcitool dev`, `hcitool scan`, `hcitool cc`), MACs
 * written without separators, as 0007800A0B0C.
 */
class SMARTZ(serialPort: SerialPort) : Dongle(serialPort) {

    companion object : DongleCommands("\n", Regex("[0-9A-Fa-f]{12}"), SMARTZ::class) {
        override fun cancelInquiryOperation(port: SerialPort): suspend (CoroutineScope) -> Job =
            SMARTZCancelInquiryOperationClosure(port)
    }

    /** The device that the last `hcitool cc` linked to. */
    private var connectedMac: String? = null

    private fun RemoteAddress.nonSeparated() = mac.replace(":", "")

    /** Asks for the dongle's own device line; null without an answer. */
    private suspend fun ownDeviceLine() = ask(serialPort, "hcitool dev") { macPattern.containsMatchIn(it) }?.last()

    override suspend fun isReady() = ownDeviceLine() != null

    override suspend fun setup() {
        if (!isOpened) open()
        if (!isReady()) throw DongleException("The SmartZ dongle on ${serialPort.portName} does not answer")
    }

    override suspend fun getLocalDeviceAddress(): String {
        val line = ownDeviceLine() ?: throw DongleException("The SmartZ dongle did not tell its address")
        return RemoteAddress.fromNonSeparatedMac(macPattern.find(line)!!.value).mac
    }

    override fun inquiryDevices(timeoutInSeconds: Int): Flow<RemoteAddress> =
        flow(SMARTZInquiryDevicesClosure(timeoutInSeconds, serialPort))

    /** True once the link is up, false when the dongle reports an error, null without an answer. */
    override suspend fun startSPPconnection(remoteAddress: RemoteAddress): Boolean? {
        val mac = remoteAddress.nonSeparated()
        val answer = ask(serialPort, "hcitool cc $mac", 15000) { it == "OK" || it.startsWith("ERROR") } ?: return null
        if (answer.last() != "OK") return false
        connectedMac = mac
        return true
    }

    override suspend fun stopSPPconnection(): Boolean? {
        val mac = connectedMac ?: return false
        val answer = ask(serialPort, "hcitool dc $mac") { it == "OK" || it.startsWith("ERROR") } ?: return null
        connectedMac = null
        return answer.last() == "OK"
    }

    /** The MAC, as an inquiry gives it, of the device with [mac] nearby; null when none is found. */
    override suspend fun getRemoteDeviceMac(mac: String): String? {
        val wanted = RemoteAddress.fromNonSeparatedMac(mac.replace(":", ""))
        return inquiryDevices(REMOTE_DEVICE_INQUIRY_SECONDS).firstOrNull { it == wanted }?.mac
    }
}
