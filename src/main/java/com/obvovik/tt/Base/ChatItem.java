/*
 * Represents one entry in a chat list: its type, unread count, per-type state and last message.
 * compareTo orders entries so that sorting puts higher sort keys first.
 */
package com.obvovik.tt.Base;

import com.obvovik.tt.model.ChatType;

import java.io.Serializable;

public class ChatItem implements Serializable, Cloneable, Comparable{

	public int type = ChatType.CONTACT.getValue();
	public int unreadCount = 0;
	public ContactItem contact = new ContactItem();
	public ConfigState official = new ConfigState();
	public ExtendedConfigState team = new ExtendedConfigState();
	public ChatItemData lastMessage = new ChatItemData();
	@Override
	public int compareTo(Object other) {
		// Any argument that is not a ChatItem throws ClassCastException.
		return compareItem((ChatItem)other);
	}
	/**
	 * Orders newest first: a larger sort key returns -1 and sorts earlier. Items without lastMessage
	 * come after items with one; equal keys or both null give 0.
	 */
	public int compareItem(ChatItem another)
	{
		int result = 0;
		if(this.lastMessage != null || another.lastMessage != null)
		{
			if(this.lastMessage == null && another.lastMessage != null)
			{
				result = 1;
			}
			else if(this.lastMessage != null && another.lastMessage == null)
			{
				result = -1;
			}
			else
			{
				if(this.getSortKey() > another.getSortKey())
				{
					result = -1;
				}
				else if(this.getSortKey() < another.getSortKey())
				{
					result = 1;
				}
			}
		}
		return result;
	}

	/**
	 * Picks a field of lastMessage by type. CONTACT uses the friend message's receiverId, OFFICAL
	 * uses the official message time in whole seconds (1,500,000 ms gives 1500), TEAM uses the
	 * teamId, and any other type gives 0. lastMessage must be non-null, which compareItem checks
	 * before calling this.
	 */
	public int getSortKey()
	{
		int key = 0;
		if(this.type == ChatType.CONTACT.getValue())
		{
			key = this.lastMessage.friendMessage.receiverId; 
		}
		else if(this.type == ChatType.OFFICAL.getValue())
		{
			key = (int)(this.lastMessage.officialMessage.time.getTime()/1000); 
		}
		else if(this.type == ChatType.TEAM.getValue())
		{
			key = this.lastMessage.teamMessage.teamId; 
		}
		return key;
	}
	
}
