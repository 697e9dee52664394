/*
 * Numeric codes for message kinds, grouped by hundreds: 1xx user, 2xx and 3xx chat, 4xx team, and
 * 999 heartbeat. getValue is what gets compared with ChatMessage.msgType, and toString returns the
 * same code as decimal text, for example "310" for RED_PACKET_MSG.
 */
package com.obvovik.tt.model;

/** 
 *
 * Message Type Enum
 *
 */
public enum MessageType
{
	// user
	VERIFYUSERDATA(100),
	SENDSTATUSDATA(101),
    DOWNCHATDATA(102),
    // chat
	SENDCHATDATA(200),
	SENDREADEDDATA(201),
	COMMON_CHAT_MSG(300),     
    ENCRYPT_CHAT_MSG(301),
    DEAL_CHAT_MSG(302),   
    INNER_CHAT_MSG(303),
    NEWS_CHAT_MSG(304),
    RED_PACKET_MSG(310),    //Red Packet message
    RED_PACKET_TRANSMIT_MSG(315),
    RED_PACKET_OPENED_MSG(320),    //Red Packet Opened message
    FILE_CHAT_MSG(330),
    PHOTO_CHAT_MSG(331),
    VOICE_CHAT_MSG(332),
    VIDEO_CHAT_MSG(333),
    // team
    SENDTEAMCHATDATA(400),
    SENDTEAMREADEDDATA(401),
    // heart beat
    HEART_BEAT_MSG(999);
    
    private int value;
    
    MessageType(final int value) {
        this.value = value;
    }
    
       public String toString() {
           return String.valueOf(value);
       }
       
	    public int getValue() {
	    		return value;
	    }	    
}
