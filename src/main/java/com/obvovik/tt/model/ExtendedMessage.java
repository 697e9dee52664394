/*
 * A user or team message that can be copied and packed into a fixed-layout byte array. serialize
 * writes ids, sequence, read and deleted flags, padded content, flag, status and a padded file
 * name, in that order. timestamp, length, progress, extra and remark are kept only in memory and
 * are never written.
 */
package com.obvovik.tt.model;

import com.obvovik.utils.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/*
 * A message between users or within a team
 */
public class ExtendedMessage implements Packable, Serializable
{
	public int fromUid;								//USER
	public int toUid;		 						//USER
	public int teamId;								//TEAM: teamID
	public int msgSeq;
	public boolean read;
	public boolean deleted;
	public String content;
	public int flag;
	public int status;
	public String fileName;
	public int timestamp;
	public int length;
	public int progress;
	public int extra;
	public String remark;
	
	
	public ExtendedMessage()
	{
		fromUid = 0;
		toUid = 0;
		teamId = 0;
		msgSeq = 0;
		// read defaults to true here, whereas a new ChatMessage starts unread.
		read = true;
		deleted = false;
		content = "";	
		flag = 0;
		status = 0;
		fileName = "";
		timestamp = 0;
		length = 0;
		progress = 0;
		extra = 0;
		remark = "";
	}

	public ExtendedMessage copy()
	{
		ExtendedMessage message = new ExtendedMessage();
		
		// Every copied field is a primitive or an immutable String, so the copy shares no mutable
		// state with the original.
		message.fromUid = fromUid ;
		message.toUid = toUid ;
		message.teamId = teamId ;
		message.msgSeq = msgSeq ;
		message.read = read;
		message.deleted = deleted;
		message.content = content;
		message.flag = flag;
		message.status = status;
		message.fileName = fileName;
		message.timestamp = timestamp;		
		message.length = length;
		message.progress = progress;		
		message.extra = extra;		
		message.remark = remark;
		
		return message;
	}
	
	@Override
	public byte[] serialize() throws IOException 
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// Layout is fromUid, toUid, teamId and msgSeq at 4 bytes each, read and deleted at 1 byte
		// each, content padded to bufferSize, flag and status at 4 bytes each, and fileName padded
		// to 255. That totals 281 plus bufferSize bytes.
		byte[] _fromUid = CodecUtils.intToBytes(fromUid);				
		byte[] _toUid = CodecUtils.intToBytes(toUid);
		byte[] _teamId = CodecUtils.intToBytes(teamId);		
		byte[] _msgSeqNo = CodecUtils.intToBytes(msgSeq);
		byte[] _read = (read)? new byte[]{0x01} : new byte[]{0x00};
		byte[] _deleted = (deleted)? new byte[]{0x01} : new byte[]{0x00};
		// content and fileName are both encoded as GB2312. Encoded content longer than bufferSize,
		// or a fileName longer than 255 bytes, makes arraycopy throw IndexOutOfBoundsException.
		byte[] content = this.content.getBytes("GB2312");			
		byte[] _flag = CodecUtils.intToBytes(flag);
		byte[] _status = CodecUtils.intToBytes(status);
		byte[] _fileName = this.fileName.getBytes("GB2312");
		
		//Fill in byte array
		byte[] fromUid = new byte[4];
		byte[] toUid = new byte[4];
		byte[] teamId = new byte[4];		
		byte[] msgSeqNo = new byte[4];
		byte[] read = new byte[1];		
		byte[] deleted = new byte[1];
		byte[] chatContent = new byte[AppConfig.bufferSize];
		byte[] flag = new byte[4];
		byte[] status = new byte[4];
		byte[] fileName = new byte[255];
		
		//Copy buffer	
		System.arraycopy(_fromUid, 0, fromUid, 0, _fromUid.length);
		System.arraycopy(_toUid, 0, toUid, 0, _toUid.length);
		System.arraycopy(_teamId, 0, teamId, 0, _teamId.length);		
		System.arraycopy(_msgSeqNo, 0, msgSeqNo, 0, _msgSeqNo.length);
		System.arraycopy(_read, 0, read, 0, _read.length);
		System.arraycopy(_deleted, 0, deleted, 0, _deleted.length);
		System.arraycopy(content, 0, chatContent, 0, content.length);
		System.arraycopy(_flag, 0, flag, 0, _flag.length);
		System.arraycopy(_status, 0, status, 0, _status.length);
		System.arraycopy(_fileName, 0, fileName, 0, _fileName.length);

		out.write(fromUid,0,fromUid.length);
		out.write(toUid,0,toUid.length);
		out.write(teamId,0,teamId.length);
		out.write(msgSeqNo,0,msgSeqNo.length);
		out.write(read,0,read.length);
		out.write(deleted,0,deleted.length);
		out.write(chatContent,0,chatContent.length);
		out.write(flag,0,flag.length);
		out.write(status,0,status.length);
		out.write(fileName,0,fileName.length);
		
		return out.toByteArray();		
	}
}
