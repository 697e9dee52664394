package org.talvezo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Standard-alphabet Base64. The encoder wraps its output, and the decoder skips whitespace between
 * groups.
 */
public class Base642 {
    //Base64 encoding values
    static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Encode given byte array to base64
     */
    public static String encode(byte[] bytes) {
        return encodeToBuffer(bytes, 0, bytes.length, null).toString();
    }

    /**
     * @param bytes The byte array that is to be encoded
     * @param pos   Starting position within array
     * @param len   Number of bytes to be encoded
     * @param buf   Buffer to append to, or null
     * @return StringBuffer with encoded bytes. StringBuffer is 'buf' if not  null, new one is created otherwise
     */
    public static StringBuffer encodeToBuffer(byte[] bytes, int pos, int len, StringBuffer buf) {

        int val;

        if (buf == null) {
            // Base64 needs 4/3 of the input length plus line breaks, so 1.5 times the length is an
            // initial capacity only. The buffer still grows as needed.
            int safe = bytes.length * 3 / 2; // 1.5 times the input length
            buf = new StringBuffer(safe);
        }
        // A full 3-byte group starts at or before lastPos. Remaining bytes are pos + len -
        // pos_end, which is 0, 1 or 2 after the loop.
        int lastPos = pos + len - 3;
        int count = 0;

        while (pos <= lastPos) {
            // get the next 3 octets from byte array val is the decimal value of the 24 bit number
            val = ((bytes[pos] & 0xff) << 16) | ((bytes[pos + 1] & 0xff) << 8) | (bytes[pos + 2] & 0xff);

            //Now append characters to string buffer
            buf.append(ALPHABET[(val >> 18) & 0x3f]);
            buf.append(ALPHABET[(val >> 12) & 0x3f]);
            buf.append(ALPHABET[(val >> 6) & 0x3f]);
            buf.append(ALPHABET[val & 0x3f]);
            pos += 3;

            //Append \r\n if line is too long
            if (count++ >= 14) {
                count = 0;
                buf.append("\r\n");
            }
        }

        // The leftover bytes give the padding: 2 bytes give one '=', 1 byte gives "==".
        if (pos == lastPos + 1) {
            // Two more bytes to encode, append "="
            val = ((bytes[pos] & 0xff) << 16) | ((bytes[pos + 1] & 0xff) << 8);

            buf.append(ALPHABET[(val >> 18) & 0x3f]);
            buf.append(ALPHABET[(val >> 12) & 0x3f]);
            buf.append(ALPHABET[(val >> 6) & 0x3f]);
            buf.append("=");
        } else if (pos == lastPos + 2) {
            // One more byte to encode, append "=="
            val = (bytes[pos] & 0xff) << 16;
            buf.append(ALPHABET[(val >> 18) & 0x3f]);
            buf.append(ALPHABET[(val >> 12) & 0x3f]);
            buf.append("==");
        }

        return buf;
    }

    /**
     * Maps a Base64 character to its 6-bit value. '=' counts as 0 so padded groups can be summed,
     * and any other character throws.
     */
    static int getBase64Value(char ch) {
        if (ch >= 'A' && ch <= 'Z')
            return ch - 'A';
        if (ch >= 'a' && ch <= 'z')
            return ch - 'a' + 26;
        if (ch >= '0' && ch <= '9')
            return ch - '0' + 26 + 26;
        switch (ch) {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                return 0;
            default:
                throw new RuntimeException("unexpected code: " + ch);
        }
    }

    /**
     * decode a String processed by BASE64 encoding
     */

    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeTo(s, bos);
        } catch (IOException e) {
            throw new RuntimeException();
        }
        return bos.toByteArray();
    }

    public static void decodeTo(String s, OutputStream out) throws IOException {
        int i = 0;

        int len = s.length();

        while (true) {
            // Skips whitespace and control characters, including the CRLF line breaks the encoder
            // inserts.
            while (i < len && s.charAt(i) <= ' ')
                i++;

            if (i == len)
                break;

            // Each group must have four characters after the skip. A group cut short throws
            // StringIndexOutOfBoundsException.
            int tri = (getBase64Value(s.charAt(i)) << 18)
                    + (getBase64Value(s.charAt(i + 1)) << 12)
                    + (getBase64Value(s.charAt(i + 2)) << 6)
                    + (getBase64Value(s.charAt(i + 3)));

            out.write((tri >> 16) & 255);
            // Padding in the third or fourth position ends decoding, so anything after a padded
            // group is ignored.
            if (s.charAt(i + 2) == '=')
                break;
            out.write((tri >> 8) & 255);
            if (s.charAt(i + 3) == '=')
                break;
            out.write(tri & 255);

            i += 4;
        }
    }
}
