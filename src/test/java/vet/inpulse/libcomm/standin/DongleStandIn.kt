// Stand-in for an iWRAP or SmartZ Bluetooth dongle, which this machine does not have: it answers
// the library's commands on one end of a pseudo-terminal pair that socat makes.
package vet.inpulse.libcomm.standin

import java.io.Closeable
import java.io.File
import jssc.SerialPort
import kotlin.concurrent.thread

/**
 * A kind of "IWRAP" gives iWRAP replies; any other kind gives SmartZ replies.
 */
class DongleStandIn(portName: String, private val kind: String) : Closeable {
    val ownMac = "00:07:80:11:22:33"
    val discoverable = listOf("00:07:80:0A:0B:0C", "00:07:80:0D:0E:0F")

    private val port = SerialPort(portName).apply { openPort() }
    /**
     * The MAC "00:07:80:11:22:33" is written as "00:07:80:11:22:33" in lowercase for iWRAP, and as
     * "000780112233" otherwise.
     */
    private val endline = if (kind == "IWRAP") "\r\n" else "\n"
    private fun String.written() = if (kind == "IWRAP") lowercase() else replace(":", "")

    private val worker = thread(isDaemon = true) {
        var pending = ""
        while (port.isOpened) {
            // A failed or empty read adds nothing, so closing the port ends the loop instead of
            // throwing.
            pending += runCatching { port.readString() }.getOrNull() ?: ""
            // Sleeps only while no whole line is buffered, so queued commands are answered without
            // delay.
            if (endline !in pending) Thread.sleep(10)
            else {
                // Takes one command per pass and leaves the rest in pending for the next pass.
                val command = pending.substringBefore(endline).trim()
                pending = pending.substringAfter(endline)
                answer(command).forEach { port.writeString(it + endline) }
            }
        }
    }

    private fun answer(command: String): List<String> {
        val words = command.split(" ")
        // iWRAP picks the answer by the first word and SmartZ by the second, and unknown commands
        // get no reply. "INQUIRY 3" replies after 3 × 1280 − 300 = 3540 ms.
        return if (kind == "IWRAP") when (words[0]) {
            "AT" -> listOf("OK")
            "SET" -> listOf("SET BT BDADDR ${ownMac.written()}")
            // The devices are found late, 300 ms before the search of units of 1.28 s ends.
            "INQUIRY" -> discoverable.map { "INQUIRY_PARTIAL ${it.written()} 240404" }.also { Thread.sleep(words[1].toLong() * 1280 - 300) } + "INQUIRY ${discoverable.size}"
            "CALL" -> if (words[1].uppercase() in discoverable) listOf("CALL 0", "CONNECT 0 RFCOMM 1") else listOf("CALL 0", "NO CARRIER 0 ERROR 406")
            "CLOSE" -> listOf("NO CARRIER ${words[1]} ERROR 0")
            else -> emptyList()
        } else when (words.getOrNull(1)) {
            "dev" -> listOf("Devices:", "\thci0\t${ownMac.written()}")
            "scan" -> listOf("Scanning ...") + discoverable.map { "\t${it.written()}\tdevice" }
            "cc" -> listOf(if (discoverable.any { it.written() == words[2] }) "OK" else "ERROR")
            "dc" -> listOf("OK")
            else -> emptyList()
        }
    }

    override fun close() {
        // Closing the port first is what stops the worker loop; join would otherwise wait forever.
        port.closePort()
        worker.join()
    }

    /** A pair of connected pseudo-terminals, made by socat, named by [links] once it runs. */
    class PtyPair(dir: File) : Closeable {
        val links = listOf(File(dir, "dongle"), File(dir, "host"))
        /**
         * Each socat address makes one pseudo-terminal and links it at the matching path.
         */
        private val socat = ProcessBuilder("socat", *links.map { "pty,raw,echo=0,link=$it" }.toTypedArray()).start()

        init {
            val started = System.currentTimeMillis()
            // Polls every 20 ms and throws IllegalStateException if both links are not there
            // within 5 s.
            while (!links.all { it.exists() }) check(System.currentTimeMillis() - started < 5000) { "socat did not start" }.also { Thread.sleep(20) }
        }

        /** Waits for socat to end, as it removes the links itself on its way out. */
        override fun close() {
            socat.destroy()
            socat.waitFor()
        }
    }
}

fun main(args: Array<String>) {
    DongleStandIn(args[0], args[1])
    println("answering as ${args[1]} on ${args[0]}")
    // The worker is a daemon, so the main thread joins itself to keep the process alive until it
    // is killed.
    Thread.currentThread().join()
}
