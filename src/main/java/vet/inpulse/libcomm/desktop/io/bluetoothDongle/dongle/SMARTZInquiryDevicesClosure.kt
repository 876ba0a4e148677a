/*
 * Runs a device scan over the serial port and emits each found address to the collector. It writes
 * a scan command sized by timeOutSecs, then polls the port, parsing at most one complete line of
 * buffered text per poll. Any MAC found in that line becomes a RemoteAddress.
 */
package vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import jssc.SerialPortException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.DongleException

internal class SMARTZInquiryDevicesClosure(
    private val timeOutSecs: Int,
    private val port: SerialPort,
) : suspend (FlowCollector<RemoteAddress>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<RemoteAddress>) {
        SMARTZ.logger.d { "start inquiryDevices()" }
        try {
            val timeOutMs = timeOutSecs * 1000

            SMARTZ.clearSerialInputBuffer(port, timeOutMs)

            delay(100)
            val command = "hcitool scan --length=$timeOutSecs${SMARTZ.endline}"
            SMARTZ.write(port, command)

            var buffer = ""
            val cycleTimeMs = 100L // == check buffer cada 100ms
            var elapsedTimeMs = 0L
            // With timeOutSecs = 10 the loop makes at most 100 polls of 100 ms, and cancelling the
            // coroutine ends it early.
            while (currentCoroutineContext().isActive && elapsedTimeMs < timeOutMs) {
                delay(cycleTimeMs)
                elapsedTimeMs += cycleTimeMs
                port.readString()?.let { buffer += it }
                SMARTZ.logger.v { "inquiry step: $buffer" }
                if (!buffer.contains(SMARTZ.endline) && !buffer.contains("\n")) continue

                // first complete line and the rest of the buffer
                val split = Regex(SMARTZ.endline).split(buffer, 2)
                val line = split[0]

                SMARTZ.macPattern.find(line)?.value?.let { mac ->
                    collector.emit(RemoteAddress.fromNonSeparatedMac(mac))
                }
                // Later complete lines stay in the buffer and are parsed on the following polls.
                buffer = split[1]
            }
        } catch (e: SerialPortException) {
            throw DongleException("Failed to inquiry on SmartZ dongle", e)
        } finally {
            SMARTZ.logger.d { "finishing inquiry" }
            // This runs after a timeout, a cancellation or a wrapped port error alike.
            SMARTZ.tryCancelInquiryOperation(port)
        }
    }
}
