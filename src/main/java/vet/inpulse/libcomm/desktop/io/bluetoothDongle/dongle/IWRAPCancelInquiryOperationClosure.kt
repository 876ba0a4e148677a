package vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Cancels the current inquiry by sending the cancel command from a new coroutine
 * @param port: the JSSC serial port
 */
internal class IWRAPCancelInquiryOperationClosure(
    private val port: SerialPort,
) : suspend (CoroutineScope) -> Job {

    /**
     * The returned job lets the caller wait for or cancel the write, since launch returns before
     * it is sent.
     */
    override suspend fun invoke(scope: CoroutineScope): Job = scope.launch {
        IWRAP.write(port, "IC ${IWRAP.endline}")
    }
}
