package vet.inpulse.libcomm.core.io

import okio.Buffer
import okio.Sink
import okio.Source

/**
 * A transport to one device, read as an okio [Source] and written as an okio [Sink].
 *
 * A read that finds nothing returns 0, not end of stream.
 */
abstract class IOOperator : Source, Sink {

    enum class Interface {
        USB_HID, BLUETOOTH;

        fun isBluetooth() = this == BLUETOOTH
    }

    /**
     * Nothing here adds to them; the engine reports them once a second.
     */
    var totalBytesRead = 0L
    var totalBytesWritten = 0L

    abstract fun open(): Boolean

    abstract fun isOpened(): Boolean

    abstract fun getInterface(): Interface

    /**
     * The engine polls again on any result of 0 or less, -1 included; only a throw ends its loop.
     */
    protected abstract fun tryToReadFromIO(sink: Buffer, byteCount: Long): Long

    protected abstract fun tryToWriteOnIO(source: Buffer, byteCount: Long)

    override fun read(sink: Buffer, byteCount: Long): Long = tryToReadFromIO(sink, byteCount)

    override fun write(source: Buffer, byteCount: Long) = tryToWriteOnIO(source, byteCount)
}
