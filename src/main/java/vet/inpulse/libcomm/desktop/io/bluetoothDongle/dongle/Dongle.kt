package vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle

import java.io.Closeable

import jssc.SerialPort
import jssc.SerialPortException

import kotlinx.coroutines.flow.Flow

import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.core.log.libcommLogModule
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.DongleException
import vet.inpulse.shared.log.LoggerInterface

sealed class Dongle(val serialPort: SerialPort): Closeable {
    private val logger: LoggerInterface = libcommLogModule.getLogger(this::class)
    private val defaultBaudRate = 921600
    val isOpened
        get() = serialPort.isOpened
    /**
     * Check if the dongle is ready and return whether it's true or false.
     */

    abstract suspend fun isReady(): Boolean

    /**
     * Stops the SPP connection with the remote device.
     */
    abstract suspend fun stopSPPconnection(): Boolean?

    /**
     * Starts an SPP connection with the given remote device.
     */
    abstract suspend fun startSPPconnection(remoteAddress: RemoteAddress): Boolean?


    /**
     * Will scan nearby devices discoverable within [timeoutInSeconds] and emit each of them.
     */
    abstract fun inquiryDevices(timeoutInSeconds: Int): Flow<RemoteAddress>

    /**
     * Get Bluetooth Dongle's own MAC address.
     * If [SerialPort] for this [Dongle] is already opened, it will not be closed at the end.
     */
    suspend fun getDongleMac(): String? {
        // When the port is already open the caller owns it, so it is queried in place and left
        // open.
        return if(isOpened)
            getLocalDeviceAddress()
        else
            use {
                it.open()
                it.getLocalDeviceAddress()
            }
    }

    abstract suspend fun getRemoteDeviceMac(mac: String): String?

    /**
     * Prepares the dongle for use.
     */
    abstract suspend fun setup()

    /**
     * inheriting classes may need to make additional calls to serial device to get useful information
     */
    protected abstract suspend fun getLocalDeviceAddress(): String

    /**
     * Opens the dongle's [SerialPort] and sets default serial port parameters.
     * Parameters are, typically, fine as is.
     */
    fun open() {
        logger.d { "open() -> port.opened before? $isOpened" }
        try {
            // An already open port is not reopened, but parameters below are still reapplied.
            if(!isOpened && !serialPort.openPort())
                throw DongleException("Failed to open the serial serialPort ${serialPort.portName}")
            // Baud rate is 921600 with 8 data bits, 1 stop bit and no parity; the dongle side must
            // match.
            serialPort.setParams(defaultBaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE)
            // Hardware RTS/CTS flow control is enabled in both directions.
            serialPort.flowControlMode = SerialPort.FLOWCONTROL_RTSCTS_IN or SerialPort.FLOWCONTROL_RTSCTS_OUT

        } catch (exception: SerialPortException) {
            // Serial errors are rethrown as DongleException with the port name, keeping the cause.
            throw DongleException("Failed to open/configure the serial serialPort ${serialPort.portName}", exception)
        }
    }

    /**
     * Closes the dongle's [SerialPort].
     */
    override fun close() {
        logger.d { "closing dongle" }
        // usually, should be ok to catch exception
        // and ignore the case as in this case, we're all set
        // anyway, but we want it to be the case without crashing
        try {
            // Any failure while closing is swallowed, so close never throws and is safe to call
            // twice.
            serialPort.closePort()
        } catch (exception: Exception) {
        }
    }
}
