package vet.inpulse.libcomm.desktop.io.bluetoothDongle

/** A dongle could not be reached, or did not answer as it should. */
class DongleException(message: String, cause: Throwable? = null) : Exception(message, cause)
