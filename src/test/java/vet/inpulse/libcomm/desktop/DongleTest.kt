package vet.inpulse.libcomm.desktop

import java.io.File
import jssc.SerialPort
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle.Dongle
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle.IWRAP
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle.SMARTZ
import vet.inpulse.libcomm.standin.DongleStandIn

class DongleTest {
    @TempDir
    lateinit var dir: File

    private fun checkDongle(kind: String, dongleOn: (SerialPort) -> Dongle) = runBlocking {
        DongleStandIn.PtyPair(dir).use { pty ->
            DongleStandIn(pty.links[0].path, kind).use { standIn ->
                val dongle = dongleOn(SerialPort(pty.links[1].path))
                dongle.setup()
                assertTrue(dongle.isReady())
                assertEquals(standIn.ownMac, dongle.getDongleMac())
                assertEquals(standIn.discoverable, dongle.inquiryDevices(2).toList().map { it.mac })
                assertEquals(true, dongle.startSPPconnection(RemoteAddress(standIn.discoverable[1])))
                assertEquals(true, dongle.stopSPPconnection())
                dongle.close()
            }
        }
    }

    @Test
    fun `an iWRAP dongle is ready, tells its MAC, finds devices and opens and closes a link`() = checkDongle("IWRAP", ::IWRAP)

    @Test
    fun `a SmartZ dongle is ready, tells its MAC, finds devices and opens and closes a link`() = checkDongle("SMARTZ", ::SMARTZ)
}
