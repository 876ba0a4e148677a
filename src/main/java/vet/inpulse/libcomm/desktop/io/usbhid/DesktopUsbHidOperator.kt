package vet.inpulse.libcomm.desktop.io.usbhid

import io.github.nathanieloliveira.hidapi4k.HidApi
import io.github.nathanieloliveira.hidapi4k.HidDevice
import java.lang.foreign.Arena
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.Timeout
import vet.inpulse.libcomm.core.CommException
import vet.inpulse.libcomm.core.io.IOOperator
import vet.inpulse.libcomm.core.log.libcommIoLogModule
import vet.inpulse.libcomm.core.util.printAsHex

/**
 * Implementation of [IOOperator] using native-access library.
 *
 * IO operations may block, so they must be managed by the caller through the IO dispatcher to not block the main thread.
 *
 * @param vendorId The vendor ID of the USB HID device
 * @param devicePath The path to the USB HID device
 */
class DesktopUsbHidOperator(
    vendorId: Int,
    private val devicePath: String,
    private val openCloseDispatcher: CoroutineDispatcher,
): IOOperator() {

    private val logger = libcommIoLogModule.getLogger(DesktopUsbHidOperator::class.simpleName.orEmpty())

    private val TIMEOUT = 1000

    override fun getInterface() = Interface.USB_HID

    private val isControlledByTexasUC =
        vendorId == 8263
    private val readOffset = if (isControlledByTexasUC) 2 else 0
    private val reportId =
        if (isControlledByTexasUC) 63.toByte() else 0x00.toByte()

    /* Heap buffers allocated by the JVM. */
    private val writeBuffer = ByteArray(64).apply { this[0] = reportId }
    private val readBuffer = ByteArray(64)

    /* Native buffers passed to hidapi, released automatically by the arena. */
    private val arena = Arena.ofAuto()
    private val nativeWriteBuffer = arena.allocate(64L)
    private val nativeReadBuffer = arena.allocate(64L)

    private val isOperatorOpened = AtomicBoolean(false)

    val lowerReadBuffer = Buffer()
    private var hidDevice: HidDevice? = null

    override fun open() =
        if (!DesktopHidScanner.hidInitialized) {
            isOperatorOpened.set(false)
            false
        }
        else {
            hidDevice = runBlocking(openCloseDispatcher) { HidApi.hidOpenPath(devicePath) }
            // Non-blocking mode is required by the read loop, which relies on a 0 result meaning
            // that no data is pending.
            val opened = hidDevice?.let{ device -> HidApi.hidSetNonblocking(device, true) >= 0 } ?: false
            isOperatorOpened.set(opened)
            logger.d { "HID Operator was opened: $opened" }
            if (!opened) {
                // A null device is passed because no handle may exist, so the library-wide error
                // is read.
                val error = HidApi.hidError(null)
                logger.w { "HID device could not be opened. error: $error" }
                hidDevice?.let { device -> runBlocking(openCloseDispatcher) { HidApi.hidClose(device) } }
                hidDevice = null
            }
            opened
        }

    override fun tryToWriteOnIO(source: Buffer, byteCount: Long) {

        /* We can only write 62 bytes at a time */
        var bytesWritten = 0
        while (isOpened() && hidDevice != null && bytesWritten != byteCount.toInt()) {
            val device = hidDevice!!
            // Each report is 64 bytes: the report id, a length byte, then at most 62 payload
            // bytes. For example, 150 bytes go out as 62, 62 and 26.
            val countRemainingToBeWritten = (byteCount.toInt() - bytesWritten).coerceAtMost(62)

            // May return fewer than requested, or -1 if the source is empty; only what was taken
            // is announced and counted, so the loop asks again for the rest.
            val numReadBytesTakenFromSource = source.read(
                writeBuffer,
                2,
                countRemainingToBeWritten,
            )
            writeBuffer[1] = numReadBytesTakenFromSource.toByte()

            logger.t { "WriteBuffer prepared to be written on IO. " +
                           "ByteCount (total to be written): $byteCount " +
                           "NumBytesTakenFromSource: $numReadBytesTakenFromSource. " +
                           "BytesWritten: $bytesWritten (before update)"}

            // Copies the two header bytes as well, because hidapi reads the report from native
            // memory, not from the JVM array.
            MemorySegment.copy(
                writeBuffer,
                0,
                nativeWriteBuffer,
                ValueLayout.JAVA_BYTE,
                0,
                numReadBytesTakenFromSource + 2
            )

            // Holds the same lock as close(), and writes only while the handle is still open.
            val numBytesWrittenOnIO = synchronized(this) {
                if (this.hidDevice !== device) -1
                else HidApi.hidWrite(
                    device,
                    nativeWriteBuffer,
                    numReadBytesTakenFromSource + 2
                )
            }

            logger.t { "--> ${printAsHex(writeBuffer, 2, numReadBytesTakenFromSource)}" }
            when {
                numBytesWrittenOnIO < 0 -> {
                    val error = HidApi.hidError(hidDevice)
                    logger.e { "Failed to write to hid device. Device error: $error" }
                    // Stops without throwing, so the caller learns of the failure only from the
                    // log and the totals.
                    return
                }
                else -> {
                    bytesWritten += numReadBytesTakenFromSource
                    // Includes the header bytes that hidapi counts, while bytesWritten tracks
                    // payload only.
                    totalBytesWritten += numBytesWrittenOnIO
                }
            }
        }
    }

    override fun flush() {
        // Nothing to do
    }

    override fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long {
        // Serves bytes left from earlier reports before touching the device, which keeps data in
        // arrival order.
        val numBytesInLowerReadBuffer = lowerReadBuffer.read(sink, byteCount)
        if (numBytesInLowerReadBuffer > 0) {
            return numBytesInLowerReadBuffer
        }
        // Stays -1 when hidDevice is null, so a closed device throws instead of looping.
        var mayReadMoreData = -1
        // Drains every queued report until a read returns 0; non-blocking mode makes a 0 mean
        // nothing is pending, so the loop only ends once the device is empty.
        do {
            val hidDevice = this.hidDevice
            if (hidDevice != null) {
                // Holds the same lock as close(), so the device cannot be closed and nulled in the
                // middle of a native read; a handle closed before the lock was taken is not read.
                synchronized(this) {
                    if (this.hidDevice === hidDevice) mayReadMoreData = HidApi.hidRead(
                        hidDevice,
                        nativeReadBuffer,
                        64L
                    )
                }
            }
            when {
                (mayReadMoreData > 0) -> {
                    /* Copies data from native buffer to java buffer */
                    MemorySegment.copy(
                        nativeReadBuffer,
                        ValueLayout.JAVA_BYTE,
                        0,
                        readBuffer,
                        0,
                        mayReadMoreData
                    )
                    // Texas controlled devices carry the payload length in the second byte
                    val availableData = (mayReadMoreData - readOffset).coerceAtLeast(0)
                    // The device's second byte is trusted only up to the bytes actually received
                    // after the offset, so a length larger than the report cannot copy stale bytes
                    // from earlier reads.
                    val validData = if(isControlledByTexasUC) readBuffer[1].toUByte().toInt().coerceAtMost(availableData) else mayReadMoreData
                    lowerReadBuffer.write(readBuffer, readOffset, validData)
                    // Counts the whole report including the two header bytes, not just the payload
                    // handed to the sink.
                    totalBytesRead += mayReadMoreData
                    logger.t { "<-- ${printAsHex(readBuffer, readOffset, validData)} "}
                }
                (mayReadMoreData < 0) -> throw CommException("fail to read from hid device: ${HidApi.hidError(hidDevice)}")
                else -> { Thread.sleep(1) }
            }
        } while (mayReadMoreData != 0)

        // Okio reports an empty buffer as -1; this returns 0 instead, because a read that found
        // nothing is not end of stream.
        return lowerReadBuffer.read(sink, byteCount).let { if (it == -1L) 0L else it}
    }

    override fun timeout() = Timeout().timeout(TIMEOUT.toLong(), TimeUnit.MILLISECONDS)

    override fun close() {
        // The compare-and-set lets only one caller close the handle, even when close is called
        // twice or from two threads at once.
        if (isOperatorOpened.compareAndSet(true, false)) {
            synchronized(this) {
                hidDevice?.let { device ->
                    runBlocking(openCloseDispatcher) {
                        HidApi.hidClose(device)
                    }
                }
                hidDevice = null
            }
            logger.d { "HID Operator was closed" }
        }
    }

    override fun isOpened() = isOperatorOpened.get()
}
