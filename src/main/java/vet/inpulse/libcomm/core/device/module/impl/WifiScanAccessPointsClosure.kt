package vet.inpulse.libcomm.core.device.module.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.libcomm.core.device.data.AccessPoint
import vet.inpulse.libcomm.core.device.data.WifiEvent
import vet.inpulse.libcomm.core.protocol.message.WifiEventMessage

/**
 * Turns the inbound Wi-Fi event stream into the stream of Access Points found
 * by a scan: every message is logged, and only [WifiEvent.AccessPointFound]
 * events are logged again and emit their `ap`.
 */
class WifiScanAccessPointsClosure(
    private val events: Flow<WifiEventMessage>,
    private val impl: WifiModuleImpl,
) : suspend (FlowCollector<AccessPoint>) -> Unit {

    /**
     * Returns when [events] completes, which in a scan happens on ScanFinished; the scan's timeout
     * cancels this call instead. [impl] serves only for its logger. Events other than
     * AccessPointFound are logged once and dropped.
     */
    override suspend fun invoke(collector: FlowCollector<AccessPoint>) {
        // The returned flow stays cold: nothing is collected until a downstream collector calls
        // invoke, and each call collects the upstream again.
        events.collect { msg ->
            impl.logger.t(message = WifiEventLogMessageClosure(msg))
            // only the AccessPointFound branch emits
            when (val event = msg.event) {
                is WifiEvent.AccessPointFound -> {
                    // This second log happens only for found access points, before they are
                    // emitted.
                    impl.logger.t(message = AccessPointFoundLogMessageClosure(event))
                    // Emission happens inside the upstream collect, so the upstream waits until
                    // the downstream collector finishes with this access point. Anything thrown
                    // downstream ends the collection of the Wi-Fi event stream.
                    collector.emit(event.ap)
                }
                else -> Unit
            }
        }
    }
}
