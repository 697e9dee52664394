/*
 * Shows the signed-in user's contacts as a sorted list indexed by letter, with a search box, and
 * keeps that list in step with sync results delivered through onResult. onCreateView builds the
 * view once, wires the side bar, the header shortcuts and the list listeners, then loads contacts
 * from the FriendStore on a worker thread. loadContacts posts a message to loadHandler so that
 * refreshList rebinds the adapter on the handler's thread. contactList feeds the adapter, the
 * search filter and the lazy avatar pass, and the add, update and delete paths change it under a
 * lock on the list before calling refreshList. Search text survives view teardown through
 * MainActivity.pendingMessage.
 */
package com.obvovik.tt.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovik.thirdpart.ListViewSideBar.SideBar;
import com.obvovik.tt.R;
import com.obvovik.tt.Base.BounceListView;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.Base.ResultCallback;
import com.obvovik.tt.Base.SearchEditText;
import com.obvovik.tt.Utils.PinyinComparator;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.FriendType;
import com.obvovik.tt.model.SyncOperation;
import com.obvovik.tt.model.TextHolder;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.FriendStore;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.ServerRequests;
import com.obvovik.tt.async.UserModule;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.PinyinUtils;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StoragePaths;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

@SuppressLint("InflateParams") public class ContactFragment extends Fragment implements TextWatcher, ResultCallback {	
	
	public Context context;

	private SearchEditText searchEdit;
	private TextView letterTextView;	
	private BounceListView contactListView;
	private SideBar sideBar;
	private TextView totalCountTextView;
	public PinyinComparator pinyinComparator = new PinyinComparator();

	/**
	 * When true, refreshList leaves the count label and adapter alone, so a filtered view is not
	 * overwritten by the full list.
	 */
	public boolean searchMode = false;
	
	private boolean destroyed = false;
	
	/**
	 * Shared between the worker thread in loadContacts and the UI thread, and the add, update and
	 * delete paths lock on this list while changing it. It is sorted in place by pinyinComparator
	 * whenever refreshList is called with sort true.
	 */
	private List<TextHolder> contactList = new ArrayList<TextHolder>();

	private TextView topTitleTextView = null;
	private LinearLayout settingButton = null;
	/**
	 * Message code posted by loadContacts, and loadHandler refreshes the list only for this code.
	 */
	public final int REFRESH_WHAT = 100;
	public final int LOAD_WHAT = 200;

    private View rootView = null;
    private View headerView = null;
    private View footerView = null;
    
    public boolean scrolling = false;
    /**
     * Last range reported by onScroll, in list-view positions where position 0 is the header; the
     * idle pass in setListeners advances firstVisibleItem as it walks.
     */
    private int firstVisibleItem;    
    private int lastVisibleItem;  
       
    private FriendStore contactDbManager = null;
    
    /**
     * Posts and cancels hideLetterTask for the one-second letter hint in showLetterHint.
     */
    private Handler handler = new Handler();
    private ContactListAdapter2 contactAdapter;
    
	/**
	 * The host activity, cast in onAttach.
	 */
	private ResultCallback dataLoadListener;
    
