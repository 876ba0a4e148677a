/*
 * Runs a Bluetooth inquiry on a serial dongle as a suspend function that feeds a Flow collector.
 * It sends an INQUIRY command sized from the timeout in seconds, then polls the port every 100 ms
 * and emits the uppercased MAC found in each completed line. The finally block always asks the
 * dongle to cancel the inquiry, including after cancellation or errors.
 */
package vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle

import kotlin.math.ceil

import jssc.SerialPort
import jssc.SerialPortException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.desktop.io.bluetoothDongle.DongleException

internal class IWRAPInquiryDevicesClosure(
    private val timeOutSecs: Int,
    private val port: SerialPort,
) : suspend (FlowCollector<RemoteAddress>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<RemoteAddress>) {

        try {
            // the inquiry length is given in units of 1.28 seconds
            val inquiryTimeout = ceil(timeOutSecs / 1.28).toInt()
            IWRAP.clearSerialInputBuffer(port, inquiryTimeout)
            delay(200)
            val command = "INQUIRY $inquiryTimeout${IWRAP.endline}"
            IWRAP.write(port, command)
            IWRAP.logger.i { "--> Inquiry input:$command" }
            // Polling lasts the whole search, 1280 ms per unit, so 4 units wait 5120 ms.
            val timeoutInMs = inquiryTimeout * 1280
            var answer = ""
            var accumulatedTime = 0L
            val stepTime = 100L

            while (currentCoroutineContext().isActive && accumulatedTime < timeoutInMs) {
                delay(stepTime)
                accumulatedTime += stepTime
                port.readString()?.let { answer += it }
                if(answer.contains(IWRAP.endline) ) {
                    // The limit of 2 splits off only the first line and keeps any later partial
                    // text in split[1] for the next tick.
                    val split = answer.split(IWRAP.endline.toRegex(), 2)
                    val line = split[0]
                    // Lines without a MAC are dropped.
                    IWRAP.macPattern.find(line)?.value?.uppercase()?.let { mac -> collector.emit(RemoteAddress(mac)) }
                    answer = split[1]
                }
            }
        } catch (serialException: SerialPortException) {
            throw DongleException("Failed to inquiry on IWrap dongle", serialException)
        } finally {
            IWRAP.logger.d { "finishing inquiry" }
            IWRAP.tryCancelInquiryOperation(port)
        }
    }
}
