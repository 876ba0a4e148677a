package vet.inpulse.libcomm.core.device.module.impl

import vet.inpulse.libcomm.core.device.data.WifiEvent

/** The log message for an access point found during a scan. */
class AccessPointFoundLogMessageClosure(private val event: WifiEvent.AccessPointFound) : () -> String {
    /**
     * The string is built only when the logger invokes this.
     */
    override fun invoke() = "access point found: ${event.ap}"
}
