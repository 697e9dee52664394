/*
 * Lets the user choose a chat to receive a share payload carried in the launching intent, confirms
 * it through ShareDialog, and reports the outcome via CallbackManager. Targets come either from
 * the recent contact and team sessions listed on screen, or from contacts or teams returned by the
 * picker activities in onActivityResult; every route ends in forwardTo. The back button reports
 * "cancel" before finishing.
 */
package com.obvovik.tt.View;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.jsapi.core.CallbackManager;
import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.Utils.ListViewForScorllView;
import com.obvovik.tt.async.MessageStore;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.share.ShareDialog;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.ContentType;
import com.obvovik.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RedpacketForwardActivity extends BaseActivity {

	private Context context;
	private TextView titleView = null;
	private ImageView contactIcon = null;
	private ImageView teamIcon = null;
	
	private ContactListAdapter4 adapter = null;
	private ListViewForScorllView  listView = null;
	private TeamDao dbManager;
	/**
	 * Backs the list adapter directly, so a click position indexes straight into this list. It is
	 * filled once by loadDataSource and sorted in refreshList before being shown.
	 */
	private List<ChatItem> forwardItems = new ArrayList<ChatItem>();
	private MessageStore sessionManager = null;
	
	/**
	 * Template filled from the intent extras; forwardTo works on a copy so that the per-target
	 * header never sticks to the template.
	 */
	private ShareDialog.ChatEvent shareData = new ShareDialog.ChatEvent();
	
	 
	/**
	 * Result code that the picker activities must return for a pick to be accepted in
	 * onActivityResult.
	 */
	public static int RESULT_PICKED = 999;
	public static int REQUEST_PICK_CONTACT =1;
	public static int REQUEST_PICK_TEAM =2;
	 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redpacket_forward);

		titleView = (TextView) findViewById(R.id.txtTitle);
		titleView.setText("发送到");

		context = this;
	 
		sessionManager = MessageStore.getInstance(context);
		dbManager = TeamDao.getInstance(context);
	 
		
		listView = (ListViewForScorllView) findViewById(R.id.select_chatrecord_list);
		 
		((LinearLayout) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The caller is told about the cancellation before the activity closes.
				CallbackManager.getInstance(context).callback("cancel");
				RedpacketForwardActivity.this.finish();
			}
		});
		
		contactIcon = (ImageView) findViewById(R.id.iv_contact);
		teamIcon = (ImageView) findViewById(R.id.iv_teamchat);
		
		Intent intent = getIntent();
		if(intent != null) {
			shareData.title = intent.getStringExtra("title");
			shareData.desc = intent.getStringExtra("message");
			// The "type" extra must be present, because toLowerCase is called on it directly.
			// "showinput" defaults to true when it is absent.
			shareData.type =  ContentType.fromLowerName(intent.getStringExtra("type").toLowerCase());
			shareData.image = intent.getStringExtra("image");
			shareData.url = intent.getStringExtra("url");
			shareData.showInput = intent.getBooleanExtra("showinput", true);
		}
		
		contactIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SelectContactActivity.class);
				intent.putExtra("redirectflag", 0);
				startActivityForResult(intent, REQUEST_PICK_CONTACT);
				
			}
		});
		
		teamIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SelectTeamActivity.class);
				intent.putExtra("redirectflag", 0);
				startActivityForResult(intent, REQUEST_PICK_TEAM);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				 
				
				ChatItem target = forwardItems.get(position);
				forwardTo(target);
				
			}
		});
		
		loadDataSource();
		refreshList();
	}

  
	private void forwardTo(final ChatItem item){
	 
		ShareDialog.ChatEvent data = shareData.copy();
		
		// Items of any other type keep whatever header was copied from the template.
		if(item.type == ChatType.CONTACT.getValue()) {
			data.header = "分享到 " +  item.contact.userInfo.nickname;
		}
		else if(item.type == ChatType.TEAM.getValue()) {
			String teamName = item.team.config.name;
			// When the team's name equals that literal, the members text is shown in its place,
			// followed by the member count. For example, a team named "Sales" with 5 members gives
			// the prefix plus "Sales(5)".
			data.header = "分享到 " + (teamName.equals("群聊") ? item.team.config.members : teamName) + "(" + item.team.config.memberCount + ")";
		}
  
		ShareDialog dialog = new ShareDialog(context, data);
		dialog.setListener(new ShareDialog.ShareListener() {

			@Override
			public void onCancel() {
			 
			}

			@Override
			public void onShare(String result) {

				
				// The chosen item and the dialog's result go back to the caller, and the screen
				// closes.
				CallbackManager.getInstance(context).callback(item,result);
				RedpacketForwardActivity.this.finish();
			}

		});
		
		dialog.show();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	 
		
		// A null result Intent is ignored for both request codes, and so is any result code other
		// than RESULT_PICKED.
		if(data != null) {
			  
			if (requestCode == REQUEST_PICK_CONTACT){
				
				if(resultCode == RESULT_PICKED) {
					ContactItem friend = (ContactItem) data.getSerializableExtra("friend");
	
					if(friend != null) {
						 
						ChatItem chatItem = new ChatItem();
						chatItem.type = ChatType.CONTACT.getValue();
						chatItem.contact = friend;
						
						forwardTo(chatItem);
					}
				}
				
			}else if(requestCode == REQUEST_PICK_TEAM) {
				
				if(resultCode == RESULT_PICKED) {

					ExtendedConfigState team = (ExtendedConfigState) data.getSerializableExtra("team");
					if(team != null) {
					 
						ChatItem chatItem = new ChatItem();
						chatItem.type = ChatType.TEAM.getValue();
						chatItem.team = team; 
						
						forwardTo(chatItem);
					}
				}
			}
			 
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadDataSource() {
		
		if(DebugConfig.logEnabled) {
			LogUtils.logInfoAndSave("tt","in loadDataSource");
		}
		
		// Loading only into an empty list avoids duplicate entries if this is called again.
		// Contacts are added before teams, but refreshList's sort replaces that order.
		if(forwardItems.size() == 0) {
			loadSessions();
			loadTeams();
		}
		
	}
	
 
	private void refreshList() {
		 
		// Uses ChatItem's natural ordering, and must run before the adapter displays or refreshes
		// the list.
		Collections.sort(forwardItems);
		
		// An existing adapter already wraps forwardItems, so notifying it is enough; otherwise one
		// is created and attached.
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}else{
			adapter = new ContactListAdapter4(context, forwardItems);
			listView.setAdapter(adapter);
		}
	}	


	private void loadSessions(){
		
		List<ChatItem> sessionItems = sessionManager.getContactItems();
		
		if(sessionItems.size() > 0) {
			for(ChatItem item : sessionItems) {
				forwardItems.add(item);
			}
		}
	}
	
	private void loadTeams() {
		List<ChatItem> teams = sessionManager.getTeamItems();
		 
		if(teams.size() > 0) {
			for(ChatItem item : teams) {
				forwardItems.add(item);
			}
		}
		 
	}
}
