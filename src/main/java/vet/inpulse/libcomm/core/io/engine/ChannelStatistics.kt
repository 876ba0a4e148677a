package vet.inpulse.libcomm.core.io.engine

/** The bytes that the operator has read and written so far. */
data class ChannelStatistics(val bytesRead: Long, val bytesWritten: Long)
