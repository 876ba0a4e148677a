/*
 * Pings the device once, with no retry, and gives true only when an Ack arrives within the
 * interactor's 1000 ms wait.
 */
package vet.inpulse.libcomm.core.device.module.impl

import vet.inpulse.libcomm.core.device.module.PingerModule
import vet.inpulse.libcomm.core.io.interactor.Interactor
import vet.inpulse.libcomm.core.protocol.message.Ping

class PingerModuleImpl(private val interactor: Interactor) : PingerModule {
    override suspend fun ping() = interactor.sendAndCheckAckOrNack(Ping, retries = 0)
}
