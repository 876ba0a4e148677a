package vet.inpulse.libcomm.core.device.module

import kotlinx.coroutines.flow.SharedFlow
import vet.inpulse.libcomm.core.device.data.EcgData

/**
 * Gives a device's ECG data; a [SharedFlow], so it never completes.
 */
interface EcgModule {
    /** The ECG data that arrive while an acquisition runs. */
    val ecgData: SharedFlow<EcgData>
}