    /**
     * Hides the floating letter, and showLetterHint schedules it.
     */
    private Runnable hideLetterTask = new Runnable() {
		@Override
		public void run() {
			letterTextView.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // The view is inflated once and kept, so later calls return it as is and skip all the
        // wiring below; onDestroyView detaches it from its old parent so it can be added to a new
        // container.
        if (rootView == null) {
        	rootView = inflater.inflate(R.layout.fragment_contact, container, false);
		} else {
			return rootView;
		}		
        
		topTitleTextView = (TextView) rootView.findViewById(R.id.topTitle);
		settingButton =  (LinearLayout) rootView.findViewById(R.id.btnSetting);
		
		contactListView = (BounceListView) rootView.findViewById(R.id.contactlist);
		letterTextView = (TextView) rootView.findViewById(R.id.letterTv);
		// The header holds the new-friends, group-chat and public-number rows, so every list
		// position is one higher than the matching contactList index; the click and scroll
		// handlers subtract it.
		headerView = inflater.inflate(R.layout.item_contact_list_header, null, false);
		contactListView.addHeaderView(headerView);
		footerView = inflater.inflate(R.layout.item_contact_list_footer, null, false);
		contactListView.addFooterView(footerView);
		
		searchEdit = (SearchEditText)rootView.findViewById(R.id.txt_filter_edit);	
		searchEdit.addTextChangedListener(this);

		RelativeLayout newFriendsRE = (RelativeLayout) headerView.findViewById(R.id.re_newfriends);
		RelativeLayout publicNumberRE = (RelativeLayout) headerView.findViewById(R.id.re_publicnumber);
		RelativeLayout groupChatRE = (RelativeLayout) headerView.findViewById(R.id.re_groupchat);

		sideBar = (SideBar) rootView.findViewById(R.id.sidebar);
		sideBar.setmTextDialog(letterTextView);	    

	    sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
	    	
			@Override
			public void onTouchingLetterChanged(String s) {
				// There is nothing to jump to until contacts have loaded.
				if (contactList==null || contactList.size()<=0) return;
				// getPositionForSection gives -1 when no contact has that initial; the header
				// count is added because the adapter's index excludes the header.
				int position = contactAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					contactListView.setSelection(position + contactListView.getHeaderViewsCount());
				}
			}
		});
	    
	    // The footer shows the contact count written by refreshList and filterContacts.
	    totalCountTextView = (TextView) footerView.findViewById(R.id.tv_total);

		newFriendsRE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AddFriendsActivity.class));
			}
		});
		
		groupChatRE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), UserTeamActivity.class));
			}
		});
		
		publicNumberRE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), OfficalActivity.class));
			}
		});

        context = rootView.getContext();

		setHasOptionsMenu(true);

		settingButton.setVisibility(View.INVISIBLE);

        contactDbManager = FriendStore.getInstance(context);

        setListeners();
		
		// Contacts load only when a user is signed in; the database read runs off the UI thread,
		// and the result reaches the views through loadHandler.
		if (AppConfig.currentUser != null) {
			new Thread((new Runnable() {
				@Override
				public void run() {
					loadContacts();
				}
			})).start();
		}
		
		return rootView;
	}
	
	public void onDestroyView() { 
		super.onDestroyView(); 
		
		// Saves the current search text so refreshList can put it back into the search box when
		// the view is shown again; it is cleared when there are no settings.
		if (AppConfig.settings == null) {
			MainActivity.pendingMessage = "";			
		} else {
			MainActivity.pendingMessage = searchEdit.getText().toString();
		}
	    if (rootView != null)
	    	((ViewGroup)rootView.getParent()).removeView(rootView); 
	}
	
    public void setListeners() {
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position - 1 undoes the header offset, and the item's ContactItem is passed to
				// ChatActivity as the contact to chat with.
				TextHolder item = (TextHolder)contactAdapter.getItem(position-1);
				if (item!=null) {
					ChatItem chatItem = new ChatItem();
					chatItem.type = ChatType.CONTACT.getValue();
					chatItem.contact = item.info;
					Intent intent = new Intent(context, ChatActivity.class);
					intent.putExtra("withitem", chatItem);
					startActivity(intent);
				}
			}
		});
		
		contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrolling = true;
				switch (scrollState) {
					// On idle, avatars are loaded only for the rows now on screen, so bitmaps are
					// not decoded during a fling.
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
						while (firstVisibleItem < lastVisibleItem) {
							// Turns a list-view position into a contactList index by removing the
							// header. For example, with firstVisibleItem 0 and 5 visible rows it
							// visits indexes -1 to 3 and skips -1, the header; positions past the
							// list, such as the footer, are skipped too.
							int i = firstVisibleItem-1;
							firstVisibleItem++;
							if (i<0 || i>=contactList.size())
								continue;
							// Finds the avatar view by an Integer tag equal to the contactList
							// index, which the adapter's rows must carry; rows not found are
							// skipped.
							ImageView imageView = (ImageView)contactListView.findViewWithTag(i);
							if (imageView == null)
								continue;

							Bitmap thumb = RoundBitmapUtils.roundCornersCompact(BitmapUtil.decodeBytes(contactList.get(i).info.avatar));
							if (thumb != null)
								imageView.setImageBitmap(thumb);
							else {
								// With no stored avatar, a download is queued only when the
								// contact has a non-empty avatar token, and the default avatar is
								// shown meanwhile.
								if (!TextUtils.isEmpty(contactList.get(i).info.userInfo.token))
									AvatarDownloader.getInstance(context).queueContactAvatar(contactList.get(i).info);
								imageView.setImageBitmap(MainActivity.DEFAULT_AVATAR);
							}
						}
						break;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				ContactFragment.this.firstVisibleItem = firstVisibleItem;
				// lastVisibleItem is exclusive, so the idle loop runs while firstVisibleItem is
				// below it.
				ContactFragment.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
				if (DebugConfig.logEnabled)
					Log.i("tt", "ContactFragment:onScroll:" + ContactFragment.this.firstVisibleItem + "," + ContactFragment.this.lastVisibleItem + "," + visibleItemCount);
			}
		});
    }
	
	/**
	 * Rebinds contactList to the list view and sorts it first when asked; it touches views, so it
	 * must run on the UI thread.
	 */
	private void refreshList(boolean sort) {
		if (!searchMode) {
			// In search mode the filtered results stay on screen, and only the saved search text
			// below is applied.
			totalCountTextView.setText(String.valueOf(contactList.size()) + "位联系人");
			
			if (sort) Collections.sort(contactList, pinyinComparator);
			
			if (contactAdapter != null) {
				contactAdapter.updateContacts(contactList);
				
				// If the adapter's count no longer matches the list after updateContacts, a fresh
				// adapter is set so the list view picks up the new size.
				if (contactList.size() != contactAdapter.getCount()) {
					contactAdapter = new ContactListAdapter2(this, context, contactList);
					contactListView.setAdapter(contactAdapter);
				}
			} else {
				contactAdapter = new ContactListAdapter2(this, context, contactList);
				contactListView.setAdapter(contactAdapter);
			}
		}
		// Putting the saved text back into the search box fires onTextChanged, which filters again
		// through filterContacts.
		if (!TextUtils.isEmpty(MainActivity.pendingMessage)) {
			searchEdit.setText(MainActivity.pendingMessage);
		}
	}
	
	/**
	 * Builds the visible subset for the search box and hands it to the adapter, leaving
	 * contactList unchanged except for sorting.
	 */
	private void filterContacts(String filterString) throws BadHanyuPinyinOutputFormatCombination {
		List<TextHolder> filterList = new ArrayList<TextHolder>();
		// An empty filter shows the whole contactList, the same list object, so the sort below
		// reorders it in place.
		if (TextUtils.isEmpty(filterString))
			filterList = contactList;
		else {
			filterList.clear();
			for (TextHolder contact : contactList) {
				// Matches on nickname followed by account. A contact is kept if the filter appears
				// anywhere in that text, or if the text's pinyin starts with the filter as typed
				// or upper-cased; for example, nickname "Li" and account "1001" give "Li1001", so
				// the filter "100" matches by substring.
				String alias = contact.info.userInfo.nickname + contact.info.userInfo.account;
				if (alias.indexOf(filterString.toString()) != -1 || PinyinUtils.toPinyin(alias).startsWith(filterString.toString()) 
					|| PinyinUtils.toPinyin(alias).startsWith(filterString.toUpperCase().toString())) {
					filterList.add(contact);
				}
			}
		}
		// Before the first refreshList there is no adapter, so typing then changes nothing on
		// screen.
		if (filterList != null && contactAdapter != null) {
			totalCountTextView.setText(String.valueOf(filterList.size()) + "位联系人");
			Collections.sort(filterList, pinyinComparator);
			contactAdapter.updateContacts(filterList);
		}
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ResultCallback, otherwise attaching fails with a
			// ClassCastException.
			dataLoadListener = (ResultCallback)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement DataLoadListener");
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	/**
	 * Shows the letter for one second; removing the pending hide first keeps it visible until one
	 * second after the last of several quick calls.
	 */
	public void showLetterHint(String text) {
		letterTextView.setText(text);
		letterTextView.setVisibility(View.VISIBLE);
		handler.removeCallbacks(hideLetterTask);
		handler.postDelayed(hideLetterTask, 1000);
		// findPositionByPrefix returns 0 both for the first contact and for no match, so neither
		// case scrolls.
		if (findPositionByPrefix(text)>0)
			contactListView.setSelection(findPositionByPrefix(text));
	}
	
	/**
	 * Scans contactList by each holder's section text, and the index it returns is into
	 * contactList, without the header offset.
	 */
	public int findPositionByPrefix(String prefix) {
		for (int i=0; i<contactList.size(); i++) {
			if (contactList.get(i).getText().startsWith(prefix))
				return i;
		}
		return 0;
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Every edit filters again; a pinyin format error is only printed and leaves the previous
	 * filter on screen.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			filterContacts(s.toString());
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The sign of userId selects the action, and matching uses its absolute value. For a positive
	 * id, a listed contact triggers a NEW_FRIEND_DATA_READY broadcast with its data, while an
	 * unlisted one is stored as a stranger (a new record or a group id update) and its profile is
	 * requested from the server. For a negative id, only the list is refreshed.
	 */
	public void updateFriend(int userId) {
		int absUserId = Math.abs(userId);
		boolean found = false;
		//是否在列表中已存在
		synchronized (contactList) {
			for (int i=0; i<contactList.size(); i++) {
				if (contactList.get(i).info.userInfo.sessionId == absUserId) {
					found = true;

					if (userId>0) {
						Intent intent = new Intent("com.obvovik.tt.NEW_FRIEND_DATA_READY");
						intent.putExtra("object", contactList.get(i).info);
						context.sendBroadcast(intent);
					}
					
					break;
				}
			}
			
			if (!found && userId>0) {
				TextPacket loginInfo = ChatConnection.getInstance(context).getUser();
				UserModule userModule = new UserModule(context);
				userModule.setLoginInfo(loginInfo);
				UserInfoPacket userInfo = new UserInfoPacket();
				userInfo.sessionId = userId;
				// sequence carries the friend type, so the stranger value is what the store saves
				// here.
				userInfo.sequence = FriendType.STRANGER.getValue();
				userModule.setUserInfo(userInfo);
				if (contactDbManager.findUid(userInfo.sessionId)<=0)
					contactDbManager.saveFriend(userInfo);
				else
					contactDbManager.setGroupId(userInfo.sessionId, userInfo.sequence);
				
				userModule.startRequest(SyncOperation.USERDATA_GET.getCode());
			}
		}

		refreshList(true);
	}
	
	/**
	 * A negative userId removes the matching contact from the list; with either sign, the store's
	 * group id is cleared and every row for that uid is deleted from the account's message
	 * database.
	 */
	public void deleteFriend(int userId) {
		int absUserId = Math.abs(userId);

		//是否在列表中已存在
		synchronized (contactList) {
			for (int i=0; i<contactList.size(); i++) {
				if (contactList.get(i).info.userInfo.sessionId == absUserId) {
					if (userId<0) {
						contactList.remove(i);
					}
					break;
				}
			}
		}
			
		contactDbManager.clearGroupId(absUserId);
		
		refreshList(false);
		
		// Needs AppConfig.currentUser to be set, since the database path is built from its
		// account.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		db.execSQL("DELETE FROM [sl_message] WHERE [uid]=" + absUserId);
		db.close();
	}
	
	/**
	 * Runs on the worker thread from onCreateView or on the thread calling onResult; it fills
	 * contactList from the store only while the list is empty, so repeat calls just refresh.
	 */
	public void loadContacts() {		
		try {
			if (contactList.size() == 0) {
				List<TextHolder> list = contactDbManager.listGroupedFriends();
				contactList.clear();
				contactList.addAll(list);
				
				//fetch data for contacts that have none yet
		        if (list != null) {		        	
		        	// Starts a download thread for each contact whose payload is missing or has
		        	// code 0.
		        	for (TextHolder holder : contactList) {
		        		if (holder.info.userInfo.payload == null || holder.info.userInfo.payload.code == 0) {
			    			new ServerRequests.DownloadCompanyDataThread(context, holder.info.userInfo.account).start();
		        		}
		        	}
		        }
			}
			
	        // refreshList touches views, so the refresh is posted to loadHandler instead of run
	        // here.
	        Message msg = new Message();
	        msg.what = REFRESH_WHAT;
	        msg.obj = "loaded";
	        loadHandler.sendMessage(msg);		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    
    /**
     * Created with the fragment, so messages are handled on that thread's looper; refreshList runs
     * under the list lock, so other updates cannot interleave with the sort.
     */
    private Handler loadHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	case REFRESH_WHAT:
            		synchronized (contactList) {
                		refreshList(true);
            		}
                    break;
                default:
                    break;
            }
        }
    };
	
	@Override
	public void onResult(Object result) {
    	boolean found = false;
    	
		if (result instanceof String) {
    		// Both status strings call loadContacts on the caller's thread, which reads the store
    		// only while the list is still empty.
    		if ("ok_login_down_data".equals(result.toString())) {
    			if (DebugConfig.logEnabled) LogUtils.logInfoAndSave("tt", "in onDataLoad OK_LOGIN_DOWN_DATA");
    			loadContacts();
			} else if ("bind_local_data".equals(result.toString())) {
    			loadContacts();
    		}
		}
		
		if ("".isEmpty()) {
			//更新好友和群组信息
			if (result instanceof Integer) {
				int userId = Integer.valueOf(result.toString());
				// Only positive ids are handled here, and zero or negative ones are ignored.
				if (userId > 0)
					updateFriend(userId);
			} else if (result.getClass().isArray()) {
				Object[] objects = (Object[])(Object[])result;
				for (Object object : objects) {
					if (object instanceof ExtendedConfigState) {
						ExtendedConfigState extendedState = (ExtendedConfigState)object;
						AvatarDownloader.getInstance(context).queueTeamAvatar(extendedState);
					} else if (object instanceof ContactItem) {
						ContactItem updatedContact = (ContactItem)object;
						synchronized (contactList) {
							for (int i=0; i<contactList.size(); i++) {
								if (contactList.get(i).info.userInfo.sessionId == updatedContact.userInfo.sessionId) {
									// A replaced contact keeps the local deviceId and friend type,
									// and the old avatar when the update has none; a changed
									// avatar token queues a new download.
									updatedContact.userInfo.deviceId = contactList.get(i).info.userInfo.deviceId;
									updatedContact.userInfo.sequence = contactList.get(i).info.userInfo.sequence;
									if (updatedContact.avatar == null)
										updatedContact.avatar = contactList.get(i).info.avatar;
									//更新头像
									if (!updatedContact.userInfo.token.equals(contactList.get(i).info.userInfo.token))
										AvatarDownloader.getInstance(context).queueContactAvatar(updatedContact);
									contactList.get(i).info = updatedContact;
								}
							}
						}
						// Refreshes once for each ContactItem in the array.
						refreshList(true);
					}
				}				
			} else if (result instanceof ContactItem) {
				ContactItem newContact = (ContactItem)result;
				
				TextHolder newHolder = new TextHolder();
				newHolder.info = newContact;
				
				String pinyin = PinyinUtils.toPinyin(newContact.userInfo.nickname);
				// The section letter is the first pinyin letter of the nickname; for example, a
				// pinyin starting with "wang" gives "W", while an empty nickname or one starting
				// with a digit or symbol gives "#".
				pinyin = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";
				if (pinyin.matches("[A-Z]")) {
					newHolder.setText(pinyin.toUpperCase());
				} else {
					newHolder.setText("#");
				}
				
				//是否在列表中已存在
				synchronized (contactList) {
					for (int i=0; i<contactList.size(); i++) {
						if (contactList.get(i).info.userInfo.sessionId == newHolder.info.userInfo.sessionId) {
							newContact.userInfo.deviceId = contactList.get(i).info.userInfo.deviceId;
							newContact.userInfo.sequence = contactList.get(i).info.userInfo.sequence;
							if (newContact.avatar == null)
								newContact.avatar = contactList.get(i).info.avatar;
							contactList.get(i).info = newContact;
							found = true;
							break;
						}
					}
					
					// A contact not yet listed is added only with a positive friend type that is
					// not the blacklist value, and any other is dropped.
					if (!found && newHolder.info.userInfo.sequence > 0 && newHolder.info.userInfo.sequence != FriendType.BLACKLIST.getValue()) {
						contactList.add(newHolder);
					}
				}
				
				refreshList(true);
			} else if (result instanceof UserInfoPacket) {
				UserInfoPacket userInfo = (UserInfoPacket)result;
				
				// A negative sessionId marks a deleted friend and is passed on to deleteFriend
				// with the sign intact.
				if (userInfo.sessionId < 0) {
					deleteFriend(userInfo.sessionId);
					Toast.makeText(context, "好友已删除！", Toast.LENGTH_SHORT).show();
				} else {
					//是否在列表中已存在
					synchronized (contactList) {
						for (int i=0; i<contactList.size(); i++) {
							if (contactList.get(i).info.userInfo.sessionId == userInfo.sessionId) {
								found = true;
								
								// For a listed contact only a positive friend type is applied,
								// both in memory and in the store.
								if (userInfo.sequence > 0) {
									contactList.get(i).info.userInfo.sequence = userInfo.sequence;
									contactDbManager.setGroupId(userInfo.sessionId, userInfo.sequence);
								}
								
								break;
							}
						}
						
						if (!found) {
							TextHolder holder = new TextHolder();
							holder.info.userInfo = userInfo;
							
							String pinyin = PinyinUtils.toPinyin(userInfo.nickname);
							pinyin = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";
							if (pinyin.matches("[A-Z]")) {
								holder.setText(pinyin.toUpperCase());
							} else {
								holder.setText("#");
							}
			
							//是否在列表中已存在
							synchronized (contactList) {
								for (int i=0; i<contactList.size(); i++) {
									if (contactList.get(i).info.userInfo.sessionId == holder.info.userInfo.sessionId) {
										return;
									}
								}
								
								// An unlisted user is added only with a positive friend type, then
								// saved to the store, or only its group id is updated if a record
								// already exists by account or id.
								if (holder.info.userInfo.sequence > 0) {
									contactList.add(holder);
			
									if (contactDbManager.findUidByNameOrId(holder.info.userInfo.account, holder.info.userInfo.sessionId) > 0) {
										contactDbManager.setGroupId(holder.info.userInfo.sessionId, holder.info.userInfo.sequence);
									} else {
										contactDbManager.saveFriend(holder.info.userInfo);
									}
								}
							}
						}
					}
		
					refreshList(true);
		
					if (userInfo.sequence == FriendType.FRIEND.getValue()) {
					}
				}
			}
		}
	}

}
