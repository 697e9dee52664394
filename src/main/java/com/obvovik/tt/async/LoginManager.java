/*
 * Performs a login exchange over a plain socket and routes the server's reply to the activity that
 * owns this manager. setCredentials must run first: it fills a TextPacket with the name, an MD5
 * password digest and a device label. connect() then starts LoginSocketThread, which sends those
 * fields as a NamedPacket. The thread forwards each reply line to the handler with what -1, or
 * posts what 0 on an IOException. The handler maps "OK" to a verified session and other codes to
 * failure texts. Each UI call first casts the activity to LoginActivity and falls back to
 * MainActivity when that throws.
 */
package com.obvovik.tt.async;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.obvovik.tt.View.LoginActivity;
import com.obvovik.tt.View.MainActivity;
import com.obvovik.tt.async.ServerRequests.SyncThread;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.NamedPacket;
import com.obvovik.tt.model.Settings;
import com.obvovik.tt.model.TextPacket;
import com.obvovik.utils.Md5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;

public class  LoginManager {
    /* user information. */
    private TextPacket account = new TextPacket();
    SharedPreferences prefs;
    /* parent */
    private Activity activity= null;
    /* thread */
    private LoginSocketThread connectThread = null;
    
    public final int noCode = -1;
    
    public LoginManager(Activity activity) {
        this.activity = activity;
    }
    /**
     * 设置帐号, 密码
     * @param name
     * @param passwd
     * @throws NoSuchAlgorithmException
     */
    public  void setCredentials(final String name, String passwd) 
    						throws NoSuchAlgorithmException {
        account.title   = name;
        // A 32-character input is taken as an existing MD5 hex digest and kept as is, so a saved
        // digest is not hashed twice. Anything else is hashed: "secret" (6 characters) becomes its
        // 32-character digest.
        if(passwd.length() != 32) {
        	 account.subject = Md5Util.md5(passwd);
        } else {
        	account.subject = passwd;
        }
        // Sent as the packet content to identify the client platform and maker.
        account.remark = "android-"+Build.MANUFACTURER;
    }
    
    public TextPacket getAccount() {
		return account;
	}
    
    public void connect() {
        // Each call makes a new thread and socket and replaces the stored reference.
        connectThread = new LoginSocketThread( );
        connectThread.start();
    }

    public void startSession() {
        new SyncThread().start();
    }
    
    public class LoginSocketThread extends Thread {

        private Socket socket;

        @Override
        public void  run() {
            try {
            	 socket = new Socket();
            	 SocketAddress address = new InetSocketAddress(AppConfig.serverIp, AppConfig.loginPort);
				 // The connect timeout is 5000 ms. A timeout raises an IOException, which the
				 // catch below turns into a what 0 message.
				 socket.connect(address, 5000); // timeout
            	/* sending */
            	OutputStream os = socket.getOutputStream();
                NamedPacket iq = new NamedPacket();
                iq.header.tag     = AppConfig.loginTag;
                iq.header.sender  = account.title;
                // The packet's receiver field carries the password digest, and code carries the
                // account version.
                iq.header.receiver = account.subject;
                iq.header.code  = account.version;
                iq.content        = account.remark;
                os.write(iq.serialize());
                /* receiving */
                BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line = null;
                // Every line becomes its own -1 message, and the loop runs until the server closes
                // the stream, so the handler can see several replies.
                while ((line = br.readLine()) != null) {
                	Message msg = new Message();
                	msg.what = -1;
					msg.obj = line;
					handler.sendMessage(msg);
                }			
            } catch (IOException e) {
                // Every IOException, whether from connect, write or read, is reported the same way
                // as a what 0 message.
                e.printStackTrace(); 
                Message msg = new Message();
            	msg.what = 0;
				msg.obj = "网络/IO错误";
				handler.sendMessage(msg);
            }
        }
    }

	/**
	 * Created while the LoginManager is constructed, so it runs on that thread's Looper. That
	 * thread must have a Looper, and the UI calls below then run there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -1:
				String title = msg.obj.toString();
				/* 帐号密码验证 */
				if (title.equals("OK")) {
					// Sets the account that StoragePaths uses to locate the data database read by
					// LocalDataLoader.
					AppConfig.currentUser.account = account.title;
					AppConfig.settings = Settings.getInstance().load();
					// If the activity is not a LoginActivity, the cast throws and the catch uses
					// MainActivity. An exception from onAccountVerified itself also takes that
					// fallback.
					try {
						((LoginActivity) activity).onAccountVerified(); 
					} catch (Exception e) {
						((MainActivity) activity).bindSessionLogin();
					}
				} else{
					// Only the exact texts NG, DUP, COM and PRIV get specific messages. Any other
					// line, including an empty one, falls to the generic network failure.
					if (title.equals("NG")) {
						try {
							((LoginActivity) activity)
								.showLoginFailure("账号密码验证失败，请重试");
						} catch (Exception e) {
							((MainActivity) activity)
							.showLoginFailReason("账号密码验证失败，请重试");
						}
					} else if (title.equals("DUP")) {
						try {
							((LoginActivity) activity)
							.showLoginFailure("账号在相同设备重复登录！");
						} catch (Exception e) {
							((MainActivity) activity)
							.showLoginFailReason("账号在相同设备重复登录！");
						}
					} else if (title.equals("COM")) {
						try {
							((LoginActivity) activity)
							.showLoginFailure("企业账号不能在移动端登录！");
						} catch (Exception e) {
							((MainActivity) activity)
							.showLoginFailReason("企业账号不能在移动端登录！");
						}
					} else if (title.equals("PRIV")) {
						try {
							((LoginActivity) activity)
							.showLoginFailure("私人账号不能在移动端登录！");
						} catch (Exception e) {
							((MainActivity) activity)
							.showLoginFailReason("私人账号不能在移动端登录！");
						}
					} else {
						try {
							((LoginActivity) activity)
							.showLoginFailure("网络异常，因为网络原因无法登录！");
						} catch (Exception e) {
							((MainActivity) activity)
							.notifyNoNet();
						}
					}
				}	
				break;
			// Posted by LoginSocketThread after an IOException.
			case 0:
				try {
				((LoginActivity) activity)
					.showLoginFailure("网络异常，因为网络原因无法登录！");
				} catch (Exception e) {
					((MainActivity) activity)
					.notifyNoNet();
				}
				break;
			// LoginSocketThread posts only -1 or 0, so this branch covers any other code sent to
			// this handler.
			default:
				try {
					((LoginActivity) activity)
					.showLoginFailure("登录失败，请重试！");
				} catch (Exception e) {
					((MainActivity) activity)
					.showLoginFailReason("登录失败，请重试！");
				}
				break;
			}
		}
	};

}
