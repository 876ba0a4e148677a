package vet.inpulse.libcomm.core.locator.bluetooth

/** A Bluetooth MAC address, written as six hexadecimal pairs apart by colons. */
data class RemoteAddress(val mac: String) {
    override fun toString() = mac

    companion object {
        /** "0007800A0B0C" gives 00:07:80:0A:0B:0C. */
        fun fromNonSeparatedMac(mac: String) = RemoteAddress(mac.uppercase().chunked(2).joinToString(":"))
    }
}
