/*
 * Drives one IOOperator. start opens it and runs a read loop on a single-thread dispatcher of its
 * own; the loop decodes frames and hands each message to the interceptors and then to
 * receivedMessages. send encodes a message and writes it on that same thread. Only CONNECTED
 * counts as running. A link error turns the status to CONNECTION_LOST and ends the loop. Only stop
 * closes the operator, frees the thread and returns the status to DISCONNECTED.
 */
package vet.inpulse.libcomm.core.io.engine

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CloseableCoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import okio.Buffer
import vet.inpulse.libcomm.core.io.IOOperator
import vet.inpulse.libcomm.core.log.libcommLogModule
import vet.inpulse.libcomm.core.protocol.message.Message
import vet.inpulse.libcomm.core.protocol.message.MessageCodec

/**
 * Runs the blocking reads and writes of [operator] on a thread of its own, from [start] until
 * [stop]; frames carry their size in [numBytesForPacketSize] bytes.
 */
class ThreadedCommunicationEngine(
    private val operator: IOOperator,
    private val numBytesForPacketSize: Int,
) : CommunicationEngine() {

    private val logger = libcommLogModule.getLogger(ThreadedCommunicationEngine::class)

    private val _channelStatus = MutableStateFlow(ChannelStatus.DISCONNECTED)
    override val channelStatus = _channelStatus.asStateFlow()

    /**
     * When subscribers lag more than 256 messages behind, emit suspends the read loop, and with it
     * further reads.
     */
    private val _receivedMessages = MutableSharedFlow<Message>(extraBufferCapacity = 256)
    override val receivedMessages = _receivedMessages.asSharedFlow()

    override val ioInterface get() = operator.getInterface()

    private var dispatcher: CloseableCoroutineDispatcher? = null
    private var readJob: Job? = null

    /** The operator's byte totals, once a second while running. */
    val channelStatisticsStream: Flow<ChannelStatistics> = flow {
        // The flow is cold, so each collector gets its own polling loop. The loop ends once the
        // status leaves CONNECTED, including on CONNECTION_LOST.
        while (isRunning()) {
            emit(ChannelStatistics(operator.totalBytesRead, operator.totalBytesWritten))
            delay(1000)
        }
    }

    override fun isRunning() = _channelStatus.value == ChannelStatus.CONNECTED

    /**
     * Calling start while running returns true and starts nothing new. If open fails, no thread is
     * created and the status stays as it was.
     */
    override suspend fun start(scope: CoroutineScope): Boolean {
        if (isRunning()) return true
        if (!operator.open()) return false
        val dispatcher = obtainCloseableCoroutineDispatcher("engine-${operator.getInterface()}")
        this.dispatcher = dispatcher
        _channelStatus.value = ChannelStatus.CONNECTED
        readJob = scope.launch(dispatcher) { readLoop() }
        return true
    }

    private suspend fun readLoop() {
        val buffer = Buffer()
        try {
            while (currentCoroutineContext().isActive) {
                // A read of 0 means no data yet, and so does a negative result. The 1 ms delay
                // keeps the loop from spinning.
                if (operator.read(buffer, 8192) <= 0) {
                    delay(1)
                    continue
                }
                // One read may hold several frames, so decoding repeats until it returns null. The
                // buffer lives across reads, so bytes left in it join the next read.
                while (true) {
                    val message = MessageCodec.decode(buffer, numBytesForPacketSize) ?: break
                    logger.t { "<- $message" }
                    interceptors.forEach { it.onMessageReceived(message) }
                    _receivedMessages.emit(message)
                }
                // Lets the writes queued on this thread go out between reads.
                yield()
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that cancelAndJoin in stop can finish the job.
            throw exception
        } catch (exception: Exception) {
            logger.w { "link lost: $exception" }
            // compareAndSet changes the status only from CONNECTED, so a DISCONNECTED status set
            // by stop is never overwritten.
            _channelStatus.compareAndSet(ChannelStatus.CONNECTED, ChannelStatus.CONNECTION_LOST)
        }
    }

    override suspend fun send(message: Message) {
        val dispatcher = dispatcher ?: return
        // Sends made before start or after the link is lost are dropped without an error.
        if (!isRunning()) return
        val bytes = MessageCodec.encode(message, numBytesForPacketSize)
        // The write runs on the engine's thread, between reads, at the read loop's yield or delay.
        withContext(dispatcher) {
            operator.write(Buffer().write(bytes), bytes.size.toLong())
            operator.flush()
        }
        logger.t { "-> $message" }
        interceptors.forEach { it.onMessageSent(message) }
    }

    override suspend fun stop() {
        // The read job is cancelled and joined first, so no read runs on the operator once it is
        // closed. The null checks let stop run even when start never did.
        readJob?.cancelAndJoin()
        readJob = null
        operator.close()
        dispatcher?.close()
        dispatcher = null
        _channelStatus.value = ChannelStatus.DISCONNECTED
    }
}
