/*
 * Runs a Wi-Fi scan as a cold flow. Each collection subscribes to received messages, sends
 * ScanWifi once subscribed, and keeps only Wi-Fi events until ScanFinished, which is not passed
 * on. It then hands those events, with this module, to WifiScanAccessPointsClosure, all under one
 * timeout.
 */
package vet.inpulse.libcomm.core.device.module.impl

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withTimeoutOrNull
import vet.inpulse.libcomm.core.device.data.AccessPoint
import vet.inpulse.libcomm.core.device.data.WifiEvent
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.log.libcommLogModule
import vet.inpulse.libcomm.core.protocol.message.ScanWifi
import vet.inpulse.libcomm.core.protocol.message.WifiEventMessage
import vet.inpulse.shared.log.LoggerInterface

class WifiModuleImpl(private val interactor: Interactor) {
    val logger: LoggerInterface = libcommLogModule.getLogger(WifiModuleImpl::class)

    /**
     * Asks the device to scan, and yields the access points it reports until the scan ends or
     * [timeout] passes.
     */
    fun scanWifiNetworks(timeout: Duration): Flow<AccessPoint> = flow {
        // ScanWifi is sent from onSubscription, so no event sent in reply can come before the
        // subscriber is listening. The Ack result is ignored.
        val events = interactor.receivedMessages
            .onSubscription { interactor.sendAndCheckAckOrNack(ScanWifi) }
            .filterIsInstance<WifiEventMessage>()
            .takeWhile { it.event !is WifiEvent.ScanFinished }
        // On timeout the flow simply completes, with no error, and keeps whatever it already
        // emitted.
        withTimeoutOrNull(timeout) {
            WifiScanAccessPointsClosure(events, this@WifiModuleImpl)
                .invoke(this@flow)
        }
    }
}
