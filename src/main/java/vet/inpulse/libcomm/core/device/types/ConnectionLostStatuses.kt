package vet.inpulse.libcomm.core.device.types

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import vet.inpulse.libcomm.core.io.engine.ChannelStatus

/** Passes only the statuses of a lost link, on which the device disconnects. */
internal class ConnectionLostStatuses(
    connectionStatus: Flow<ChannelStatus>
) : Flow<ChannelStatus> by connectionStatus.filter({ it == ChannelStatus.CONNECTION_LOST })
