/*
 * Shows the signed-in user's profile screen. It fills text, avatar and QR code views from
 * AppConfig.currentUser and a cached icon file, opens web pages or other screens when a row is
 * tapped, and keeps the screen and shared user state current from broadcasts. onCreate builds the
 * views before registering UserInfoReceiver, and onDestroy unregisters it. Most edit rows open
 * MyWebBrowserActivity on a configured URL with urlAuthParams appended. The bank row instead
 * starts CheckInvestMemberThread, and the Message it produces reaches messageHandler, which picks
 * the page to open. When a web page reports an edit by broadcast, the receiver updates the
 * matching view and AppConfig.currentUser, and for nickname and signature it rebroadcasts the
 * change.
 */
package com.obvovik.tt.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovik.tt.R;
import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Utils.QRCodeUtil;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.ServerRequests.CheckInvestMemberThread;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.tt.ttapplication;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.RoundBitmapUtils;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.ActivityHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class MyUserInfoActivity extends BaseActivity
{
	/**
	 * Kept so that inner listeners, the handler and the receiver can build Intents and HUDs
	 * without qualifying the outer instance each time.
	 */
	private	Context activityContext;
	
	private TextView titleView = null; 
	
	private ImageView avatarView;
	private TextView ttNumberView;
	private TextView nickView;
	private TextView nameView;
	private TextView phoneView;
	private TextView emailView;
	private TextView signView;
	private ImageView qrCodeView;//tt二维码
	
	/**
	 * Each row gets its own RowClickListener instance, and the listener tells rows apart only by
	 * view id.
	 */
	private RelativeLayout avatarLayout, nicknameLayout, signLayout,  bindBankLayout,
		mobileLayout,emailLayout,busPwdLayout,loginPwdLayout, nameLayout;
	
	private TextPacket userInfo = new TextPacket();
	
	/**
	 * Shared HUD that the receiver uses for success toasts; the handler's error paths create their
	 * own HUD instead of using this one.
	 */
	private com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD progressHud;
	
	/**
	 * Null until registerUserInfoReceiver runs, which is why onDestroy checks it before
	 * unregistering.
	 */
	private UserInfoReceiver receiver;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		progressHud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(MyUserInfoActivity.this);
		activityContext = this;
		initViews();
		
		// Registered after initViews so that any broadcast handled by the receiver finds every
		// view field already assigned.
		registerUserInfoReceiver();
	}
	
	
	@Override
	public void onDestroy()
	{
		Log.i("tt", "MyUserInfoActivity界面 onDestroy");
		if(null != receiver){
			unregisterReceiver(receiver);
		}
		
		super.onDestroy();
	}

	/**
	 * Listens for avatar-file updates and for edits reported by hybrid web pages. The priority of
	 * 1000 affects ordering only when one of these actions is sent as an ordered broadcast.
	 */
	public void registerUserInfoReceiver(){
		
		receiver = new UserInfoReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction("com.obvovik.USER_AVATAR_UPDATE");
		filter.addAction("com.obvovik.tt.HYBIRD_MESSAGE_MODIFY");
		ActivityHelper.registerAppReceiver(this, receiver, filter);
	}
	
	/**
	 * Reads the global user once at creation; later changes reach the screen only through
	 * UserInfoReceiver.
	 */
	private void initViews()
	{
		titleView = (TextView)findViewById(R.id.txtTitle);
		titleView.setText("个人信息");
		
		LinearLayout leftBack = (LinearLayout) findViewById(R.id.btnBack);
	    leftBack.setOnClickListener(new View.OnClickListener() 
	    {
	      public void onClick(View view) 
	      {
	        finish();
	      }
	    });
	    
	    avatarView = (ImageView) findViewById(R.id.iv_avatar);
	    
	    ttNumberView = (TextView) findViewById(R.id.tv_ttnumber);
	    
	    nickView = (TextView) findViewById(R.id.tv_nick);
	    
	    nameView = (TextView) findViewById(R.id.tv_myinfoname);
	    
	    phoneView = (TextView) findViewById(R.id.tv_phonenumb);
	    emailView = (TextView) findViewById(R.id.tv_changemail);
	    
	    signView = (TextView) findViewById(R.id.tv_changesign);
	    
	    //tt二维码显示
	    qrCodeView = (ImageView)findViewById(R.id.iv_avatar_qr_code);
	    
	    //全局信息load
	    ttNumberView.setText(AppConfig.currentUser.account);
	    
	    // The QR code may be unavailable, in which case the image view keeps whatever its layout
	    // defines.
	    Bitmap bitmap = QRCodeUtil.createMyQRCode();
	    if(null != bitmap){
	    	qrCodeView.setImageBitmap(bitmap);
	    }
	    
	    
	    if(!TextUtils.isEmpty(AppConfig.currentUser.nickname))
	    {
	    	nickView.setText(AppConfig.currentUser.nickname);
	    }
	    else{
	    	nickView.setText("");
	    }
	    
	    // The full name is shown only when both title and givenName are present, concatenated with
	    // no separator. The text size is 14 on both branches.
	    if(!TextUtils.isEmpty(AppConfig.currentUser.title) &&
	    !TextUtils.isEmpty(AppConfig.currentUser.givenName)){
	    	nameView.setText(AppConfig.currentUser.title + AppConfig.currentUser.givenName);
	    	nameView.setTextSize(14);
	    }
	    else{
	    	nameView.setText("");
	    	nameView.setTextSize(14);
	    }
	    
	    if(!TextUtils.isEmpty(AppConfig.currentUser.mobile)){
	    	
	    	// Masks the fourth to seventh characters, so "13812345678" becomes "138" + "****" +
	    	// "5678".
	    	String phoneNumb = AppConfig.currentUser.mobile.substring(0, 3) + "****" + AppConfig.currentUser.mobile.substring(7, AppConfig.currentUser.mobile.length());
	    	phoneView.setText(phoneNumb);
	    }
	    else
	    {
	    	phoneView.setText("");
	    }
	    
	    if(!TextUtils.isEmpty(AppConfig.currentUser.signature))
	    {
	    	signView.setText(AppConfig.currentUser.signature);
	    }
	    else{
	    	signView.setText("");
	    }
	    
	    // The avatar is read from a per-account cache file; when that file is absent, the view
	    // keeps its layout default.
	    String iconPath = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
        File file = new File(iconPath);
        if (file.exists()) 
        {
            Bitmap bm = BitmapUtil.decodeFileStream(iconPath);
            Bitmap bmr = RoundBitmapUtils.roundCorners(bm);
            // The source bitmap is recycled right after rounding, and only bmr is put on screen,
            // so this relies on roundCorners returning a separate bitmap.
            bm.recycle();
            avatarView.setImageBitmap(bmr);
        }
        
        //item
        avatarLayout = (RelativeLayout)findViewById(R.id.re_avatar);
        avatarLayout.setOnClickListener(new RowClickListener());
        
        nicknameLayout = (RelativeLayout)findViewById(R.id.re_nicknameinfo);
        nicknameLayout.setOnClickListener(new RowClickListener());
        
        signLayout = (RelativeLayout)findViewById(R.id.re_changesign);
        signLayout.setOnClickListener(new RowClickListener());
        
        bindBankLayout = (RelativeLayout)findViewById(R.id.re_bindbank);
        bindBankLayout.setOnClickListener(new RowClickListener());
        
        mobileLayout = (RelativeLayout)findViewById(R.id.re_changemobile);
        mobileLayout.setOnClickListener(new RowClickListener());
        
        emailLayout = (RelativeLayout)findViewById(R.id.re_changeemail);
        emailLayout.setOnClickListener(new RowClickListener());
        
        busPwdLayout = (RelativeLayout)findViewById(R.id.re_changebuspws);
        busPwdLayout.setOnClickListener(new RowClickListener());
        
        loginPwdLayout = (RelativeLayout)findViewById(R.id.re_changeloginpws);
        loginPwdLayout.setOnClickListener(new RowClickListener());
        
        
        nameLayout = (RelativeLayout) findViewById(R.id.re_name);
        nameLayout.setOnClickListener(new RowClickListener());
	}
	
	
	/**
	 * Every case starts another activity or request; no row edits data in place.
	 */
	class RowClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View view) 
		{
			switch(view.getId())
			{
			case R.id.re_avatar:
			{
				//查看我的头像
				String iconPath = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
		        File file = new File(iconPath);
		        if (file.exists()) 
		        {
					//直接显示本地头像
					Bitmap bm = BitmapFactory.decodeFile(iconPath);
					// The avatar is re-encoded as JPEG at quality 100 and passed as a byte array
					// extra named "bitmap" for AvatarPreviewActivity to read.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] b = baos.toByteArray();
					
				    Intent intent = new Intent(MyUserInfoActivity.this, AvatarPreviewActivity.class);
				    intent.putExtra("bitmap", b);
				    startActivity(intent);
				
		        }
		        else{
		        	//直接显示默认头像
					Bitmap bm = MainActivity.DEFAULT_AVATAR;
					// Same hand-off as above, but from the shared default avatar bitmap, so the
					// preview opens even without a cached icon.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] b = baos.toByteArray();
					
				    Intent intent = new Intent(MyUserInfoActivity.this, AvatarPreviewActivity.class);
				    intent.putExtra("bitmap", b);
				    startActivity(intent);
		        }
			}
			break;
			// The name row opens the QR-code screen rather than a name editor.
			case R.id.re_name:
			{
				Intent intent = new Intent(activityContext, UserQRCodeCreateActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.re_nicknameinfo:
			{
				Intent intent = new Intent(activityContext, MyWebBrowserActivity.class);
				// Auth parameters are appended after a "?", which assumes the configured URL has
				// no query string of its own.
				intent.putExtra("url", AppConfig.changeNicknameUrl + "?" + AppConfig.urlAuthParams);
			
				intent.putExtra("type", MyWebBrowserActivity.HAVE_TITLE);
				intent.putExtra("title", "修改昵称");
				startActivity(intent);
			}
			break;
			case R.id.re_changesign:
			{
				Intent intent = new Intent(activityContext, MyWebBrowserActivity.class);
				intent.putExtra("url", AppConfig.changeSignUrl + "?" + AppConfig.urlAuthParams);
			
				intent.putExtra("type", MyWebBrowserActivity.HAVE_TITLE);
				intent.putExtra("title", "修改签名");
				startActivity(intent);
			}
			break;
			case R.id.re_bindbank:
			{
				// No screen opens here; the page to open is chosen later in messageHandler from
				// the thread's reply.
				requestWebAction("rebindbank");		
			}

			break;
			case R.id.re_changemobile:
			{
				Intent intent = new Intent(activityContext, MyWebBrowserActivity.class);
				intent.putExtra("url", AppConfig.changeMobileUrl + "?" + AppConfig.urlAuthParams);
			
				intent.putExtra("type", MyWebBrowserActivity.HAVE_TITLE);
				intent.putExtra("title", "身份验证");
				startActivity(intent);			
			}
			break;
			case R.id.re_changebuspws:
			{
				Intent intent = new Intent(activityContext, MyWebBrowserActivity.class);
				intent.putExtra("url", AppConfig.changeBusinessPwdUrl + "?" + AppConfig.urlAuthParams);
			
				intent.putExtra("type", MyWebBrowserActivity.HAVE_TITLE);
				intent.putExtra("title", "身份验证");
				startActivity(intent);	
			}
			break;
			case R.id.re_changeloginpws:
			{
				Intent intent = new Intent(activityContext, MyWebBrowserActivity.class);
				intent.putExtra("url", AppConfig.changeLoginPwdUrl + "?" + AppConfig.urlAuthParams);
			
				intent.putExtra("type", MyWebBrowserActivity.HAVE_TITLE);
				intent.putExtra("title", "修改登录密码");
				startActivity(intent);			
			}
			break;
				
				default:
			break;
			}
		}
	}
	
	
	
	/**
	 * Built with the no-argument Handler constructor during field initialisation, so it is bound
	 * to the main thread's looper and handleMessage runs there.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{	
			try
			{
				// message.obj must hold a JSON string; a null obj or bad JSON falls into the catch
				// block and shows the failure HUD.
				String str = message.obj.toString();
				JSONObject json = new JSONObject(str);
				String resDat = json.optString("ResponseData");
				
				// Stays empty when message.what is neither MSG_REBIND nor MSG_REINVEST, and is
				// then used as-is in the URL below.
				String backUrl = "";
				if(message.what == CheckInvestMemberThread.MSG_REBIND)//银行卡绑定
				{
					backUrl = AppConfig.bindBankUrl;
				}
				else if(message.what == CheckInvestMemberThread.MSG_REINVEST){//重置交易密码
					backUrl = AppConfig.resetTradePwdUrl;
				}
				
				if (message.what != CheckInvestMemberThread.MSG_FAILURE)
				{
					// A ResponseData of "0" sends the user to the invest-account page with the
					// target page passed as backurl. For example, on a rebind reply this opens
					// investAccountUrl + "?backurl=" + bindBankUrl. Any other value opens the
					// target page directly.
					if(resDat.equals("0")){
						//tt外部应用
						Intent fransactionInvestIntent = new Intent(MyUserInfoActivity.this.activityContext, MyWebBrowserActivity.class);
						fransactionInvestIntent.putExtra("url", AppConfig.investAccountUrl + "?backurl=" + backUrl);
						fransactionInvestIntent.putExtra("type", MyWebBrowserActivity.HAVE_TITLE);
						MyUserInfoActivity.this.startActivity(fransactionInvestIntent);
						
					}
					else{
						//tt外部应用
						Intent investIntent = new Intent(MyUserInfoActivity.this.activityContext, MyWebBrowserActivity.class);
						investIntent.putExtra("url", backUrl);
						investIntent.putExtra("type", MyWebBrowserActivity.HAVE_TITLE);
						MyUserInfoActivity.this.startActivity(investIntent);
					}
					
				}			
				else
				{
					
					// A new HUD is created for each failure instead of reusing the activity's
					// progressHud.
					MyUserInfoActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD progressHud = null;
							
							progressHud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(MyUserInfoActivity.this.activityContext);
							progressHud.showErrorWithStatus("数据请求失败");
						}
					});
					
				}	
			}
			catch (Exception e)
			{
				// Any exception, including a missing ResponseData path or a failed startActivity,
				// ends in the same "request failed" HUD as MSG_FAILURE.
				e.printStackTrace();
				
				MyUserInfoActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD progressHud = null;
						
						progressHud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(MyUserInfoActivity.this.activityContext);
						progressHud.showErrorWithStatus("数据请求失败");
					}
				});
			}	
		}
	};
	
	/**
	 * accessMethod is passed unchanged to the thread; the reply arrives asynchronously through
	 * messageHandler, so this returns at once.
	 */
	public void requestWebAction(String accessMethod)
	{
		// The token is read on the calling thread before the background thread starts.
		String token = com.obvovik.jsapi.core.JsBridgeHandlers.getCureToken(MyUserInfoActivity.this.activityContext);
		new CheckInvestMemberThread(messageHandler, token, accessMethod).start();
	}
	
	
	/**
	 * Runs on the main thread, so it may touch views directly.
	 */
	class UserInfoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two actions added in registerUserInfoReceiver are compared; any other
			// action is ignored.
			String Action = intent.getAction();
			if("com.obvovik.USER_AVATAR_UPDATE".equals(Action))
			{
				String iconPath = StoragePaths.getCacheFilePath(StoragePaths.USER_ICON_FILE, AppConfig.currentUser.account);
		        File file = new File(iconPath);
		        if (file.exists()) 
		        {
		            Bitmap bm = BitmapUtil.decodeFileStream(iconPath);
		            Bitmap bmr = RoundBitmapUtils.roundCorners(bm);
		            bm.recycle();
		            avatarView.setImageBitmap(bmr);
		        }
			}
			else if("com.obvovik.tt.HYBIRD_MESSAGE_MODIFY".equals(Action))
			{
				// module and evt are compared with equals on the extra itself, so the sending page
				// must always include both. modifyinfo may be empty, which clears the view.
				String module = intent.getStringExtra("module");
				String message = intent.getStringExtra("evt");
				String modifyinfo = intent.getStringExtra("modifyinfo");
				
				if(module.equals("myinfo"))
				{
					if(message.equals("changenickname"))
					{
						//更新昵称
				    	if(!TextUtils.isEmpty(modifyinfo))
				    	{
				    		// The view, the global user and other listeners are updated in this
				    		// order; an empty value only clears the view and leaves
				    		// AppConfig.currentUser unchanged.
				    		nickView.setText(modifyinfo);
				    		
				    		//本地信息保存
				    		AppConfig.currentUser.nickname = modifyinfo;
				    		//广播
				    		Intent sendIntent4 = new Intent("com.obvovik.USER_NICKNAME_UPDATE");
						    // Other screens learn of the new nickname only through this broadcast,
						    // since they hold no reference to this activity.
						    sendIntent4.putExtra("message", "nicknameUpdate");
						    MyUserInfoActivity.this.activityContext.sendBroadcast(sendIntent4);
						    
				    	}
				    	else{
				    		nickView.setText("");
				    	}
				    	// The success HUD shows even when the new value was empty.
				    	progressHud.showSuccessWithStatus("更新成功");
					}
					else if(message.equals("changesign"))
					{
						//更新签名
				    	if(!TextUtils.isEmpty(modifyinfo))
				    	{
				    		signView.setText(modifyinfo);
				    		
				    		//本地信息保存
				    		AppConfig.currentUser.signature = modifyinfo;
				    		//广播
				    		Intent sendIntent5 = new Intent("com.obvovik.USER_SIGN_UPDATE");
						    sendIntent5.putExtra("message", "signUpdate");
						    MyUserInfoActivity.this.activityContext.sendBroadcast(sendIntent5);
				    	}
				    	else{
				    		signView.setText("");
				    	}
				    	progressHud.showSuccessWithStatus("更新成功");
					}
					else if(message.equals("changemobile"))
					{
						//更新电话号码
				    	if(!TextUtils.isEmpty(modifyinfo))
				    	{
				    		// The stored mobile keeps the full number; only the view shows the
				    		// masked form, using the same three-plus-four split as initViews.
				    		AppConfig.currentUser.mobile = modifyinfo;
				    		
				    		String phoneNumb = modifyinfo.substring(0, 3) + "****" + modifyinfo.substring(7, modifyinfo.length());
					    	phoneView.setText(phoneNumb);
				    	}
				    	else{
				    		phoneView.setText("");
				    	}
				    	
				    	progressHud.showSuccessWithStatus("更新成功");
					}
					else if(message.equals("changemail"))
					{
						//更新邮箱信息
				    	if(!TextUtils.isEmpty(modifyinfo))
				    	{
				    		// Email is shown only on this screen. It is not written to
				    		// AppConfig.currentUser or rebroadcast, and no success HUD is shown.
				    		emailView.setText(modifyinfo);
				    	}
				    	else{
				    		emailView.setText("");
				    	}
					}
					else if(message.equals("changeloginpwd"))
					{
						//修改登录用户密码
						if(!TextUtils.isEmpty(modifyinfo) && modifyinfo!=null && modifyinfo.length()==32){
							// Accepted only when modifyinfo has exactly 32 characters; other
							// lengths are silently ignored, with no HUD.
							TextPacket packetModifyPwd = ChatConnection.getInstance(MyUserInfoActivity.this.activityContext).getUser();
							// The value is lowercased before it is stored as the subject of the
							// user packet held by ChatConnection.
							packetModifyPwd.subject = modifyinfo.toLowerCase();
							// The same packet object is handed to both the chat and team services,
							// so each of them sees the updated subject.
							AppConfig.chatService.setUser(packetModifyPwd);
							AppConfig.teamService.setUser(packetModifyPwd);
							progressHud.showSuccessWithStatus("更新成功");
						}				
					}
					
				}			
			}
		}
	}
}
