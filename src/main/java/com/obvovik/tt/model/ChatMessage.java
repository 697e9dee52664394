/*
 * A chat message record that can be copied, ordered and packed into bytes. serialize writes ids,
 * type and three one-byte flags, then content padded to AppConfig.bufferSize, then the sender
 * packet's bytes, and finally length. timestamp, status, flag, progress, fileName and extra are
 * never written. Ordering through compareTo looks only at receiverId.
 */
package com.obvovik.tt.model;

import com.obvovik.utils.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/*
 * Entity of a chat message
 */
public class ChatMessage implements Packable, Serializable, Comparable
{
	public int ownerId;
	public int receiverId;
	public int msgType;
	public boolean incoming;
	public boolean read;
	public boolean deleted;
	public String content;
	public TextPacket2 sender;
	public int length;
	public int timestamp;
	public int status;
	public int flag;
	public int progress;
	public String fileName;
	public int extra;

	public ChatMessage()
	{
		ownerId = 0;
		receiverId = 0;
		msgType = 0;
		// New messages start as incoming and unread, with an empty sender packet.
		incoming = true;
		read = false;
		deleted = false;
		content = "";
		sender = new TextPacket2();
		length = 0;
		timestamp = 0;
		status = 0;
		flag = 0;
		progress = 0;
		fileName = "";
		extra = 0;
	}

	public ChatMessage copy()
	{
		ChatMessage message = new ChatMessage();
			
		message.ownerId = ownerId ;
		message.receiverId = receiverId ;
		message.msgType = msgType ;
		message.incoming = incoming ;
		message.read = read;
		message.deleted = deleted;
		message.content = content;
		// The copy is shallow for sender: both messages share one TextPacket2, so changing a
		// sender field through either one changes both.
		message.sender = sender;
		message.length = length;
		message.timestamp = timestamp;
		message.status = status;
		message.flag = flag;
		message.progress = progress;
		message.fileName = fileName;
		message.extra = extra;
		
		return message;
	}
	
	@Override
	public byte[] serialize() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
				
		// Layout is ownerId, receiverId and msgType at 4 bytes each, then incoming, read and
		// deleted at 1 byte each (1 or 0), then content. For example, with a bufferSize of 1000
		// the bytes before sender total 1015.
		byte[] _ownerId = CodecUtils.intToBytes(ownerId);				
		byte[] _receiverId = CodecUtils.intToBytes(receiverId);
		byte[] _msgType = CodecUtils.intToBytes(msgType);
		byte[] _incoming = (incoming)? new byte[]{0x01} : new byte[]{0x00};
		byte[] _read = (read)? new byte[]{0x01} : new byte[]{0x00};
		byte[] _deleted = (deleted)? new byte[]{0x01} : new byte[]{0x00};
		// Content is encoded as GB2312 and zero-padded. If the encoded text is longer than
		// AppConfig.bufferSize, arraycopy throws IndexOutOfBoundsException.
		byte[] content = this.content.getBytes("GB2312");			
		// The trailing 4-byte field carries length, although the local is named _msgSeqNo.
		byte[] _msgSeqNo = CodecUtils.intToBytes(length);
		
		//Fill in byte array
		byte[] ownerId = new byte[4];
		byte[] receiverId = new byte[4];
		byte[] msgType = new byte[4];
		byte[] incoming = new byte[1];
		byte[] read = new byte[1];		
		byte[] deleted = new byte[1];
		byte[] chatContent = new byte[AppConfig.bufferSize];
		byte[] msgSeqNo = new byte[4];
		
		//Copy buffer	
		System.arraycopy(_ownerId, 0, ownerId, 0, _ownerId.length);
		System.arraycopy(_receiverId, 0, receiverId, 0, _receiverId.length);
		System.arraycopy(_msgType, 0, msgType, 0, _msgType.length);
		System.arraycopy(_incoming, 0, incoming, 0, _incoming.length);
		System.arraycopy(_read, 0, read, 0, _read.length);
		System.arraycopy(_deleted, 0, deleted, 0, _deleted.length);
		System.arraycopy(content, 0, chatContent, 0, content.length);
		System.arraycopy(_msgSeqNo, 0, msgSeqNo, 0, _msgSeqNo.length);

		out.write(ownerId,0,ownerId.length);
		out.write(receiverId,0,receiverId.length);
		out.write(msgType,0,msgType.length);
		out.write(incoming,0,incoming.length);
		out.write(read,0,read.length);
		out.write(deleted,0,deleted.length);
		out.write(chatContent,0,chatContent.length);
		
		// The sender bytes sit between content and the trailing length field, so their size
		// decides where that field starts.
		byte[] buf = this.sender.serialize();
		out.write(buf);
		out.write(msgSeqNo,0,msgSeqNo.length);			
		return out.toByteArray();	
	}
	
	/**
	 * Ascending by receiverId, except that 0 sorts after any nonzero id. For example, 0 vs 5 gives
	 * 1, 3 vs 5 gives -1, and 0 vs 0 gives 0; timestamp is not consulted.
	 */
	public int compareTime(ChatMessage msg)
	{
		int cp = 0 ;		
		if(this.receiverId != 0 || msg.receiverId != 0 ) 
		{
			if(this.receiverId == 0 && msg.receiverId != 0 ) 
			{
			  cp = 1 ;
			}
			else if(this.receiverId != 0 && msg.receiverId == 0 ) 
			{
			  cp = -1;
			}
			else if( this.receiverId > msg.receiverId) 
			{
			  cp = 1;
			}
			else if( this.receiverId < msg.receiverId) 
			{
			  cp = -1;
			}
			else 
			{
			  cp = 0 ;
			}
		}
		return cp ;
	}

	@Override
	public int compareTo(Object object) 
	{
		// Comparing with anything other than a ChatMessage throws ClassCastException.
		ChatMessage msg = (ChatMessage) object ;     
    	return compareTime(msg);
	}
	
}
