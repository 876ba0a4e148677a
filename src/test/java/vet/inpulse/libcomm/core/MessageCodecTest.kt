package vet.inpulse.libcomm.core

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import okio.Buffer
import vet.inpulse.libcomm.core.locator.bluetooth.RemoteAddress
import vet.inpulse.libcomm.core.protocol.message.Connected
import vet.inpulse.libcomm.core.protocol.message.MessageCodec
import vet.inpulse.libcomm.core.protocol.message.MyMac

class MessageCodecTest {
    @Test
    fun `a message goes out as its size, its id and its payload`() {
        assertContentEquals(byteArrayOf(0, 2, 5, 1), MessageCodec.encode(Connected(1), 2))
    }

    @Test
    fun `a frame that arrives in two reads is decoded once it is whole`() {
        val message = MyMac(RemoteAddress("00:07:80:0A:0B:0C"))
        val bytes = MessageCodec.encode(message, 2)
        val buffer = Buffer().write(bytes, 0, 5)
        assertNull(MessageCodec.decode(buffer, 2))
        buffer.write(bytes, 5, bytes.size - 5)
        assertEquals(message, MessageCodec.decode(buffer, 2))
        assertEquals(0, buffer.size)
    }
}
