/*
 * Packs a header and a team message into one byte array, the header's bytes first.
 */
package com.obvovik.tt.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * A header followed by a team message
 */
public class CompositePacket2 implements Packable
{
	public HeaderPacket header = new HeaderPacket();
	public ExtendedMessage payload;

	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.serialize());
		// payload starts as null and must be set before serialize is called.
		out.write(payload.serialize());
		return out.toByteArray();
	}
}
