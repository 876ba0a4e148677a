package vet.inpulse.libcomm.core.io.interactor

import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import vet.inpulse.libcomm.core.CommException
import vet.inpulse.libcomm.core.io.engine.CommunicationEngine
import vet.inpulse.libcomm.core.protocol.message.Ack
import vet.inpulse.libcomm.core.protocol.message.Message
import vet.inpulse.libcomm.core.protocol.message.Nack

/** Sends requests through [engine] and waits for their answers. */
class Interactor(private val engine: CommunicationEngine) {

    /** An answer, and how long it took to come after the request that got it was sent. */
    class Response(val message: Message, val roundTripMillis: Long)

    /**
     * Changed only by answered tries; timeouts leave it as it is.
     */
    private val _latencyStatistics = MutableStateFlow(LatencyStatistics())
    val latencyStatistics: StateFlow<LatencyStatistics> = _latencyStatistics.asStateFlow()

    val receivedMessages: SharedFlow<Message> get() = engine.receivedMessages

    /**
     * Sends [message] and waits [timeoutMillis] for a received message that [isResponse] accepts,
     * sending again up to [retries] times; fails after the last try.
     */
    suspend fun sendAndWaitForResponse(
        message: Message,
        isResponse: suspend (Message) -> Boolean,
        retries: Long,
        timeoutMillis: Long,
    ): Result<Response> {
        // With retries 2 there are three tries, each sending [message] again; a negative count
        // makes none and fails at once without sending.
        repeat(retries.toInt() + 1) {
            // Started before the send, so the round trip includes writing the request.
            val sentAt = TimeSource.Monotonic.markNow()
            val answer = coroutineScope {
                // UNDISPATCHED subscribes to the received messages before the send below, so an
                // answer that comes at once is not missed.
                val answer = async(start = CoroutineStart.UNDISPATCHED) {
                    withTimeoutOrNull(timeoutMillis) { engine.receivedMessages.first { isResponse(it) } }
                }
                engine.send(message)
                // If the send throws, leaving the scope cancels the wait and the exception leaves
                // this call, with no further try.
                answer.await()
            }
            if (answer != null) {
                val roundTripMillis = sentAt.elapsedNow().inWholeMilliseconds
                // update applies the change atomically when several requests end at once.
                _latencyStatistics.update { it.add(roundTripMillis) }
                return Result.success(Response(answer, roundTripMillis))
            }
        }
        return Result.failure(CommException("no answer to $message after ${retries + 1} tries"))
    }

    /**
     * Accepts the first message of type [T], so the cast after it always holds.
     */
    suspend inline fun <reified T : Message> sendAndWaitForResponse(
        message: Message,
        retries: Long,
        timeoutMillis: Long,
    ): Result<T> = sendAndWaitForResponse(message, { it is T }, retries, timeoutMillis).map { it.message as T }

    /** True when the device acknowledges [message], false on a Nack or no answer. */
    suspend fun sendAndCheckAckOrNack(message: Message, retries: Long = 2): Boolean =
        sendAndWaitForResponse(message, { it is Ack || it is Nack }, retries, 1000).getOrNull()?.message == Ack
}
