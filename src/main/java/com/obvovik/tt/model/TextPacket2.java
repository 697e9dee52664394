package com.obvovik.tt.model;

import com.obvovik.utils.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/*
 * The red-packet part of a chat message:
 * 				int dealFlag;		//4 BYTE, a TeamNotifyType value
 * 				String dealId;		//50 BYTE, packet number
 * 				String dealUrl;		//200 BYTE
 * 				String extraValue;	//50 BYTE
 */
public class TextPacket2 implements Packable, Serializable
{
	public int dealFlag = 0;
	public String dealId = "";
	public String dealUrl = "";
	public String extraValue = "";

	/**
	 * Always 304 bytes: 4 + 50 + 200 + 50.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(CodecUtils.intToBytes(dealFlag), 0, 4);
		write(out, dealId, 50);
		write(out, dealUrl, 200);
		write(out, extraValue, 50);
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text, int size)
	{
		byte[] bytes = text.getBytes();
		byte[] field = new byte[size];
		// Longer text is cut at size bytes, which can split a multi-byte character. Shorter text
		// is followed by zero bytes.
		System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, size));
		out.write(field, 0, size);
	}
}
