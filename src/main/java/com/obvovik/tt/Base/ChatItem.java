package com.obvovik.tt.Base;

import com.obvovik.tt.model.ChatType;

import java.io.Serializable;

public class ChatItem implements Serializable, Cloneable, Comparable{

	public int chatType = ChatType.CONTACT.getValue();
	public int count = 0;
	public ContactItem session = new ContactItem();
	public ConfigState contact = new ConfigState();
	public ExtendedConfigState team = new ExtendedConfigState();
	public ChatItemData entry = new ChatItemData();
	@Override
	public int compareTo(Object arg0) {
		return compareItem((ChatItem)arg0);
	}
	/**
	 * Orders newest first: a larger sort key returns -1 and sorts earlier. Items without entry
	 * come after items with one; equal keys or both null give 0.
	 */
	public int compareItem(ChatItem another)
	{
		int result = 0;
		if(this.entry != null || another.entry != null)
		{
			if(this.entry == null && another.entry != null)
			{
				result = 1;
			}
			else if(this.entry != null && another.entry == null)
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
	 * Key is in seconds, so the OFFICAL date's milliseconds are divided, e.g. 1500000000000
	 * becomes 1500000000. Any other chat type yields 0.
	 */
	public int getSortKey()
	{
		int key = 0;
		if(this.chatType == ChatType.CONTACT.getValue())
		{
			key = this.entry.contact.lastMessageTime; 
		}
		else if(this.chatType == ChatType.OFFICAL.getValue())
		{
			key = (int)(this.entry.user.lastMessageTime.getTime()/1000); 
		}
		else if(this.chatType == ChatType.TEAM.getValue())
		{
			key = this.entry.team.lastMessageTime; 
		}
		return key;
	}
	
}
