package vet.inpulse.libcomm.core.locator

/** What a scanner tells of itself, beside the devices it finds. */
sealed interface InterfaceScannerEvent
