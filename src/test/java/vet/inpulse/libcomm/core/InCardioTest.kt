package vet.inpulse.libcomm.core

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import vet.inpulse.libcomm.core.device.data.StartAcquisitionResult
import vet.inpulse.libcomm.core.device.module.impl.WifiModuleImpl
import vet.inpulse.libcomm.core.device.types.InCardio
import vet.inpulse.libcomm.core.io.engine.ChannelStatus
import vet.inpulse.libcomm.core.io.engine.CommunicationInterceptor
import vet.inpulse.libcomm.core.locator.DeviceAndTime
import vet.inpulse.libcomm.core.locator.DeviceInfo
import vet.inpulse.libcomm.core.locator.DeviceInterfaceInfo
import vet.inpulse.libcomm.core.locator.DeviceLocator
import vet.inpulse.libcomm.core.protocol.message.BatteryStatus
import vet.inpulse.libcomm.core.protocol.message.ConnectUsb
import vet.inpulse.libcomm.core.protocol.message.Disconnect
import vet.inpulse.libcomm.core.protocol.message.Message
import vet.inpulse.libcomm.core.protocol.message.StartAcquisition
import vet.inpulse.libcomm.core.protocol.message.StopAcquisition
import vet.inpulse.libcomm.desktop.io.usbhid.DesktopHidScanner
import vet.inpulse.libcomm.standin.InCardioStandIn

class InCardioTest {
    private val locator = DeviceLocator(listOf(DesktopHidScanner())) { it is DeviceInterfaceInfo.Usb && it.vid == 8263 }
    private val standIn = InCardioStandIn("/dev/hidraw-test").attach()

    private suspend fun locate() = locator.locate().first() as InCardio

    @AfterTest
    fun detach() = standIn.detach()

    @Test
    fun `the locator lists the device as it reported itself, and drops it once it leaves`() = runBlocking {
        val lists = Channel<List<DeviceAndTime>>(Channel.UNLIMITED)
        val locating = launch { locator.locateIndefinitely(100.milliseconds).collect { lists.send(it) } }
        val info = lists.receive().single().device.deviceInfo
        assertEquals(DeviceInfo(2, standIn.mac, standIn.firmwareVersion), info)
        standIn.detach()
        assertEquals(emptyList(), lists.receive())
        locating.cancel()
    }

    @Test
    fun `connect learns the battery, and disconnect tells the device and stops the engine`() = runBlocking {
        val device = locate()
        assertTrue(device.connect())
        assertEquals(standIn.battery, device.batteryInfo.value)
        device.disconnect()
        assertTrue(Disconnect in standIn.received)
        assertEquals(ChannelStatus.DISCONNECTED, device.connectionStatus.value)
    }

    @Test
    fun `a device that does not answer connect is tried three times and does not connect`() = runBlocking {
        val device = locate()
        standIn.answersConnect = false
        standIn.received.clear()
        assertFalse(device.connect())
        assertEquals(3, standIn.received.count { it == ConnectUsb })
        device.disconnect()
    }

    @Test
    fun `ECG flows from start to stop, and a protocol 1 device is started twice`() = runBlocking {
        standIn.protocolVersion = 1
        val device = locate()
        assertEquals(StartAcquisitionResult.NOT_CONNECTED, device.startAcquisition())
        device.connect()
        assertEquals(StartAcquisitionResult.STARTED, device.startAcquisition())
        val acquisition = standIn.received.filter { it is StartAcquisition || it is StopAcquisition }
        assertEquals(listOf(StartAcquisition::class, StopAcquisition::class, StartAcquisition::class), acquisition.map { it::class })
        withTimeout(2000) { device.ecgData.first() }
        device.stopAcquisition()
        assertNull(withTimeoutOrNull(300) { device.ecgData.first() })
        device.disconnect()
    }

    @Test
    fun `a device that stops answering pings is disconnected`() = runBlocking {
        val device = locate()
        device.connect()
        standIn.answersPings = false
        withTimeout(15.seconds) { device.connectionStatus.first { it == ChannelStatus.DISCONNECTED } }
        Unit
    }

    @Test
    fun `statistics move, and an interceptor sees the messages until it is removed`() = runBlocking {
        val device = locate()
        val seen = CopyOnWriteArrayList<Message>()
        val interceptor = object : CommunicationInterceptor {
            override fun onMessageSent(message: Message) { seen += message }
            override fun onMessageReceived(message: Message) { seen += message }
        }
        device.addInterceptor(interceptor)
        device.connect()
        val statistics = device.connectionStatistics().first()
        assertTrue(statistics.bytesRead > 0 && statistics.bytesWritten > 0)
        assertTrue(device.latencyStatistics().value.answeredRequests >= 2)
        assertTrue(ConnectUsb in seen && seen.any { it is BatteryStatus })
        device.removeInterceptor(interceptor)
        device.disconnect()
        assertFalse(Disconnect in seen)
    }

    @Test
    fun `a Wi-Fi scan yields the access points the device found, then ends`() = runBlocking {
        val device = locate()
        device.connect()
        assertEquals(standIn.accessPoints, WifiModuleImpl(device.interactor).scanWifiNetworks(5.seconds).toList())
        device.disconnect()
    }
}
