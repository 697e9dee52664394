/*
 * Shows the phone-book entries whose numbers belong to registered users and opens a user's profile
 * on tap. A background thread reads every number in the device contacts into contacts and hands
 * them, joined by commas, to PhoneLookupThread. messageHandler reads the reply as message 1,
 * replaces matching entries with the server's user data and drops the rest. The list is kept
 * sorted by each entry's one-letter note through ContactComparator; the side bar jumps between
 * letters, and the filter box narrows the shown list by text or pinyin.
 */
package com.obvovik.tt.View;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.thirdpart.ListViewSideBar.SideBar;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.BounceListView;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ItemData;
import com.obvovik.tt.Base.SearchEditText;
import com.obvovik.tt.R;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.async.ServerRequests.AddContactThread;
import com.obvovik.tt.async.ServerRequests.PhoneLookupThread;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.PinyinUtils;
import com.obvovik.utils.ActivityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTelFriendsActivity extends BaseActivity
implements View.OnClickListener, TextWatcher{
	public final int firstCode=100;
	public final int secondCode=200;
	private TextView letterView;
	private SideBar sideBar;
	private TextView titleView;
	private LinearLayout backView;
	private BounceListView contactListView;
	private AddFriendsAdapter contactAdapter;
	private Context context;
	private View headerView;
	private RelativeLayout newFriendsLayout;
	private RelativeLayout groupChatLayout;
	private RelativeLayout publicNumberLayout;
	public ContactComparator contactComparator = new ContactComparator();
	private SearchEditText filterEdit;
	private View footerView;
	private TextView totalView;
	private UserChangeReceiver userChangeReceiver;
	private String initialLetter;
	
	private FriendStore contactController=null;
	/**
	 * Built newest first by prepending: numbers 111 then 222 give 111, and then 222,111, before
	 * the trailing comma is cut to leave 222,111.
	 */
	private String phoneNumbers="";
	
	/**
	 * Filled by the loader thread. Afterwards messageHandler rewrites it, and refreshContactList
	 * and an empty filter sort it in place. The same list is passed to the adapter when the
	 * adapter is first built.
	 */
	List<ItemData> contacts=new ArrayList<ItemData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_telfriends);
		// Set before findViews, which inflates the header and footer with it.
		context =this;
		findViews();
		
		filterEdit.setText("");
		filterEdit.addTextChangedListener(this);
		newFriendsLayout.setVisibility(RelativeLayout.GONE);
		publicNumberLayout.setVisibility(RelativeLayout.GONE);
		groupChatLayout.setVisibility(RelativeLayout.GONE);
		titleView.setText("通讯录朋友");
		backView.setOnClickListener(this);
		sideBar.setmTextDialog(letterView);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() { // 触点改变时，联系人列表跳转
			@Override
			public void onTouchingLetterChanged(String s) {
				if (contactAdapter != null && contacts != null && contacts.size() > 0) {
					// getPositionForSection returns -1 for a letter that no entry has, and the
					// list is then left where it is.
					int position = contactAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						// The header view occupies the list's first positions, so the adapter
						// position is shifted by the header count.
						contactListView.setSelection(position + contactListView.getHeaderViewsCount());
					}
				}
			}
		});
		initItemClickListener();
		registerUserReceiver();
		// Without a current user nothing is loaded, no adapter is created and the list stays
		// empty.
		if(AppConfig.currentUser != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadLocalContacts();
				}
			}).start();

		}
	}
	
	private void findViews()
	{
		titleView=(TextView)findViewById(R.id.txtTitle);
		backView=(LinearLayout)findViewById(R.id.btnBack);
		contactListView=(BounceListView)findViewById(R.id.contactlist);
		letterView=(TextView)findViewById(R.id.letterTv);
		sideBar=(SideBar)findViewById(R.id.sidebar);		
		
		headerView = LayoutInflater.from(context).inflate(R.layout.item_contact_list_header, null, false);
		footerView = LayoutInflater.from(context).inflate(R.layout.item_contact_list_footer, null, false);

		contactListView.addFooterView(footerView);
		contactListView.addHeaderView(headerView);

		totalView = (TextView) footerView.findViewById(R.id.tv_total);
		filterEdit = (SearchEditText) headerView.findViewById(R.id.txt_filter_edit);
		newFriendsLayout = (RelativeLayout) headerView.findViewById(R.id.re_newfriends);
		publicNumberLayout = (RelativeLayout) headerView.findViewById(R.id.re_publicnumber);
		groupChatLayout = (RelativeLayout) headerView.findViewById(R.id.re_groupchat);

	}
	
	public void initItemClickListener() {
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;

				// Subtracts the single header: clicking list position 3 reads adapter item 2.
				ItemData data = (ItemData) contactAdapter.getItem(position-1);
				if (data != null) {

					ItemData user = data;
					String account = user.subtitle;
					ChatItem session;
					// count holds the user id in items shaped by parseUsers. A positive id opens
					// the profile from the list item alone; otherwise the account is looked up and
					// the answer arrives as message 0.
					if (user.count > 0) { // 有用户id时直接打开资料页
						session = new ChatItem();
						session.type = ChatType.CONTACT.getValue();
						session.contact.userInfo.nickname = user.title;
						session.contact.userInfo.account = user.subtitle;
						session.contact.userInfo.signature = user.summary;
						session.contact.userInfo.sessionId = user.count;
						session.contact.userInfo.token = user.key;
						intent = new Intent(AddTelFriendsActivity.this.context, ProfileActivity.class);
						intent.putExtra("withitem", session);
						AddTelFriendsActivity.this.context.startActivity(intent);

					} else { // 否则按账号查询用户资料
						AddContactThread addContactThread = new AddContactThread(account, messageHandler);
						addContactThread.start();
					}
				}
			}

		});
	}
	
	public Handler messageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:{
				
				String response = msg.obj.toString();
				// Only the first user in the reply is opened; an empty result opens nothing.
				List<ItemData> users = AddFriendsSearchActivity.parseUsers(response);
				if(users.size()>0){
					ItemData user = users.get(0);
					ChatItem session = new ChatItem();
					session.type = ChatType.CONTACT.getValue();
					session.contact.userInfo.nickname = user.title;
					session.contact.userInfo.account = user.subtitle;
					session.contact.userInfo.signature = user.summary;
					session.contact.userInfo.sessionId = user.count;
					session.contact.userInfo.token = user.key;
					Intent intent = new Intent(AddTelFriendsActivity.this.context, ProfileActivity.class);
					intent.putExtra("withitem", session);
					AddTelFriendsActivity.this.context.startActivity(intent);
				}
				break;
			}
			case 1:{
				String response = msg.obj.toString();
				// parseContacts gives null for an empty or [] payload and for a reply it cannot
				// read, which leads to the else branch.
				List<ItemData> phonelookups = parseContacts(response);
				//检测服务器返回的联系人信息是否有注册的用户
				if(phonelookups != null && phonelookups.size()!=0){
					// Matches on the phone number kept in remark, and for each server user only
					// the first local entry with that number is replaced. Example: local 111 and
					// 222 with one server user at 222 leave 222 replaced by the server's copy and
					// 111 removed below.
					for(int i=0;i<phonelookups.size();i++){
						ItemData lookup = phonelookups.get(i);
						for(int j=0;j<contacts.size();j++){
							if(lookup.getRemark().equals(contacts.get(j).getRemark())){
								ItemData user = lookup.copy();
								//保留通讯录中的姓名
								user.tag = contacts.get(j).tag;
								//获得搜索字母
								user.setNote(contacts.get(j).getNote());
								//塞入有用的信息
								contacts.set(j, user);
								break;
							}
						}
					}
					//若搜索后无用户信息，清出名单
					for(Iterator<ItemData> it = contacts.iterator(); it.hasNext();){
						ItemData user = it.next();
						if(TextUtils.isEmpty(user.subtitle)){
							it.remove();
						}
					}
					refreshContactList();
				} else {
					// No number of the phone book belongs to a user.
					contacts.clear();
					refreshContactList();
				}
				break;
			}
			case -1:{
				// Posted by loadLocalContacts when the phone book has no numbers at all.
				contacts.clear();			
				refreshContactList();
				break;
			}
			default:break;
			}
		}
	};

	private void refreshContactList() {
		// 排序
		Collections.sort(contacts, contactComparator);
		// 刷新好友数量（page的底部）
		totalView.setText(String.valueOf(contacts.size()) + "位联系人");
		// 通知更新
		if (contactAdapter != null) {
			contactAdapter.notifyDataSetChanged();
		} else {
			contactAdapter = new AddFriendsAdapter(context, contacts);
			contactListView.setAdapter(contactAdapter);
		}
		// A pending message is put into the filter box, whose text watcher then filters the
		// freshly sorted list with it.
		if(!TextUtils.isEmpty(MainActivity.pendingMessage)) {
			filterEdit.setText(MainActivity.pendingMessage);
		}
	}

	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnBack:
				this.finish();
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
		try {
			// Runs the filter on every edit; a pinyin conversion error leaves the shown list
			// unchanged.
			filterContacts(s.toString());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}
	
	//搜索过滤
	private void filterContacts(String keyWord) throws BadHanyuPinyinOutputFormatCombination {
		List<ItemData> contactsFilter = new ArrayList<ItemData>();
			if (TextUtils.isEmpty(keyWord))
				contactsFilter = contacts;
			else {
				contactsFilter.clear();
				for (ItemData contact : contacts) {
					// Each entry is matched on its phone-book name, account, number and server
					// name joined together. A match is either a plain substring or the pinyin of
					// that text starting with the keyword as typed or upper-cased.
					String name=contact.tag+contact.subtitle+contact.remark+contact.title;
					if ((name.indexOf(keyWord.toString()) != -1)
							|| PinyinUtils.toPinyin(name).startsWith(keyWord.toString()) || PinyinUtils.toPinyin(name).startsWith(keyWord.toUpperCase().toString())) {
						contactsFilter.add( (ItemData) contact);
					}
					
				}
				// 过滤结束
			}
			// Before the first refresh there is no adapter, so filtering has no effect. With an
			// empty keyword contactsFilter is contacts itself and is sorted in place.
			if (contactsFilter != null && contactAdapter != null) {
				// 更改数量
				totalView.setText(String.valueOf(contactsFilter.size()) + "位联系人");
				Collections.sort(contactsFilter, contactComparator);

				contactAdapter.setContacts(contactsFilter);
			}
	}
	
	//加载本地通讯录
	public void loadLocalContacts() {
		String token = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(this.context);
		ContentResolver cr = this.context.getContentResolver();
		// Phone rows come one per number, so a contact with two numbers becomes two entries.
		Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);		
		while (phone.moveToNext()) {
			ItemData data = new ItemData();
			String name = phone.getString(phone
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));// 获取联系人姓名
			// Trimmed and stripped of inner spaces before it is stored and joined for the lookup.
			String number = phone.getString(phone.getColumnIndex(
					ContactsContract.CommonDataKinds.Phone.NUMBER)).trim()
					.replaceAll(" ", "");// 获取联系人号码
			//保存号码和姓名
			data.remark = number;
			data.tag=name;
			//设置显示标签
			if (TextUtils.isEmpty(data.tag)) {
				initialLetter = "空";
			} else {
				initialLetter = PinyinUtils.toPinyin(data.tag).substring(0, 1)
						.toUpperCase();

			}
			//匹配搜索字母
			if (initialLetter.matches("[A-Z]")) {
				//将搜索字母设置为标签
				data.setNote(initialLetter.toUpperCase());
			} else {
				data.setNote("#");
			}
			contacts.add(data);
			phoneNumbers = number + "," + phoneNumbers;
		}
		// No numbers means no lookup; message -1 clears the list and shows it with a count of
		// zero.
		if(TextUtils.isEmpty(phoneNumbers)){
			Message msg=new Message();
			msg.what=-1;
			messageHandler.sendMessage(msg);
		}else{
			//去除最后一个“，”
			phoneNumbers = phoneNumbers.substring(0, phoneNumbers
					.length() - 1);
			
			PhoneLookupThread phoneThread=new PhoneLookupThread(messageHandler, token,phoneNumbers);
			phoneThread.start();
			
		}
		}
	
	//JSONObject json解析联系人
	public static List<ItemData> parseContacts(String response) {
		// Returns null when ResponseData is absent, empty or [] and on any exception. Otherwise it
		// returns one item per array element, with NickName, AccountNo and Mobile in title,
		// subtitle and remark.
		List<ItemData> users = new ArrayList<ItemData>();
		try {
			JSONObject sourceJo = new JSONObject(response);
			String jsonData = sourceJo.optString("ResponseData");
			if (!jsonData.equals("[]") && !jsonData.equals("")) {
				String data = jsonData;
				// Every backslash is removed and the first and last characters are cut before
				// parsing. For example "[{}]" with its quotes becomes [{}].
				data = data.replaceAll("\\\\", "");
				data = data.substring(1, data.length() - 1);
				JSONArray usersJa = new JSONArray(data);
				for (int i = 0; i < usersJa.length(); i++) {
					JSONObject jo = usersJa.optJSONObject(i);
					ItemData user = new ItemData();
					user.title = jo.optString("NickName");
					user.subtitle = jo.optString("AccountNo");
					user.remark = jo.optString("Mobile");
					users.add(user);
				}
			} else {
				users = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			users = null;
		}
		return users;
	};
	
	public class UserChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both broadcasts only re-sort and redraw the current list; nothing is reloaded from
			// the phone book or the server.
			if ("com.obvovik.tt.USER_EDITED".equals(action)) {
				refreshContactList();
			} else if ("com.obvovik.tt.USER_DELETED".equals(action)) {
				refreshContactList();
			}
		}
	}
	

	private void registerUserReceiver() {
		userChangeReceiver = new UserChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.setPriority(1000);
		intentFilter.addAction("com.obvovik.tt.USER_EDITED");
		intentFilter.addAction("com.obvovik.tt.USER_DELETED");
		ActivityHelper.registerAppReceiver(this, userChangeReceiver, intentFilter);
	}
	
	//通讯录比较器
		public class ContactComparator implements Comparator {
			@Override
			public int compare(Object left, Object right) {return compareContacts((ItemData) left, (ItemData) right);}
			
			public int compareContacts(ItemData left, ItemData right) {
				// Entries with the same note compare equal, @ sorts before everything and # after
				// everything. Other notes follow String order, so B comes before C and both come
				// before #.
				if (left.getNote().equals(right.getNote()))
					return 0;
				if (left.getNote().equals("@") || right.getNote().equals("#"))
					return -1;
				if (left.getNote().equals("#") || right.getNote().equals("@"))
					return 1;
				return left.getNote().compareTo(right.getNote());
			}
		}

}
