/*
 * Packs title, subject, version and remark into a 50-byte title, a 50-byte subject, a 4-byte
 * version and a 50-byte remark. That is 154 bytes in all, zero-padded and encoded with the
 * platform default charset. version starts at 1.
 */
package com.obvovik.tt.model;

import com.obvovik.utils.CodecUtils;

import java.io.ByteArrayOutputStream;

/*
 *  Title, subject, version and remark packed into fixed-size fields
 */
public class TextPacket implements Packable
{
	public String title;
	public String subject;
	public int version;
	public String remark;
	
	
	public TextPacket()
	{
		title = "";
		subject = "";
		version = 1;
		remark = "";		
	}

	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	@Override
	public byte[] serialize()
	{	
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		byte[] _title = this.title.getBytes();
		byte[] _subject = this.subject.getBytes();
		byte[] _remark = this.remark.getBytes();
		
		//Fill in byte array
		byte[] title = new byte[50];
		byte[] subject = new byte[50];
		byte[] remark = new byte[50];
				        
		//Copy
		System.arraycopy(_title, 0, title, 0, _title.length);
		// Any of the three strings encoding to more than 50 bytes makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(_subject, 0, subject, 0, _subject.length);
		System.arraycopy(_remark, 0, remark, 0, _remark.length);
		
	    out.write(title,0,50);
	    out.write(subject,0,50);
	    // version is written between subject and remark, which is not the order of the text fields
	    // above.
	    byte[] buf = CodecUtils.intToBytes(this.version);
	    out.write(buf,0,4);
	    out.write(remark,0,50);	     
		return out.toByteArray();
	}
}
