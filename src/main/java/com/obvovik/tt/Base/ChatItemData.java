package com.obvovik.tt.Base;

import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ExtendedMessage;

import java.io.Serializable;

public class ChatItemData implements Serializable {
	public SysMessage user = new SysMessage();
	public ChatMessage message = new ChatMessage();
	public ExtendedMessage team = new ExtendedMessage();
}
