package vet.inpulse.libcomm.core.log

import kotlin.reflect.KClass
import vet.inpulse.shared.log.LoggerInterface

/** Hands out the loggers of one part of the library, each named after its tag and its user. */
class LogModule(private val tag: String) {
    fun getLogger(kClass: KClass<*>): LoggerInterface = getLogger(kClass.simpleName.orEmpty())

    fun getLogger(name: String): LoggerInterface = StandardErrorLogger("$tag/$name")
}

val libcommLogModule = LogModule("libcomm")
val libcommIoLogModule = LogModule("libcomm-io")

/**
 * Writes to standard error the messages at or above the level that the system property
 * `libcomm.log.level` names (t, v, d, i, w or e; i by default).
 */
class StandardErrorLogger(private val name: String) : LoggerInterface {
    private val levels = "tvdiwe"
    private val threshold = levels.indexOf(System.getProperty("libcomm.log.level", "i")).coerceAtLeast(0)

    private fun log(level: Int, message: () -> String) {
        if (level >= threshold) System.err.println("${levels[level].uppercaseChar()}/$name: ${message()}")
    }

    override fun t(message: () -> String) = log(0, message)
    override fun v(message: () -> String) = log(1, message)
    override fun d(message: () -> String) = log(2, message)
    override fun i(message: () -> String) = log(3, message)
    override fun w(message: () -> String) = log(4, message)
    override fun e(message: () -> String) = log(5, message)
}
