package vet.inpulse.libcomm.desktop

import io.github.nathanieloliveira.hidapi4k.AttachedHidDevice
import io.github.nathanieloliveira.hidapi4k.HidApi
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okio.Buffer
import vet.inpulse.libcomm.core.locator.DeviceInterfaceInfo
import vet.inpulse.libcomm.core.locator.ScanResult
import vet.inpulse.libcomm.desktop.io.usbhid.DesktopHidScanner
import vet.inpulse.libcomm.desktop.io.usbhid.DesktopUsbHidOperator

class DesktopUsbHidTest {
    private class Recorder(path: String, vendorId: Int) : AttachedHidDevice(path, vendorId, 1) {
        val reports = CopyOnWriteArrayList<ByteArray>()
        override fun onReport(report: ByteArray) { reports += report }
    }

    private val texas = Recorder("/dev/hidraw-texas", 8263).also(HidApi::attach)
    private val other = Recorder("/dev/hidraw-other", 1133).also(HidApi::attach)

    @AfterTest
    fun detach() = listOf(texas, other).forEach(HidApi::detach)

    @Test
    fun `the scanner gives only the candidates that validate accepts`() = runBlocking {
        val found = DesktopHidScanner().findDeviceCandidates { (it as DeviceInterfaceInfo.Usb).vid == 8263 }.toList()
        assertEquals(listOf(DeviceInterfaceInfo.Usb(8263, 1, emptySet())), found.map { (it as ScanResult.Partial).interfaceInfo })
    }

    @Test
    fun `writes leave in reports of 62 bytes at most, and a Texas length byte bounds a read`() {
        val operator = DesktopUsbHidOperator(8263, texas.path, Dispatchers.IO)
        assertTrue(operator.open())
        val bytes = ByteArray(150) { it.toByte() }
        operator.write(Buffer().write(bytes), 150)
        assertEquals(listOf(62, 62, 26), texas.reports.map { it[1].toInt() })
        assertContentEquals(bytes, texas.reports.flatMap { it.drop(2) }.toByteArray())
        texas.reports.clear()
        operator.write(Buffer().write(ByteArray(8200)), 8200)
        assertTrue(texas.reports.all { it[1].toInt() == it.size - 2 })
        texas.send(ByteArray(64).also { it[0] = 63; it[1] = 3; it.fill(7, 2) })
        val sink = Buffer()
        operator.read(sink, 64)
        assertContentEquals(byteArrayOf(7, 7, 7), sink.readByteArray())
        operator.close()
    }

    @Test
    fun `opening a path that is not attached fails`() {
        assertFalse(DesktopUsbHidOperator(8263, "/dev/hidraw-none", Dispatchers.IO).open())
    }
}
