package vet.inpulse.libcomm.core

/** A failure to talk with a device. */
class CommException(message: String) : Exception(message)
