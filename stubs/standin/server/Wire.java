// Stand-in for the app's backend (not the vendor's server): the binary header of the app's TCP packets
// (tt.model.HeaderPacket, written with utils.CodecUtils.intToBytes) and small text helpers shared by the services.
package standin.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Wire {
	static final int HEADER_SIZE = 112;
	static final Charset GB2312 = Charset.forName("GB2312");

	private Wire() {
	}

	/** HeaderPacket: tag[8] + code int32 little-endian + sender[50] + receiver[50], UTF-8, NUL-padded. */
	static final class Header {
		String tag, sender, receiver;
		int code;

		static Header read(DataInputStream in) throws IOException {
			byte[] b = new byte[HEADER_SIZE];
			in.readFully(b);
			Header h = new Header();
			h.tag = text(b, 0, 8);
			h.code = leInt(b, 8);
			h.sender = text(b, 12, 50);
			h.receiver = text(b, 62, 50);
			return h;
		}
	}

	static int leInt(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	/** A NUL-padded UTF-8 field. */
	static String text(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && b[end] != 0) end++;
		return new String(b, off, end - off, StandardCharsets.UTF_8);
	}

	/** Lowercase hex md5 of the UTF-8 bytes. */
	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
