/*
 * Packs a HeaderPacket followed by a UserInfoPacket into one byte array. The constructor creates
 * both parts empty, so serialize works without any other setup.
 */
package com.obvovik.tt.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * A header followed by a user info body
 */
public class CompositePacket implements Packable
{
	public HeaderPacket header;
	public UserInfoPacket body;
	
	public CompositePacket()
	{
		this.header = new HeaderPacket();
		this.body = new UserInfoPacket();		
	}
	
	public byte[] serialize() throws IOException 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		byte[] buf = this.header.serialize();
		out.write(buf);
		
		buf = this.body.serialize();
		out.write(buf);
		 
		return out.toByteArray();
	}
}
