package vet.inpulse.libcomm.core.locator

/** The state a device reports when it is located; legacy devices report none. */
class StateSnapshot
