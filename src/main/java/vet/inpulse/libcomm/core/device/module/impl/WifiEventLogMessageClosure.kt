package vet.inpulse.libcomm.core.device.module.impl

import vet.inpulse.libcomm.core.protocol.message.WifiEventMessage

/** The log message for a Wi-Fi event received during a scan. */
class WifiEventLogMessageClosure(private val msg: WifiEventMessage) : () -> String {
    /**
     * Built only when the logger invokes it, like the access point message.
     */
    override fun invoke() = "Wi-Fi event received: ${msg.event}"
}
