package com.obvovik.tt.model;

import com.obvovik.utils.CodecUtils;

import java.io.ByteArrayOutputStream;

/*
 * The message header BYTE array, composed by:
 * 				String tag;												//8 BYTE
 * 				int code;	   											//4 BYTE
 * 				String sender;	    									//50 BYTE
 * 				String receiver;										//50 BYTE
 * 				public static int headerSize()                          //size of a serialized header
 */
public class HeaderPacket implements Packable
{
	public String tag;									//8 BYTE
	public int code;   									//4 BYTE
	public String sender;    							//50 BYTE
	public String receiver;								//50 BYTE
	
	public HeaderPacket()
	{
		tag = "";
		code = 0;
		sender = "";
		receiver = "";
                 
	}
	
	public byte[] serialize() 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
						
		// Uses the platform default charset; a tag over 8 bytes or names over 50 bytes make
		// arraycopy throw.
		byte[] _tag = tag.getBytes();				
		byte[] _code = CodecUtils.intToBytes(this.code);
		byte[] _sender = this.sender.getBytes();
		byte[] _receiver = this.receiver.getBytes();
		
		//Fill in byte array
		byte[] tag = new byte[8];						
		byte[] code = new byte[4];
		byte[] sender = new byte[50];    
		byte[] receiver = new byte[50];
		
		//Copy buffer	
		System.arraycopy(_tag, 0, tag, 0, _tag.length);							
		System.arraycopy(_code, 0, code, 0, _code.length);
		System.arraycopy(_sender, 0, sender, 0, _sender.length); 
		System.arraycopy(_receiver, 0, receiver, 0, _receiver.length);

		// Total header size is 8+4+50+50 = 112 bytes, whatever the field contents.
		out.write(tag, 0, 8);                       //first 8 BYTE hold the tag
		out.write(code, 0, 4);
		out.write(sender, 0, 50);
		out.write(receiver, 0, 50);
		
		return out.toByteArray();
	}	
	
	/**
	 * Derived by serializing an empty header, so it tracks any change to the field sizes.
	 */
	public static int headerSize()
	{
		HeaderPacket temp = new HeaderPacket();
		return temp.serialize().length;
	}
}
