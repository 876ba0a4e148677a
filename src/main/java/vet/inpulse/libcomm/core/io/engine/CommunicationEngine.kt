package vet.inpulse.libcomm.core.io.engine

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.libcomm.core.io.IOOperator
import vet.inpulse.libcomm.core.protocol.message.Message

/** Moves messages between the library and one device. */
abstract class CommunicationEngine {
    /**
     * Copy-on-write, so interceptors can change while the read loop walks the list; a walk in
     * progress keeps its snapshot.
     */
    protected val interceptors = CopyOnWriteArrayList<CommunicationInterceptor>()

    abstract val ioInterface: IOOperator.Interface
    abstract val channelStatus: StateFlow<ChannelStatus>

    /** Every message received while running, as it arrives. */
    abstract val receivedMessages: SharedFlow<Message>

    abstract fun isRunning(): Boolean

    /** Opens the link and starts exchanging messages in [scope]; false when the link can't be opened. */
    abstract suspend fun start(scope: CoroutineScope): Boolean

    abstract suspend fun stop()

    abstract suspend fun send(message: Message)

    /**
     * The same interceptor added twice hears every message twice.
     */
    fun addInterceptor(interceptor: CommunicationInterceptor) {
        interceptors.add(interceptor)
    }

    /**
     * Removes one entry only.
     */
    fun removeInterceptor(interceptor: CommunicationInterceptor) {
        interceptors.remove(interceptor)
    }
}
