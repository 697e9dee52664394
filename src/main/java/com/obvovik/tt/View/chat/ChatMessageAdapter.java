/*
 * Adds per-sender avatars and names, profile navigation, red packet claiming and opening, and
 * read-state updates to the shared chat adapter. getView lets the base class build the row, picks
 * the row's holder type from the message type and direction, finds the sender with findContact,
 * and fills avatar and name for incoming rows. bindListeners, claimRedPacket, openRedPacket and
 * markMessageRead each store the touched row in the inherited position field, which getPosition
 * returns, so the latest of these calls decides what it reports. Red packet results come back
 * through the handler given to the constructor.
 */
package com.obvovik.tt.View.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.View.MyWebBrowserActivity;
import com.obvovik.tt.View.ProfileActivity;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.async.ServerRequests.OpenRedPacketThread;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.model.TeamNotifyType;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.util.List;

public class ChatMessageAdapter extends ChatAdapter {


    /**
     * findContact searches this list on every bind, so it must be non-null.
     */
    public List<ContactItem> contacts;
    /**
     * Receives the results of the OpenRedPacketThread started by claimRedPacket.
     */
    public Handler handler;

    public ChatMessageAdapter(Context context, ChatItem chatItem, List<ChatMessage> messages, List<ContactItem> contactItems, Handler handler) {
        super(context, chatItem, messages);
        this.contacts = contactItems;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The base adapter inflates or recycles the row and sets its tag, which must match the
        // holder class chosen below for the same type and direction.
        view = super.getView(position, view, parent);

        ChatMessage item = messages.get(position);
        ContactItem contact = findContact(item);

        BaseHolder holder = null;

        // For example, an incoming photo message casts the tag to IncomingPhotoHolder. News
        // messages reuse the file holders, and any type not listed falls to the text holders.
        if (item.msgType == MessageType.RED_PACKET_MSG.getValue() || item.msgType == MessageType.RED_PACKET_TRANSMIT_MSG.getValue()) {
            if (item.incoming)
                holder = (IncomingRedPacketHolder) view.getTag();
            else
                holder = (OutgoingRedPacketHolder) view.getTag();
        } else if (item.msgType == MessageType.PHOTO_CHAT_MSG.getValue()) {
            if (item.incoming)
                holder = (IncomingPhotoHolder) view.getTag();
            else
                holder = (OutgoingPhotoHolder) view.getTag();
        } else if (item.msgType == MessageType.VOICE_CHAT_MSG.getValue()) {
            if (item.incoming)
                holder = (IncomingVoiceHolder) view.getTag();
            else
                holder = (OutgoingVoiceHolder) view.getTag();
        } else if (item.msgType == MessageType.FILE_CHAT_MSG.getValue()) {
            if (item.incoming)
                holder = (IncomingFileHolder) view.getTag();
            else
                holder = (OutgoingFileHolder) view.getTag();
        } else if (item.msgType == MessageType.NEWS_CHAT_MSG.getValue()) {
            if (item.incoming)
                holder = (IncomingFileHolder) view.getTag();
            else
                holder = (OutgoingFileHolder) view.getTag();
        } else if (item.msgType == MessageType.NEWS_CHAT_MSG.getValue()) {
            if (item.incoming)
                holder = (IncomingFileHolder) view.getTag();
            else
                holder = (OutgoingFileHolder) view.getTag();
        } else {
            if (item.incoming)
                holder = (IncomingTextHolder) view.getTag();
            else
                holder = (OutgoingTextHolder) view.getTag();
        }


        // findContact never returns null, so this block runs for every row, with an empty
        // ContactItem when no sender matched.
        if (contact != null) {
            if (item.incoming) {

                // Missing and undecodable avatar bytes both fall back to the shared default
                // avatar.
                if (contact.avatar != null) {
                    Bitmap bitmap = BitmapUtil.decodeBytes(contact.avatar);
                    if (bitmap != null) {
                        holder.avatar.setImageBitmap(bitmap);
                    } else {
                        holder.avatar.setImageBitmap(MainActivity.DEFAULT_AVATAR);
                    }
                } else {
                    holder.avatar.setImageBitmap(MainActivity.DEFAULT_AVATAR);
                }

                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(contact.userInfo.nickname);

            }
            // Tapping the avatar opens ProfileActivity with a CONTACT ChatItem. Incoming rows pass
            // the sender's contact, and outgoing rows pass the current user plus the cached icon
            // file's bytes when that file exists.
            holder.avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (item.incoming) {
                        ChatItem contactItem = new ChatItem();
                        contactItem.type = ChatType.CONTACT.getValue();
                        contactItem.contact = contact;
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("withitem", contactItem);
                        context.startActivity(intent);
                    } else {
                        ChatItem contactItem = new ChatItem();
                        contactItem.type = ChatType.CONTACT.getValue();
                        contactItem.contact.userInfo = AppConfig.currentUser;
                        String path = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
                        File avatarFile = new File(path);
                        if (avatarFile.exists()) {
                            avatarFile = new File(path);
                            contactItem.contact.avatar = BitmapUtil.fileToBytes(avatarFile);
                        }
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("withitem", contactItem);
                        context.startActivity(intent);
                    }
                }
            });

        }

        return view;
    }


    /**
     * Returns the row stored by the most recent of bindListeners, claimRedPacket, openRedPacket or
     * markMessageRead.
     */
    public int getPosition() {
        return position;
    }

    // Returns the last contact whose user id matches the message owner, or an empty contact
    private ContactItem findContact(ChatMessage item) {

        ContactItem contact = new ContactItem();
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).userInfo.sessionId == item.ownerId) {
                contact = contacts.get(i);
            }
        }

        return contact;
    }

    @Override
    public void bindListeners(View view, int position) {
        // The row is stored first so that popup actions taken later apply to it. The popup is
        // shown at the anchor view and then at the pressed view, and the bubble and root views
        // both get touch listeners bound to this row.
        this.position = position;
        showPopupAt(anchorView);
        showPopupAt(view);

        bubbleView.setOnTouchListener(new TouchListener(context, position));
        rootView.setOnTouchListener(new TouchListener(context, position));
    }

    @Override
    public void claimRedPacket(View view, final int position) {

        ChatMessage item = messages.get(position);
        // Claiming is allowed for incoming packets and for outgoing ones marked read. Otherwise a
        // short toast says the packet was not sent successfully and can't be claimed yet.
        if (item.read || item.incoming) {
            this.position = position;
            // The thread gets the packet's dealId and the current account, and its outcome reaches
            // the handler given to the constructor.
            OpenRedPacketThread thread = new OpenRedPacketThread(context, handler,
                    messages.get(position).sender.dealId, AppConfig.currentUser.account);
            thread.start();

        } else {
            Toast.makeText(context, "红包未发送成功，还不能领取！", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void openRedPacket(View view, int position) {

        this.position = position;
        // The progress HUD is shown and dismissed within this same call.
        final com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD mProgressHud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(context);
        mProgressHud.show();
        ChatMessage message = messages.get(position);
        String addUrl = message.sender.dealUrl;
        // With an empty dealUrl nothing changes. Otherwise the packet is marked opened in
        // MessageStore by dealId, the in-memory dealFlag becomes RPOPENED, and the list redraws
        // before the browser opens the URL.
        if (!TextUtils.isEmpty(addUrl)) {
            String teamId = message.sender.dealId;
            MessageStore.getInstance(context).markTeamRedPacketOpened(teamId);
            messages.get(position).sender.dealFlag = TeamNotifyType.RPOPENED.getValue();
            notifyDataSetChanged();
            Intent intent = new Intent(context, MyWebBrowserActivity.class);
            intent.putExtra("url", addUrl);
            intent.putExtra("title", "转赠红包");
            context.startActivity(intent);
        }

        mProgressHud.dismiss();

    }

    @Override
    public void markMessageRead(int position) {
        this.position = position;
        ChatMessage item = messages.get(position);
        if (item != null) {
            if (item.incoming) {
                // Incoming file messages always get progress 1, while incoming voice messages get
                // it only when progress is 0, so an existing voice progress stays as it is.
                if (item.msgType == MessageType.FILE_CHAT_MSG.getValue()
                        || (item.msgType == MessageType.VOICE_CHAT_MSG.getValue() && item.progress == 0)) {
                    messages.get(position).progress = 1;
                }
            }

            // Built after the progress change, so extra carries the new value; for example, an
            // unplayed incoming voice message is stored with extra 1. flag takes the message
            // length.
            ExtendedMessage msg_info = new ExtendedMessage();
            msg_info.flag = item.length;
            msg_info.extra = item.progress;
            msg_info.content = item.content;
            MessageStore.getInstance(context).updateTeamMessageContent(msg_info);
            notifyDataSetChanged();
        }
    }
}
