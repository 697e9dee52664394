package com.obvovik.tt.model;

import com.obvovik.utils.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/*
 * A user: the logged-in one (AppConfig.currentUser) or a friend, as sl_friends keeps it.
 * Packed for the user data service as sessionId (4 BYTE), sequence (4 BYTE), deviceId (50 BYTE).
 */
public class UserInfoPacket implements Packable, Serializable
{
	public int sessionId;								// user id
	public int sequence;								// friend group, a FriendType value
	public String account = "";							// login name, also the name of the user's folders
	public String nickname = "";						// display name
	public String displayName;							// displayname column of the friends table, apart from nickname
	public String signature = "";
	public String token = "";							// icon URL
	public int status;									// real name verified
	public int code;									// sex
	public String title = "";							// surname
	public String givenName = "";
	public int checksum;								// user type
	public int length;									// online status
	public String mobile = "";
	public String mail = "";
	public TeamMessagePacket payload = new TeamMessagePacket();					// company
	public String deviceId = "";						// local state kept across server updates

	/**
	 * Always 58 bytes: 4 + 4 + 50. Only these three fields are packed; the others are not sent.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(CodecUtils.intToBytes(sessionId), 0, 4);
		out.write(CodecUtils.intToBytes(sequence), 0, 4);
		byte[] _deviceId = deviceId.getBytes();
		// The platform charset's bytes, followed by zero bytes up to 50.
		byte[] deviceId = new byte[50];
		System.arraycopy(_deviceId, 0, deviceId, 0, _deviceId.length);
		out.write(deviceId, 0, 50);
		return out.toByteArray();
	}
}
