/*
 * Shows the login-failure alert in two forms. One sends the user back to LoginActivity with
 * action=logout and closes MainActivity; the other only informs.
 */
package com.obvovik.tt.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvovik.tt.View.LoginActivity;
import com.obvovik.tt.View.MainActivity;

//登录验证失败的Dialog
public class LoginFailReasonUtil {
	/**
	 * Must be a MainActivity for failLoginCallback, which casts it to close that activity.
	 */
	private Context mContext = null;
	
	public LoginFailReasonUtil(Context context) {
		this.mContext = context;
	}
	
	public void failLoginCallback(String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("登录失败").setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override			
			public void onClick(DialogInterface dialog, int which) {
				//重新登录
				Intent intent = new Intent(mContext, LoginActivity.class);			
				intent.putExtra("action", "logout");
				mContext.startActivity(intent);
				((MainActivity)mContext).closeActivity();//退出主activity
			}
		});
		
		// Cancelling with back takes the same route as the OK button, so the user cannot stay in
		// MainActivity after a failed login.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//重新登录
				Intent intent = new Intent(mContext, LoginActivity.class);			
				intent.putExtra("action", "logout");
				mContext.startActivity(intent);
				((MainActivity)mContext).closeActivity();
			}
        });
		builder.show();
	}
	
	/**
	 * The OK button has no listener, so the dialog just closes and the current screen stays.
	 */
	public void failLogin(String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("登录失败").setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton("确定", null);
		builder.show();
	}
}
