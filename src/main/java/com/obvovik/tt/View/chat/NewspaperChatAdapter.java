/*
 * Chat adapter for official accounts that turns message content into news lists inside the chat
 * bubble. getView lets the base class build the row and returns red packet rows unchanged.
 * Otherwise it embeds a news list, for NEWSPAPER accounts or for content that parses as XML with a
 * body root, or it renders the content as text with face and emoji spans. addNewsList builds the
 * list view, attaches it to the row's chatpop_container, sizes it, and wires long presses to the
 * same popup that bindListeners-style handling uses for other rows.
 */
package com.obvovik.tt.View.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.NewsDetailListView;
import com.obvovik.tt.Base.NewsListView;
import com.obvovik.tt.R;
import com.obvovik.tt.Utils.FaceUtils;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ContentType;
import com.obvovik.tt.model.MessageType;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.AppUtils;
import com.obvovik.utils.ListViewUtil;

import java.util.List;

import org.w3c.dom.Element;

public class NewspaperChatAdapter extends ChatAdapter {

    /**
     * Used by addNewsList and by the face span conversions.
     */
    private Context context;


    public NewspaperChatAdapter(Context context, ChatItem chatItem, List<ChatMessage> messages) {
        super(context, chatItem, messages);
        this.context = context;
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
        view = super.getView(position, view, parent);

        ChatMessage item = messages.get(position);
        IncomingTextHolder incomingHolder = null;
        OutgoingTextHolder outgoHolder = null;

        // Red packet rows keep their own holders; the text holders stay unset for them
        if (item.msgType == MessageType.RED_PACKET_MSG.getValue()) {
            if (item.incoming) {
                IncomingRedPacketHolder redPacketHolder = (IncomingRedPacketHolder) view.getTag();
            } else {
                OutgoingRedPacketHolder redPacketHolder = (OutgoingRedPacketHolder) view.getTag();
            }

        } else {
            if (item.incoming)
                incomingHolder = (IncomingTextHolder) view.getTag();
            else
                outgoHolder = (OutgoingTextHolder) view.getTag();
        }

        // red packet rows are drawn by the base adapter alone
        if (incomingHolder == null && outgoHolder == null) {
            return view;
        }

        // NEWSPAPER accounts always get the news list, with no check on whether the content
        // parses.
        if (chatItem.official.config.type == ContentType.NEWSPAPER.value()) {

            if (item.incoming) {
                incomingHolder.avatar.setVisibility(View.GONE);
                incomingHolder.contentText.setVisibility(View.GONE);
            } else {
                outgoHolder.avatar.setVisibility(View.GONE);
                outgoHolder.contentText.setVisibility(View.GONE);
            }

            addNewsList(view, item.content, item.receiverId, position);
        } else {
            // Other accounts get a news list only when parseXml returns a root named body. A
            // parsed root with any other name leaves the row as the base class drew it.
            Element domElement = AppUtils.parseXml(item.content);
            if (domElement != null) {
                if (domElement.getNodeName().equals("body")) {
                    if (item.incoming) {
                        incomingHolder.avatar.setVisibility(View.GONE);
                        incomingHolder.contentText.setVisibility(View.GONE);
                    } else {
                        outgoHolder.avatar.setVisibility(View.GONE);
                        outgoHolder.contentText.setVisibility(View.GONE);
                    }

                    addNewsList(view, item.content, item.receiverId, position);
                }
            } else {
                // Unparsed content goes through three FaceUtils passes. Incoming rows still get
                // the raw text through setHtmlText, while outgoing rows get the converted span.
                String message = item.content;
                Spannable span_pc = new SpannableStringBuilder(message);
                span_pc = FaceUtils.facestring_pc(span_pc, context);
                span_pc = FaceUtils.emojicodestring(span_pc, context);
                span_pc = FaceUtils.facestring(span_pc, context);
                Log.d("tt", "消息内容=" + message);

                if (item.incoming)
                    incomingHolder.contentText.setHtmlText(message);
                else
                    outgoHolder.contentText.setText(span_pc);
            }
        }

        return view;
    }

    private void addNewsList(View view, String domElement, int receiverId, final int position) {

        // NewsListView builds its items from the content string. If the first item has a positive
        // invoiceCount, a NewsDetailListView over the same items replaces it.
        ListView listView = new NewsListView(context, domElement, receiverId);
        List<NewsListView.NewsItem> itemList = ((NewsListView) listView).getDataList();
        // An empty item list keeps the plain NewsListView.
        if(itemList.size()>0) {
            if (itemList.get(0).invoiceCount > 0) {
                listView = new NewsDetailListView(context, itemList, receiverId);
            }
        }

        listView.setSelector(R.drawable.list_layout_selector_newspaper);
        RelativeLayout layoutPopup = (RelativeLayout) view.findViewById(R.id.chatpop_container);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The list fills the container's width and wraps its height, and the container's
        // background and padding switch to the newspaper style.
        layoutPopup.addView(listView, params);
        layoutPopup.setBackgroundResource(R.drawable.newspaper_pop_selector);
        layoutPopup.setPadding(0, 0, 0, 0);

        ListViewUtil.setListViewHeight(listView);

        LinearLayout.LayoutParams popupParams = (LinearLayout.LayoutParams) layoutPopup.getLayoutParams();
        // Each side margin is 10 base units scaled by density and scaleX, truncated to int; for
        // example, density 2 and scaleX 1.5 give 30 px per side.
        popupParams.leftMargin = (int) (ttapplication.BASE_DENSITY * 10 * ttapplication.scaleX);
        popupParams.rightMargin = (int) (ttapplication.BASE_DENSITY * 10 * ttapplication.scaleX);
        layoutPopup.setLayoutParams(popupParams);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position1, long id) {
                // Uses the chat row's position rather than the tapped news item, so popup actions
                // apply to the whole message.
                final int pos = position;
                showPopupAt(anchorView);
                showPopupAt(view);

                bubbleView.setOnTouchListener(new TouchListener(context, pos));
                rootView.setOnTouchListener(new TouchListener(context, pos));

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }
}
