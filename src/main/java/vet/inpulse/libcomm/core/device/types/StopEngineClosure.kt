package vet.inpulse.libcomm.core.device.types

import kotlinx.coroutines.CoroutineScope

/** Makes sure that the device's engine is stopped once its connection scope ends. */
internal class StopEngineClosure(private val device: Device) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the engine's stop returns.
        device.engine.stop()
    }
}
