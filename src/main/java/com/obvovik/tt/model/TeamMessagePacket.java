/*
 * Packs a team message into fixed-size fields: code and length at 4 bytes each, then operator,
 * target, content and extra padded to 255, 255, 1000 and 255 bytes. The result is always 1773
 * bytes, with shorter values zero-padded.
 */
package com.obvovik.tt.model;

import com.obvovik.utils.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/*
 * Team message: code, length, operator, target, content and extra in fixed-size fields
 */
public class TeamMessagePacket implements Packable, Serializable
{
	public int code;
	public int length;
	public String operator;
	public String target;
	public String content;
	public String extra;
	
	public TeamMessagePacket()
	{
		code = 0;
		length = 0;
		operator = "";
		target = "";
		content = "";
		extra = "";
	}


	public byte[] serialize() throws UnsupportedEncodingException 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		byte[] _code = CodecUtils.intToBytes(code);
		byte[] _length = CodecUtils.intToBytes(length);
		// Only operator is encoded as GB2312; target, content and extra use the platform default
		// charset. Any value whose encoded bytes exceed its slot makes arraycopy throw
		// IndexOutOfBoundsException.
		byte[] _operator = this.operator.getBytes("GB2312");
		byte[] _target = this.target.getBytes();
		byte[] _content = this.content.getBytes();
		byte[] _extra = this.extra.getBytes();
		
		//Fill in byte array
		byte[] code = new byte[4];
		byte[] length = new byte[4];
		byte[] operator = new byte[255];
		byte[] target = new byte[255];
		byte[] content = new byte[1000];
		byte[] extra = new byte[255];
		
		//Copy buffer	
		System.arraycopy(_code, 0, code, 0, _code.length);
		System.arraycopy(_length, 0, length, 0, _length.length);
		System.arraycopy(_operator, 0, operator, 0, _operator.length);
		System.arraycopy(_target, 0, target, 0, _target.length);
		System.arraycopy(_content, 0, content, 0, _content.length);
		System.arraycopy(_extra, 0, extra, 0, _extra.length);
		
		out.write(code,0,code.length);
		out.write(length,0,length.length);
		out.write(operator,0,operator.length);
		out.write(target,0,target.length);
		out.write(content,0,content.length);
		out.write(extra,0,extra.length);		
		return out.toByteArray();
	}
}
