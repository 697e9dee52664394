/*
 * Shows the conversation list: one row per official account, team and contact with stored
 * messages, read from MessageStore. onResult receives MainActivity's broadcasts. It either sets a
 * status banner or calls load, which stores any new system messages and rebuilds the list on a
 * worker thread. The worker posts the sorted list to loadHandler, which swaps it in on the
 * handler's thread, recomputes the unread total and refreshes the tab badge. Tapping a row opens
 * the chat screen that matches the row's type.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.jsapi.core.Urls;
import com.obvovik.tt.R;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ResultCallback;
import com.obvovik.tt.Base.SysMessage;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatMessage;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.ContentType;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The conversation list, page 0 of MainActivity: one row per official account, team and friend
 * that has messages in the store, newest first. MainActivity hands it the app's broadcasts through
 * onResult; the list is then read again from the store, which the senders have already written.
 */
public class MessageFragment extends Fragment implements ResultCallback {

	/**
	 * Message code the worker thread in load posts to loadHandler; handleMessage ignores any other
	 * code.
	 */
	private static final int LOADED_WHAT = 100;

	private Context context;
	private List<ChatItem> items = new ArrayList<ChatItem>();
	private MessageAdapter adapter;
	private TextView stateView;
	private String stateText = null;

	/**
	 * Receives the list built in load. It replaces items, sums every row's unreadCount into
	 * MessageStore.syncing for the tab badge, and updates the adapter if the view has been
	 * created.
	 */
	private Handler loadHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == LOADED_WHAT) {
				// arg1 carries the number of system messages load has just saved, so a sound plays
				// only when at least one is new.
				if (msg.arg1 > 0) playSound();
				items = (List<ChatItem>) msg.obj;
				int unread = 0;
				for (ChatItem item : items) unread += item.unreadCount;
				MessageStore.syncing = unread;
				if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).updateTabBadge(MainActivity.TAB_MESSAGE);
				// The adapter is null until onCreateView runs; items is still replaced, and
				// onCreateView builds its adapter from it.
				if (adapter != null) {
					adapter.setMessages(items);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The application context is kept because the worker thread in load outlives this
		// fragment's attachment to any one activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_message, container, false);
		stateView = (TextView) rootView.findViewById(R.id.no_net_title);
		// Applies any status that onResult set before the view existed.
		showState(stateText);
		ListView listView = (ListView) rootView.findViewById(R.id.mainlist);
		adapter = new MessageAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openChat((ChatItem) adapter.getItem(position));
			}
		});
		load(null);
		return rootView;
	}

	@Override
	public void onResult(Object result) {
		// Network and reconnect strings only change the banner. Any other string reloads the list,
		// and the login-finished string also clears the banner.
		if (result instanceof String) {
			String message = result.toString();
			if (MainActivity.NO_LOGIN_NO_NET.equals(message)) {
				showState("当前网络不可用，请检查网络设置");
			} else if (MainActivity.RECONNECT_PROGRESS_START.equals(message)) {
				showState("正在连接...");
			} else if (MainActivity.RECONNECT_PROGRESS_END.equals(message)) {
				showState(null);
			} else {
				if (MainActivity.OK_LOGIN_DOWN_DATA.equals(message)) showState(null);
				load(null);
			}
		} else if (result != null && result.getClass().isArray()) {
			// System messages arrive from the server only here and are stored by this list; chat
			// and team messages were stored by their connections before the broadcast.
			List<SysMessage> received = new ArrayList<SysMessage>();
			// Set if any chat or team message in the batch is unread, deleted team messages
			// excepted; only these trigger the sound here.
			boolean incoming = false;
			for (Object object : (Object[]) result) {
				if (object instanceof SysMessage) received.add((SysMessage) object);
				else if (object instanceof ChatMessage) incoming |= !((ChatMessage) object).read;
				else if (object instanceof ExtendedMessage) incoming |= !((ExtendedMessage) object).read && !((ExtendedMessage) object).deleted;
			}
			if (incoming) playSound();
			// An empty list is passed as null so load always reloads, rather than returning early
			// because nothing was added.
			load(received.isEmpty() ? null : received);
		} else {
			load(null);
		}
	}

	/**
	 * Stores the new system messages, if any, and reads the list again off the UI thread. With
	 * only known system messages given, nothing changed and the list stays.
	 */
	private void load(final List<SysMessage> received) {
		// Nothing loads before attach or while no account is logged in, since the store is per
		// user.
		if (context == null || TextUtils.isEmpty(AppConfig.currentUser.account)) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MessageStore store = MessageStore.getInstance(context);
					int added = 0;
					if (received != null) {
						for (SysMessage m : received) {
							if (!store.sysMessageExists(m)) {
								store.saveSysMessage(m);
								added++;
							}
						}
						// Every system message given was already stored, so no list is posted and
						// the handler is not run.
						if (added == 0) return;
					}
					List<ChatItem> list = new ArrayList<ChatItem>();
					list.addAll(store.getOfficalItems());
					list.addAll(store.getTeamItems());
					list.addAll(store.getContactItems());
					// Official, team and contact rows are merged, then ordered by ChatItem's own
					// comparison.
					Collections.sort(list);
					// added becomes arg1, which decides whether loadHandler plays the sound.
					loadHandler.obtainMessage(LOADED_WHAT, added, 0, list).sendToTarget();
				} catch (Exception e) {
					// Any store failure is logged and the visible list stays as it was.
					LogUtils.logCrash("tt", e);
				}
			}
		}).start();
	}

	private void showState(String text) {
		// Stored even without a view, so onCreateView can apply it later; null means no banner.
		stateText = text;
		if (stateView != null) {
			stateView.setText(text);
			// Null text hides the banner, and any other text shows it.
			stateView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
	}

	private void playSound() {
		// The sound flag is false when settings are not loaded; nothing plays unless the host is
		// MainActivity.
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).playNotificationSound(null, AppConfig.settings != null && AppConfig.settings.soundEnabled);
	}

	private void openChat(ChatItem item) {
		Intent intent;
		if (item.type == ChatType.TEAM.getValue()) {
			intent = new Intent(getActivity(), ChatTeamActivity.class);
		} else if (item.type == ChatType.OFFICAL.getValue()) {
			// The account's configured URL is used first, then the URL of the last official
			// message.
			String url = TextUtils.isEmpty(item.official.config.url) ? item.lastMessage.officialMessage.url : item.official.config.url;
			// Only a web-URL account with a non-empty URL opens in the browser; the rest open the
			// official chat screen.
			if (item.official.config.type == ContentType.WEBURL.value() && !TextUtils.isEmpty(url)) {
				openWebOfficial(item, url);
				return;
			}
			intent = new Intent(getActivity(), ChatOfficalActivity.class);
		} else {
			intent = new Intent(getActivity(), ChatActivity.class);
		}
		// Each chat screen receives the whole row under "withitem".
		intent.putExtra("withitem", item);
		startActivity(intent);
	}

	/**
	 * A web-page official account opens its page in the in-app browser, as OfficalActivity does,
	 * and its messages count as read.
	 */
	private void openWebOfficial(ChatItem item, String url) {
		// The account is marked read before leaving, and load at the end refreshes the row's
		// unread count.
		MessageStore.getInstance(context).markGroupRead(item.official.config.id);
		try {
			// On a decoding exception the URL is used undecoded.
			url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Appended with "?" when the URL has no query yet, otherwise with "&". For example "page"
		// becomes "page?isapp=true&accountNo=…", while "page?a=1" becomes
		// "page?a=1&isapp=true&accountNo=…".
		url += (url.indexOf("?") == -1 ? "?" : "&") + "isapp=true&accountNo=" + AppConfig.currentUser.account;
		Intent intent = new Intent(getActivity(), MyWebBrowserActivity.class);
		intent.putExtra("url", url);
		// mode=false is added only when the URL contains one of Urls.HOSTS; otherwise the extra is
		// absent.
		for (String host : Urls.HOSTS)
			if (url.contains(host)) {
				intent.putExtra("mode", false);
				break;
			}
		intent.putExtra("title", item.official.config.title);
		intent.putExtra("backtitle", "消息");
		startActivity(intent);
		load(null);
	}
}
