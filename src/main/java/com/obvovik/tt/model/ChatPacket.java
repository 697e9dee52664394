/*
 * Packs a HeaderPacket followed by a ChatMessage into one byte array. The constructor creates both
 * parts empty, so serialize works without any other setup.
 */
package com.obvovik.tt.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * A header followed by a chat message
 */
public class ChatPacket implements Packable
{
	public HeaderPacket header;
	public ChatMessage message;
	
	public ChatPacket()
	{
		this.header = new HeaderPacket();
		this.message = new ChatMessage();		
	}
	
	public byte[] serialize() throws IOException 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		byte[] buf = this.header.serialize();
		out.write(buf);
		
		buf = this.message.serialize();
		out.write(buf);
		 
		return out.toByteArray();
	}
}
