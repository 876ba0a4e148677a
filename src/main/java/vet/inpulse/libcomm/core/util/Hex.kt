package vet.inpulse.libcomm.core.util

/** Writes [count] bytes of [bytes] from [offset] as hexadecimal pairs apart by spaces. */
fun printAsHex(bytes: ByteArray, offset: Int, count: Int): String =
    (offset until offset + count).joinToString(" ") { "%02X".format(bytes[it]) }
