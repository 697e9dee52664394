/*
 * Adapter for the chat list that adds per-message-type behaviour to the rows built by ChatAdapter.
 * getView lets the superclass build or recycle the row. It then takes the holder from the view tag
 * according to the message type and direction, fills in incoming avatars and makes the avatar open
 * a profile. claimRedPacket sends a server request through the shared handler. openRedPacket marks
 * a red packet opened in memory and in the MessageStore, then opens its page in the web browser.
 * markMessageRead adjusts progress and saves the message. The position field is shared and is
 * overwritten by each of these actions.
 */
package com.obvovik.tt.View.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.View.ProfileActivity;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.ServerRequests;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.util.List;

/**
 * Chat message adapter: binds avatars, touch handling and red packet actions for each message type
 */
public class ChatMsgAdapter extends ChatAdapter 
{
	/**
	 * Handed to each OpenRedPacketThread that claimRedPacket starts.
	 */
	public Handler	handler;
	
	public ChatMsgAdapter(Context context, ChatItem chatItem, List<ChatMessage> messages, Handler handler) {
		
		super(context, chatItem, messages);		
		this.handler=handler;
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int arg0) 
	{
		return super.getItem(arg0);
	}

	@Override
	public long getItemId(int position) 
	{
		return super.getItemId(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{		
		// The row's tag must already hold the holder class that the casts below expect for this
		// message's type and direction, otherwise the cast throws ClassCastException.
		View view = super.getView(position, convertView, parent);
		BaseHolder holder = null;
		final ChatMessage message = messages.get(position);
		/** 
		 * Pick the holder type matching the message type and direction
		 */
		if (message.msgType == MessageType.RED_PACKET_MSG.getValue() || message.msgType == MessageType.RED_PACKET_TRANSMIT_MSG.getValue())
		{
			// Plain and transmitted red packets both use the red packet holders, with a separate
			// holder class for incoming and outgoing rows.
			if(message.incoming) 
			{
				holder = (IncomingRedPacketHolder)view.getTag();
			} 
			else 
			{
				holder = (OutgoingRedPacketHolder)view.getTag();
			} 
		}
		else
		{
			// News rows reuse the file holders. Any type not listed here, such as COMMON_CHAT_MSG
			// or VIDEO_CHAT_MSG, falls through to the text holders.
			if(message.msgType == MessageType.PHOTO_CHAT_MSG.getValue())
			{
				if(message.incoming) 
				{
					holder = (IncomingPhotoHolder)view.getTag();
				} 
				else 
				{
					holder = (OutgoingPhotoHolder)view.getTag();
				} 
			}
			else if(message.msgType == MessageType.FILE_CHAT_MSG.getValue())
			{
				if(message.incoming) 
				{
					holder = (IncomingFileHolder)view.getTag();
				} 
				else 
				{
					holder = (OutgoingFileHolder)view.getTag();
				}
			}
			else if(message.msgType == MessageType.VOICE_CHAT_MSG.getValue())
			{
				if(message.incoming) 
				{
					holder = (IncomingVoiceHolder)view.getTag();
				} 
				else 
				{
					holder = (OutgoingVoiceHolder)view.getTag();
				} 
			}
			else if(message.msgType == MessageType.NEWS_CHAT_MSG.getValue())
			{
				if(message.incoming) 
				{
					holder = (IncomingFileHolder)view.getTag();
				} 
				else 
				{
					holder = (OutgoingFileHolder)view.getTag();
				} 
			}
			else if(message.msgType == MessageType.NEWS_CHAT_MSG.getValue())
			{
				if(message.incoming) 
				{
					holder = (IncomingFileHolder)view.getTag();
				} 
				else 
				{
					holder = (OutgoingFileHolder)view.getTag();
				} 
			}
			else
			{
				if(message.incoming) 
				{
					holder = (IncomingTextHolder)view.getTag();
				} 
				else 
				{
					holder = (OutgoingTextHolder)view.getTag();
				} 
			}		
		}
		// Only incoming rows get an avatar set here. The contact's stored bytes are decoded again
		// on every bind, and DEFAULT_AVATAR is used when none are stored.
		if(message.incoming) 
		{
			if(chatItem.contact.avatar != null)
				holder.avatar.setImageBitmap(BitmapUtil.decodeBytes(chatItem.contact.avatar));
			else
				holder.avatar.setImageBitmap(MainActivity.DEFAULT_AVATAR); 	
		}
		
		//jump to corresponding user's profile view after click the avatar image in chat list
		holder.avatar.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{						
				// A new listener is attached on every getView and captures this row's message, so
				// a recycled view always acts on the message it currently shows.
				if(message.incoming) 
				{
					//jump to current chat user's profile
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("withitem", chatItem);
					context.startActivity(intent);
				} 
				else 
				{
					//jump to self user's profile
					ChatItem item = new ChatItem();
					// The user's own profile is opened with a CONTACT-type item built from
					// AppConfig.currentUser. Avatar bytes are read from the cached user icon file
					// only when that file exists; otherwise the avatar is left unset.
					item.type = ChatType.CONTACT.getValue();
					item.contact.userInfo = AppConfig.currentUser;									
					String avatarPath = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
					if(new File(avatarPath).exists())
					{
						File file = new File(avatarPath);
						item.contact.avatar = BitmapUtil.fileToBytes(file);
					} 
					Intent intent = new Intent(context, ProfileActivity.class);
					intent.putExtra("withitem", item);
					context.startActivity(intent);
				}
			}
		});
		return view;
	}
	
