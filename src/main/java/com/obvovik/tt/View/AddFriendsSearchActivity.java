/*
 * Lets the user type a keyword, asks the server for matching users on a background thread and
 * shows them in a list with their avatars. A click on the search button, or the keyboard's search
 * action, starts AddContactThread. resultHandler reads its reply as message 0, parses the XML into
 * ItemData items, shows them and starts one IconLoaderThread per item. Each loader may set a
 * bitmap on an item of the shared users list and then posts message 100, on which the list is
 * drawn again with a new adapter.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ItemData;
import com.obvovik.tt.Base.SearchEditText;
import com.obvovik.tt.R;
import com.obvovik.tt.async.ServerRequests.AddContactThread;
import com.obvovik.utils.StoragePaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 按关键字搜索用户并添加好友的界面
 */

public class AddFriendsSearchActivity extends BaseActivity {

	public Button addButton;
	private Button searchButton;
	private SearchEditText searchEditText;
    private SVProgressHUD progressHud;
    private Context context;
	private FriendListAdapter resultAdapter;
	
	private ListView resultListView = null;
	/**
	 * Replaced by each parsed result. The icon threads get the same list object and set avatars on
	 * its items while the handler reads it.
	 */
	private List<ItemData> users = null;
	
	private String keyword;
	
	private ImageView backButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addfriends_search);
		progressHud = new SVProgressHUD(this);
		
		initViews();
		bindListeners();
		searchEditText.setInputType(3);
		context = this;
	}
	
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.back_addfriend);
		resultListView = (ListView) findViewById(R.id.addfriendslist);
		searchButton = (Button) findViewById(R.id.search_button);
		searchEditText = (SearchEditText) findViewById(R.id.addfriends_search);
	}

	private void bindListeners() {
		searchButton.setOnClickListener(searchClickListener);
		searchEditText.addTextChangedListener(keywordWatcher);
		
		// 返回键事件
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				AddFriendsSearchActivity.this.finish();
			}
		});
		
		//搜索键：搜索事件
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's search action, or an actionId equal to KEYCODE_UNKNOWN, runs the
				// same path as a button click. Returning true consumes every editor action, search
				// or not.
				if(actionId==EditorInfo.IME_ACTION_SEARCH||actionId==KeyEvent.KEYCODE_UNKNOWN){
					searchButton.performClick();
				}
				return true;
			}
		});
	}

	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String keyword = searchEditText.getText().toString().trim();
			// Blank or whitespace-only input sends nothing and shows no progress view.
			if (!TextUtils.isEmpty(keyword)) {
				// 搜索
				startSearch(keyword, resultHandler);
				
				// Shown after the thread starts; only message 0 of resultHandler dismisses it.
				progressHud.show();
			}
		}
	};
	
	TextWatcher keywordWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			keyword = searchEditText.getText().toString().trim();
			if (keyword != null && keyword.equals("")) {
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	/**
	 * Returns at once. resultHandler in this class treats message 0 as the reply, with the
	 * response text in msg.obj.
	 */
	public static void startSearch(String text, Handler resultHandler) {
		AddContactThread contactThread = new AddContactThread(text, resultHandler);
		contactThread.start();
	}
	
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100:
					// Only the first item gets the shared default avatar, and only while its own
					// avatar is still null. Every message 100 then builds a fresh adapter over the
					// whole list.
					if(!users.isEmpty() && users.get(0).avatar==null){
						users.get(0).avatar = MainActivity.DEFAULT_AVATAR;
						
					}
					updateResultList();
					break;
			
				case 0:
					String data = msg.obj.toString();
					users = parseUsers(data);
					// A result the parser refuses counts as no user found; the list is shown at once
					// and again after each avatar load.
					if (users == null) users = new ArrayList<ItemData>();
					updateResultList();
					
					// Started after the first draw so the names show before any avatar arrives.
					// Each finished loader triggers message 100.
					startIconLoading(users, resultHandler);
					progressHud.dismiss();
					break;
			}
		}
	};
	
	private void updateResultList() {
		if(users!=null){
			resultAdapter = new FriendListAdapter(this,users);
			resultListView.setAdapter(resultAdapter);
		}
		
	}

	/**
	 * Each thread gets that user's icon URL plus the shared list and handler. An empty list starts
	 * no thread.
	 */
	public static void startIconLoading(List<ItemData> users, Handler resultHandler) {
		for (int i = 0; i < users.size(); i++) {
			IconLoaderThread iconLoader = new IconLoaderThread(users.get(i).key, users, resultHandler);
			iconLoader.start();
		}
	}
	
	/**
	 * Returns null for a null or blank response and for any exception while parsing. Otherwise it
	 * returns one item per user element found anywhere below the root, which can be none.
	 */
	public static List<ItemData> parseUsers(String response) {
		List<ItemData> users = null;
		try {
			if (response != null && !response.trim().equals("")) {
				users = new ArrayList<ItemData>();
				
				InputStream xml = new ByteArrayInputStream(response.getBytes());
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// 禁止DOCTYPE，防止外部实体注入
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
					// 解析器不支持该特性时使用默认设置
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(xml);
				Element root = doc.getDocumentElement();
				
				NodeList userNodes = root.getElementsByTagName("user");
				
				for (int i = 0; i < userNodes.getLength(); i++) {
					ItemData user = new ItemData();
					
					Element userNode = (Element)userNodes.item(i);
					
					// getAttribute returns an empty string for a missing attribute, so text fields
					// become empty. A missing id makes Integer.valueOf throw, which turns the
					// whole result into null. Example: <list><user id="7" account="a1"/></list>
					// gives one item with count 7, subtitle a1 and an empty key.
					user.key = String.valueOf(userNode.getAttribute("icon"));
					user.title = String.valueOf(userNode.getAttribute("realname"));
					user.subtitle = String.valueOf(userNode.getAttribute("account"));
					user.count = Integer.valueOf(userNode.getAttribute("id"));
					user.summary = String.valueOf(userNode.getAttribute("sign"));
					users.add(user);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			users = null;
		}
		return users;
	}
	
	public static class IconLoaderThread extends Thread
	{
		String url;
		/**
		 * Set in run to the position of the first item whose key equals url; it keeps its default
		 * of 0 when none matches.
		 */
		int index;
		List<ItemData> users;
		Handler handler;
		
		public IconLoaderThread(String url, List<ItemData> users, Handler handler) {
			this.url = url;
			this.users = users;
			this.handler = handler;
			
		}
		
		@Override
		public void run() {
			try {
				// An empty URL loads nothing, but the finally block still posts message 100.
				if (!"".equals(url)) {
					String avatarURL = url;
					// The cache name is the last path segment without its extension plus 64: for
					// .../img/abc.png the segment is abc.png, the stem abc and the name abc64. A
					// segment with no dot, or only a leading one, gives endIndex 0 or less and
					// skips loading.
					String avatarURLB = avatarURL.substring(avatarURL.lastIndexOf("/") + 1, avatarURL.length());
					int endIndex = avatarURLB.lastIndexOf(".");
					if (endIndex > 0) {
						avatarURLB = avatarURLB.substring(0, endIndex);
						avatarURLB = avatarURLB + "64"; 
						
						InputStream is = null;
						Bitmap bitmap = null;
						for(int i=0;i<this.users.size();i++){
							if (url.equals(this.users.get(i).key)) {
								this.index=i;
								break;
							}
						}
						// Cached avatars are stored per account, taken from the item's subtitle,
						// under the derived name.
						String path = StoragePaths.getAvatarPath(users.get(index).subtitle, avatarURLB);
						File file = new File(path);
						
						// A cached file is decoded without any network use. This path relies on
						// the finally block alone to post message 100.
						if (file.exists()) {
							Bitmap iconBitmap = BitmapFactory.decodeFile(path);
							this.users.get(index).avatar = iconBitmap;
						} else {
							URL imgUrl = new URL(avatarURL);
							HttpURLConnection conn = (HttpURLConnection)imgUrl.openConnection();
							// A connect timeout of zero means no limit, so a server that never
							// answers keeps this thread waiting.
							conn.setConnectTimeout(0);
							conn.setDoInput(true);
							conn.connect();
							is = conn.getInputStream();
							bitmap = BitmapFactory.decodeStream(is);
							
							if (bitmap != null) {
								FileOutputStream fos = new FileOutputStream(path);
								
								// PNG is lossless, so the quality value 60 does not change the
								// saved file.
								bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
							}
							this.users.get(index).avatar = bitmap;
							
							Message msg = new Message();
							msg.what = 100;
							this.handler.sendMessage(msg);
							
							conn.disconnect();													
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit, including the caught exceptions and skipped loads, so each
				// loader makes the handler redraw the list at least once.
				Message msg = new Message();
				msg.what = 100;
				this.handler.sendMessage(msg);
			}
		}	
	}

	public static final int requestCode = 100;
}
