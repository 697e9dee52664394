/*
 * Serializable holder with one pre-built message of each kind (official, friend and team), so none
 * of them starts out null.
 */
package com.obvovik.tt.Base;

import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ExtendedMessage;

import java.io.Serializable;

public class ChatItemData implements Serializable {
	public SysMessage officialMessage = new SysMessage();
	public ChatMessage friendMessage = new ChatMessage();
	public ExtendedMessage teamMessage = new ExtendedMessage();
}
