/*
 * Serializes one HeaderPacket and checks the byte offset of each of its fields.
 */
package com.obvovik.tt.model;

import static org.junit.Assert.assertEquals;

import com.obvovik.utils.CodecUtils;

import java.util.Arrays;
import org.junit.Test;

/** The 112-byte header that every TCP request of the app starts with. */
public class HeaderPacketTest {

    @Test
    public void serializesFixedFieldsWithLittleEndianCode() {
        HeaderPacket header = new HeaderPacket();
        header.tag = "LOGIN";
        header.code = 0x0102;
        header.sender = "alice";
        header.receiver = "hash";
        byte[] bytes = header.serialize();

        // Layout: tag 8 bytes at 0, code 4 bytes at 8, sender 50 bytes at 12, receiver 50 bytes at
        // 62; 8+4+50+50 = 112.
        assertEquals(112, HeaderPacket.headerSize());
        assertEquals(112, bytes.length);
        assertEquals("LOGIN", new String(bytes, 0, 5));
        // A tag shorter than 8 bytes is padded with zero bytes.
        assertEquals(0, bytes[5]);
        assertEquals(0x0102, CodecUtils.bytesToInt(Arrays.copyOfRange(bytes, 8, 12)));
        // Little-endian puts the low byte 0x02 of 0x0102 first, at offset 8.
        assertEquals(0x02, bytes[8]);
        assertEquals("alice", new String(bytes, 12, 5));
        assertEquals("hash", new String(bytes, 62, 4));
    }
}
