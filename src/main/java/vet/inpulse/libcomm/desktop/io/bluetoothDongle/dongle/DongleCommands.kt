package vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import vet.inpulse.libcomm.core.log.libcommLogModule
import vet.inpulse.shared.log.LoggerInterface

/** How long the search for one remote device lasts. */
internal const val REMOTE_DEVICE_INQUIRY_SECONDS = 5

/**
 * How one kind of dongle is talked to over its serial port: the end of its lines, how it writes a
 * MAC, and the commands that every step sends.
 */
abstract class DongleCommands(val endline: String, val macPattern: Regex, dongleClass: KClass<out Dongle>) {
    val logger: LoggerInterface = libcommLogModule.getLogger(dongleClass)

    /** The closure that sends the command that cancels an inquiry. */
    protected abstract fun cancelInquiryOperation(port: SerialPort): suspend (CoroutineScope) -> Job

    fun write(port: SerialPort, text: String) {
        logger.t { "--> $text" }
        port.writeString(text)
    }

    /** Drops whatever the dongle sent that has not been read yet; the [timeout] of the step that follows is not used. */
    fun clearSerialInputBuffer(port: SerialPort, timeout: Int) {
        while (port.inputBufferBytesCount > 0) port.readBytes()
    }

    /** Sends the command that cancels an inquiry, even from a cancelled coroutine; a failure is only logged. */
    suspend fun tryCancelInquiryOperation(port: SerialPort) {
        try {
            withContext(NonCancellable) { cancelInquiryOperation(port)(this).join() }
        } catch (exception: Exception) {
            logger.w { "could not cancel the inquiry: $exception" }
        }
    }

    /**
     * Sends [command] and reads the lines of the answer until one passes [isLast]; null when none
     * does within [timeoutMillis].
     */
    suspend fun ask(port: SerialPort, command: String, timeoutMillis: Long = 3000, isLast: (String) -> Boolean): List<String>? {
        clearSerialInputBuffer(port, 0)
        write(port, command + endline)
        val lines = mutableListOf<String>()
        var pending = ""
        return withTimeoutOrNull(timeoutMillis) {
            while (lines.isEmpty() || !isLast(lines.last())) {
                pending += port.readString() ?: ""
                if (endline in pending) {
                    lines += pending.substringBefore(endline)
                    pending = pending.substringAfter(endline)
                    logger.t { "<-- ${lines.last()}" }
                } else {
                    delay(20)
                }
            }
            lines
        }
    }
}
