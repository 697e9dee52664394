/*
 * Packs a header followed by content as a fixed 50-byte field, so the result is the header's
 * length plus 50.
 */
package com.obvovik.tt.model;

import java.io.ByteArrayOutputStream;

/*
 * A header followed by a content text of 50 bytes
 */
public class NamedPacket implements Packable
{
	public HeaderPacket header = new HeaderPacket();
	public String content = "";

	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = header.serialize();
		out.write(buf, 0, buf.length);
		byte[] _content = content.getBytes();
		byte[] content = new byte[50];
		// Content must encode, in the default charset, to at most 50 bytes; shorter text is
		// zero-padded.
		System.arraycopy(_content, 0, content, 0, _content.length);
		out.write(content, 0, 50);
		return out.toByteArray();
	}
}
