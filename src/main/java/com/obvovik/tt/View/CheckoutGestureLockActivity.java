/*
 * Gates the wallet page behind a gesture pattern saved per account in preferences. initView loads
 * the saved key into the GestureLockView and wires its finish listener: a match opens
 * MyWebBrowserActivity on AppConfig.walletPagePath and closes this screen, while each mismatch
 * raises errorCount toward errorCountMax. The forget button, or reaching the failure limit, opens
 * a dialog asking for the login password. Its MD5 is compared with the connected user's subject,
 * and a match clears the saved key and moves to SetGestureLockActivity.
 */
package com.obvovik.tt.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovik.tt.Base.BaseActivity;
import com.obvovik.tt.Base.FXAlertDialog;
import com.obvovik.tt.R;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.GestureLockView;
import com.obvovik.utils.Md5Util;
import com.obvovik.utils.PreferenceUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class CheckoutGestureLockActivity extends BaseActivity {
    private Context context;
    private GestureLockView gestureLockView;
    private TextView statusText;
    /**
     * Failure limit; once errorCount reaches it, the finish listener ignores all further gestures.
     */
    private int errorCountMax = 5;
    private int errorCount;
    private Animation shakeAnimation;

    private LinearLayout backLayout;
    private Button forgetButton;
	private TextView dialogTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_checkout_gesturelock);
		context=this;
		initView();

	}
	
	public void initView(){
		this.gestureLockView = (GestureLockView)this.findViewById(R.id.gestureLockView);
		this.statusText = (TextView)this.findViewById(R.id.textview);
		this.statusText.setTextColor(Color.parseColor("#FFFFFF"));
		this.statusText.setVisibility(View.VISIBLE);
		this.statusText.setText("输入手势密码解锁");
		// Shakes the status text sideways between -20 and 20 px, 50 ms per pass; two REVERSE
		// repeats give three passes: out, back and out again.
		this.shakeAnimation = new TranslateAnimation(-20, 20, 0, 0);
		this.shakeAnimation.setDuration(50);
		this.shakeAnimation.setRepeatCount(2);
		this.shakeAnimation.setRepeatMode(Animation.REVERSE);

		// The key lives under the account name plus the gesture_key suffix, the same preference
		// the password dialog empties on success.
		String keyStr = PreferenceUtils.getPrefString(this, AppConfig.currentUser.account+"gesture_key");
		
		// With no saved key there is nothing to check a gesture against, so the screen closes.
		if(TextUtils.isEmpty(keyStr))
		{
			this.finish();
		}
		else{
		   this.gestureLockView.setKey(keyStr);
		}
		backLayout=(LinearLayout) this.findViewById(R.id.ll_gestruebackbtn);
		backLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				CheckoutGestureLockActivity.this.finish();
			}
			
		});
		
		//当用户需要重新设置手势密码
		forgetButton = (Button) this.findViewById(R.id.forget_gestrue);
		forgetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showReinputPwdDialog();
			}
		});
		this.gestureLockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
			   @Override
			   public void onGestureFinish(boolean success, String gestureKey) {
				   // After the limit is hit, only the back button or the password dialog leads
				   // anywhere from here.
				   if (errorCount >= errorCountMax) {
					   return;
				   }
				   if (success) {
				    CheckoutGestureLockActivity.this.statusText.setTextColor(Color.parseColor("#FFFFFF"));
				    CheckoutGestureLockActivity.this.statusText.setVisibility(View.VISIBLE);
				    CheckoutGestureLockActivity.this.statusText.setText("密码正确");
				    CheckoutGestureLockActivity.this.statusText.startAnimation(shakeAnimation);
				   Intent intent = new Intent(CheckoutGestureLockActivity.this,MyWebBrowserActivity.class);
				   intent.putExtra("url", AppConfig.walletPagePath);
				   intent.putExtra("title", "我的钱包");
				   startActivity(intent);
				   finish();
				   } else {
				    // Example: with errorCountMax 5, the fifth wrong gesture sets errorCount to 5,
				    // opens the password dialog and shows the count 5; any later gesture returns
				    // early above.
				    errorCount += 1;
				    if (errorCount >= errorCountMax) {
				    	showReinputPwdDialog();
				    }
				    
				    CheckoutGestureLockActivity.this.statusText.setTextColor(Color.parseColor("#FF2525"));
				    CheckoutGestureLockActivity.this.statusText.setVisibility(View.VISIBLE);
				    CheckoutGestureLockActivity.this.statusText.setText("密码错误"+errorCount+"次");
				    CheckoutGestureLockActivity.this.statusText.startAnimation(shakeAnimation);
				   }

				}
});
	}
	
	//输入登录密码，重新设置手势密码
	private void showReinputPwdDialog() {
		// show() runs before the custom layout is set, so the dialog's own content setup does not
		// replace dialog_input.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.show();
		Window window = dialog.getWindow();
		// 设置布局
		window.setContentView(R.layout.dialog_input);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this custom layout raise the soft
		// keyboard.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	    Button confirmButton=(Button) window.findViewById(R.id.btn_ok);
		dialogTitle=(TextView) window.findViewById(R.id.tv_dialoginput_Title);
		dialogTitle.setText("输入登录密码,重新设置手势密码");
		LinearLayout cancelLayout=(LinearLayout) window.findViewById(R.id.ll_cancel);
		final EditText edit = (EditText) window.findViewById(R.id.dialg_input_edit);
		// The keyboard request runs on a Timer thread after 100 ms rather than straight away.
		new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(edit, 0);

				}
		}, 100);
    confirmButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			String loginPWD=edit.getText().toString().trim();
			try {
				// The trimmed input is hashed, then compared with the connected user's subject in
				// lower case.
				loginPWD = Md5Util.md5(loginPWD);
				String realLoginPwd = ChatConnection.getInstance(context).getUser().subject.toLowerCase();
				// An empty hash returns without cancelling, leaving the dialog open.
				if(TextUtils.isEmpty(loginPWD)){
					return;
				}else if(realLoginPwd.equals(loginPWD)){
					// The key becomes an empty string, so initView would finish at once on a later
					// visit until SetGestureLockActivity saves a new pattern.
					PreferenceUtils.putString(getApplicationContext(), AppConfig.currentUser.account+"gesture_key","");//清空手势密码
					startActivity(new Intent(CheckoutGestureLockActivity.this,SetGestureLockActivity.class));
					finish();
				}else{
					context.startActivity(new Intent(context,FXAlertDialog.class).putExtra("msg","您输入的登录密码错误"));
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// Reached after a match, a mismatch or a hashing exception; only the empty-result
			// return skips it.
			dialog.cancel();
		}
		});
    cancelLayout.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
	         dialog.cancel();
		}
    });
	}

}
