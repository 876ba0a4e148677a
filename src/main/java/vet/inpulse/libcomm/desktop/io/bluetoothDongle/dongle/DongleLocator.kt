package vet.inpulse.libcomm.desktop.io.bluetoothDongle.dongle

/**
 * DONGLE is left unbounded, so implementations may return any type, not only a Dongle.
 */
interface DongleLocator<DONGLE> {

    /**
     * Depending on your [DongleLocator] implementation, you could want this function to return
     * an existing [Dongle] (per example a locator that singularise the locating behaviours), or
     * automatically create a new [Dongle].
     */
    suspend fun getOrFindDongle(): DONGLE
}
