// Stand-in for the hidapi4k binding, which no registry here serves, and for the USB HID devices
// behind it, which this machine does not have: devices are attached to it in the same process.
package io.github.nathanieloliveira.hidapi4k

import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

object Loader {
    /** Nothing to load: the stand-in has no native library. */
    fun load() = Unit
}

/** One node of the linked list that [HidApi.hidEnumerate] returns. */
class HidDeviceInfo(val path: String, val vendorId: Short, val productId: Short, val next: HidDeviceInfo?)

/** An open handle on an attached device; reads fail once it is closed or the device is detached. */
class HidDevice internal constructor(internal val device: AttachedHidDevice) {
    internal var isClosed = false
}

/**
 * A HID device plugged into the stand-in: it gets each report the host writes in [onReport], and
 * gives the host reports to read through [send].
 */
abstract class AttachedHidDevice(val path: String, val vendorId: Int, val productId: Int) {
    internal val toHost = LinkedBlockingQueue<ByteArray>()

    /** A report written by the host, its report id first. */
    abstract fun onReport(report: ByteArray)

    fun send(report: ByteArray) {
        toHost.add(report)
    }
}

object HidApi {
    private val attached = ConcurrentHashMap<String, AttachedHidDevice>()
    private var lastError: String? = null

    fun attach(device: AttachedHidDevice) {
        attached[device.path] = device
    }

    fun detach(device: AttachedHidDevice) {
        attached.remove(device.path, device)
    }

    fun hidInit() = 0

    fun hidError(device: HidDevice?): String? = lastError

    /**
     * Both ids are ignored and every attached device is listed, unlike hidapi, whose hid_enumerate
     * keeps only matching devices.
     */
    fun hidEnumerate(vendorId: Short, productId: Short): HidDeviceInfo? =
        attached.values.fold(null as HidDeviceInfo?) { next, device ->
            HidDeviceInfo(device.path, device.vendorId.toShort(), device.productId.toShort(), next)
        }

    fun hidFreeEnumeration(info: HidDeviceInfo) = Unit

    fun hidOpenPath(path: String): HidDevice? =
        attached[path]?.let(::HidDevice) ?: null.also { lastError = "no device at $path" }

    /**
     * Blocking mode is refused with -1 here, while hidapi accepts both modes.
     */
    fun hidSetNonblocking(device: HidDevice, nonblock: Boolean) = if (nonblock) 0 else -1

    fun hidWrite(device: HidDevice, data: MemorySegment, length: Int): Int {
        if (!isAttached(device)) return -1
        device.device.onReport(data.asSlice(0, length.toLong()).toArray(ValueLayout.JAVA_BYTE))
        return length
    }

    /** Copies one pending report into [data]: its length, 0 when none is pending, -1 when the device is gone. */
    fun hidRead(device: HidDevice, data: MemorySegment, length: Long): Int {
        if (!isAttached(device)) return -1
        val report = device.device.toHost.poll() ?: return 0
        val count = minOf(report.size.toLong(), length).toInt()
        MemorySegment.copy(report, 0, data, ValueLayout.JAVA_BYTE, 0, count)
        return count
    }

    fun hidClose(device: HidDevice) {
        device.isClosed = true
    }

    private fun isAttached(device: HidDevice) =
        (!device.isClosed && attached[device.device.path] === device.device).also { if (!it) lastError = "device not connected" }
}
