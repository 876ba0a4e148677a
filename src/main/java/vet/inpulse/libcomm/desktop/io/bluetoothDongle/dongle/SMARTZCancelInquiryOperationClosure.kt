/*
 * Stops a SMARTZ scan by writing the stopscan command from a coroutine launched in the caller's
 * scope.
 */
package vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SMARTZCancelInquiryOperationClosure(
    private val port: SerialPort,
) : suspend (CoroutineScope) -> Job {

    /**
     * Returns the Job at once; join it to wait for the write.
     */
    override suspend fun invoke(scope: CoroutineScope): Job = scope.launch {
        SMARTZ.write(port, "hcitool stopscan${SMARTZ.endline}")
    }
}