	@Override
	public void bindListeners(View view, int position)
	{
		// markMessageRead(readPosition) stores readPosition into this.position, so both touch
		// listeners below are created with readPosition.
		this.position = position;		
		markMessageRead(readPosition);					 
		showPopupAt(view);	

		bubbleView.setOnTouchListener(new TouchListener(context, this.position));
		rootView.setOnTouchListener(new TouchListener(context, this.position));		
	}
	

	/** 
	 * Open the red packet of the message at the given position
	 */
	@Override
	public void claimRedPacket(final View view, int position)
	{
		// The position is stored before the request starts, so getPosition reports the message
		// being claimed. The request carries that message's sender dealId and the current user's
		// account.
		this.position = position;
		new ServerRequests.OpenRedPacketThread(context, handler, messages.get(position).sender.dealId, AppConfig.currentUser.account).start();
	}
		
	
	/** 
	 * Mark the red packet opened and show its transfer page in the web browser
	 */		
	@Override
	public void openRedPacket(final View view, int position)
	{
		// The progress dialog is shown and dismissed within this one call on every path. When
		// dealUrl is empty, nothing else happens.
		this.position = position;		
		SVProgressHUD dialog = new SVProgressHUD(context);
		dialog.show();
		String url = this.messages.get(position).sender.dealUrl;
		if(!TextUtils.isEmpty(url))
		{
			// copy() shares the sender object, so every copy of this message also sees the new
			// flag.
			this.messages.get(position).sender.dealFlag = TeamNotifyType.RPOPENED.getValue();					//Set the code to "RPOPENED" to be opened
			MessageStore.getInstance(context).markRedPacketOpenedByUrl(url);			//Mark opened in the store
			// The list is refreshed before the browser starts, so the row already shows its opened
			// state when the user returns.
			notifyDataSetChanged();
			//Launch the web browser to transfer the red packet
			Intent intent = new Intent(context, MyWebBrowserActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", "转赠红包");
			context.startActivity(intent);			
		}
		dialog.dismiss();
	}



	/** 
	 * Update the message at the given position and save it to the store
	 */		
	@Override
	public void markMessageRead(int position)
	{
		// Incoming file messages always get progress 1; incoming voice messages get it only while
		// still at 0. For example, voice progress 0 becomes 1, while progress 2 stays 2. Every
		// non-null message is then saved and the list is refreshed, even when nothing changed.
		this.position = position;		
		ChatMessage chatMessage = messages.get(position);
		if(chatMessage != null)
		{
			if(chatMessage.incoming)		
			{
				if(chatMessage.msgType == MessageType.FILE_CHAT_MSG.getValue() || (chatMessage.msgType == MessageType.VOICE_CHAT_MSG.getValue() && chatMessage.progress == 0)) 
				{					
					// This is the same object as chatMessage, so the store update below saves the
					// new progress.
					messages.get(position).progress = 1;				
				}
			}	
			MessageStore.getInstance(context).updateChatMessageContent(chatMessage);
			notifyDataSetChanged();
		}
	}
		
	/** 
	 * Get current view position
	 */	
	public int getPosition()
	{
		// Holds the index most recently stored by claimRedPacket, openRedPacket or
		// markMessageRead; right after bindListeners it is readPosition.
		return position;
	}
	
}
