package com.obvovik.tt.async;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.contact.TeamDao;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.ExtendedMessage;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.Md5Util;
import com.obvovik.utils.StoragePaths;

import java.io.IOException;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 *
 * 服务器请求模块合集
 *
 */
public class ServerRequests {
	/**
	 * 是否正在读取消息
	 */
	public static boolean loadingMessages = false;

	/**
	 * Receives the outcome of UploadFileThread. Both methods are called directly on the upload
	 * thread, not posted through a Handler, so an implementation that updates views must switch to
	 * the UI thread itself. In the shown calls the code argument is 0 on every path, so only the
	 * method chosen and the string tell success from failure.
	 */
	public static interface ResultCallback {
		void onSuccess(int code, String message);

		void onFailure(int code, String reason);
	}

	/**
	 * 上传文件线程
	 * 
	 */
	public static final class UploadFileThread extends Thread {
		public final static int MSG_FAILURE = -1;
		public final static int TIMEOUT_MS = 2000;
		private ResultCallback callback = null;
		private String token = "";
		private String fileName = "";
		private byte[] fileData = null;

		/**
		 * callback must be non-null: run() calls it on every path, including inside the catch,
		 * where a null callback would throw a NullPointerException out of run() and end the thread
		 * uncaught. fileName becomes the file name of the binary part, and fileData is its
		 * content.
		 */
		public UploadFileThread(ResultCallback callback, String token,
				String fileName, byte[] fileData) {
			this.callback = callback;
			this.token = token;
			this.fileName = fileName;
			this.fileData = fileData;
		}

		@Override
		public void run() {
			// The request is a multipart form with four parts in this order: Source fixed to APP,
			// Token, RequestData holding an empty JSON object, and RequestBinData carrying the
			// file bytes under fileName. Connection and socket timeouts are both 5000 ms.
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpPost httpost = new HttpPost(AppConfig.msgFileUploadUrl);
				httpost.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpost.addHeader("Accept",
						"application/json, text/javascript, */*; q=0.01");
				// 上传文件需模拟表单，使用MultipartEntity
				MultipartEntity mEntity = new MultipartEntity();
				StringBody sourceBody = new StringBody("APP");
				StringBody tokenBody = new StringBody(token);
				StringBody reqDataBody = new StringBody("{}");

				ByteArrayBody byteArrayBody = new ByteArrayBody(fileData,fileName);

				mEntity.addPart("Source", sourceBody);
				mEntity.addPart("Token", tokenBody);
				mEntity.addPart("RequestData", reqDataBody);
				mEntity.addPart("RequestBinData", byteArrayBody);

				httpost.setEntity(mEntity);

				// execute blocks this thread until the response arrives or a timeout fires; a
				// timeout surfaces as an exception and reaches onFailure as the exception's
				// toString text.
				HttpResponse response = httpClient.execute(httpost);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// GB2312 is only the fallback: EntityUtils uses the charset named in the
					// response Content-Type when there is one, and GB2312 otherwise.
					String strResult = EntityUtils.toString(response.getEntity(),
							"GB2312");
					if (DebugConfig.logEnabled) {
						LogUtils.logInfoAndSave("tt",
								"PostUploadFileThread return " + strResult);
					}
					// Any 200 response counts as success, even with an empty body, and the body is
					// passed on unparsed for the caller to interpret.
					callback.onSuccess(0,strResult);
				}else{
					// A non-200 status gives onFailure with a fixed failure text; the HTTP status
					// code is not passed on, because the code argument stays 0.
					callback.onFailure(0,"返回数据为空");
				}
			} catch (Exception e) {
				callback.onFailure(0,e.toString());
				e.printStackTrace();
			}
		}

	}


    /**
     * 检查是否为投资会员线程
     *
     */
    public static final class CheckInvestMemberThread extends Thread {
        /**
         * These codes tell the receiver which action the response belongs to, not whether the
         * server approved it; the body in obj must be parsed by the receiver to learn the answer.
         */
        public final static int MSG_REINVEST = 1;
        public final static int MSG_REBIND = 2;
        public final static int MSG_FAILURE = -1;
        private Handler handler = null;
        private String token = "";
        private String action = "";

        /**
         * action decides the what code after a 200 response. It must be non-null: a null action
         * throws a NullPointerException in run(), which the catch turns into MSG_FAILURE.
         */
        public CheckInvestMemberThread(Handler handler, String token,
                                   String action) {
            this.handler = handler;
            this.token = token;
            this.action = action;
        }

        @Override
        public void run() {
            // POSTs the form fields Source=APP, Token and RequestData={} to the investment
            // endpoint, encoded as UTF-8 to match the Content-Type header set below, with 5000 ms
            // timeouts.
            try {
                HttpClient httpClient = new DefaultHttpClient();

                httpClient.getParams().setParameter(
                        CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
                httpClient.getParams().setParameter(
                        CoreConnectionPNames.SO_TIMEOUT, 5000);
                HttpPost httpost = new HttpPost(AppConfig.startInvestUrl);
                httpost.addHeader("User-Agent", "TTShangtan/Android app 1.0");
                httpost.addHeader("Accept",
                        "application/json, text/javascript, */*; q=0.01");
                httpost.addHeader("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new BasicNameValuePair("Source", "APP"));
                params.add(new BasicNameValuePair("Token", token));
                params.add(new BasicNameValuePair("RequestData", "{}"));
                final UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
                        params, "UTF-8");
                httpost.setEntity(postEntity);

                HttpResponse response = httpClient.execute(httpost);

                /* 检查服务器返回码是否等于 200 */
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    String strResult = EntityUtils.toString(entity, "GB2312");

                    if (DebugConfig.logEnabled) {
                        Log.i("checkInvestMember", "判断是否是投资会员" + strResult);
                    }

                    // Example: action "reinvestment" with a 200 response gives what=1 and the body
                    // in obj; "rebindbank" gives what=2; any other action gives what=-1 but still
                    // carries the body, unlike the non-200 and exception paths, where obj stays
                    // null.
                    if (action.equals("reinvestment")) {
                        Message msg = new Message();
                        msg.what = MSG_REINVEST;
                        msg.obj = strResult;
                        handler.sendMessage(msg);
                    } else if (action.equals("rebindbank")) {
                        Message msg = new Message();
                        msg.what = MSG_REBIND;
                        msg.obj = strResult;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = MSG_FAILURE;
                        msg.obj = strResult;
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MSG_FAILURE;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = MSG_FAILURE;
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

	/**
	 * 拆红包线程，参数是邀请号和用户ID
	 * 
	 */
	public static class OpenRedPacketThread extends Thread {
		/**
		 * The only code this thread sends to the handler. On failure no message is sent; the user
		 * sees the HUD's error status instead, so the handler cannot rely on hearing back.
		 */
		public final static int MSG_OPEN_PACKET = 30;
		private Context context;
		private Handler handler = null;
		private String userId = "";
		private String invoiceNumber = null;

		private com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD hud;

		/**
		 * context must be an Activity: run() casts it to post HUD work to the UI thread, and the
		 * first cast happens before the try, so a non-Activity context ends the thread with an
		 * uncaught ClassCastException. The HUD is created here, on the thread that constructs this
		 * object.
		 */
		public OpenRedPacketThread(Context context, Handler handler,
				String invoiceNumber, String userId) {
			this.context = context;
			this.handler = handler;
			this.invoiceNumber = invoiceNumber;
			this.userId = userId;
			hud = new com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD(context);
		}

		/**
		 * Shows the HUD on the UI thread first, then does the SOAP call on this thread. Every path
		 * that ends the try, or enters the catch, posts a dismiss back to the UI thread.
		 */
		@Override
		public void run() {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hud.show();
				}
			});
			try {

				// The XML head carries the method name, the current time as Date.toString() in
				// TRANDATE, and MACKEY; the body carries invoiceNumber as FPHM and userId as
				// USERID. With method P3011, MACKEY is the MD5 of appKey followed by the letters
				// P3011.
				String url = AppConfig.imServiceUrl;
				String method = "P3011";
				String safeString = AppConfig.appKey + method;
				String md5Key = Md5Util.md5(safeString);
				String xmlInfo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Head><TRANFUNC>P3011</TRANFUNC><TRANDATE>"
						+ (new Date())
						+ "</TRANDATE><RETCODE/><RETMSG></RETMSG><MACKEY>"
						+ md5Key
						+ "</MACKEY></Head><Body><FPHM>"
						+ invoiceNumber
						+ "</FPHM><USERID>" + userId + "</USERID></Body></Data>";
				String namespace = "http://tempuri.org/";
				String actionNamespace = namespace + method;
				// The whole XML string travels as one SOAP parameter named xmlinfo. dotNet=true
				// switches ksoap2 to its .NET-style serialization, which these P30xx calls use
				// throughout.
				org.ksoap2.serialization.SoapObject rpc = new org.ksoap2.serialization.SoapObject(namespace, method);
				rpc.addProperty("xmlinfo", xmlInfo);
				org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(110);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				// 开始调用
				org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(url);
				// call() blocks this thread; the SOAP action is the namespace followed by the
				// method name. A transport error or SOAP fault throws and takes the catch path
				// below.
				transport.call(actionNamespace,envelope);
				// A null response dismisses the HUD and then shows an error status, on the UI
				// thread; the handler gets no message in that case.
				if (envelope.getResponse() != null) { // 调用成功
					org.ksoap2.serialization.SoapObject result = (org.ksoap2.serialization.SoapObject) envelope.bodyIn;

					// The answer is read from the property named after the method plus Result,
					// here P3011Result, and handed on as a string without parsing.
					String strResult = result.getProperty(method + "Result")
							.toString();
					// An empty result sends no message, but the HUD is still dismissed right
					// after.
					if (!TextUtils.isEmpty(strResult)) {
						Message msg = new Message();
						msg.what = MSG_OPEN_PACKET;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hud.dismiss();
						}
					});
				} else {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hud.dismiss();
							hud.showErrorWithStatus("请检查网络再试...");
						}
					});
				}
			} catch (Exception e) {
				// Any exception, including a timeout or SOAP fault, ends like a null response: the
				// HUD is dismissed and the error status is shown, with no handler message.
				Log.i("ERR", "拆红包出错：" + e.toString());
				e.printStackTrace();
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hud.dismiss();
						hud.showErrorWithStatus("请检查网络再试...");
					}
				});
			}
		}
	}

	/**
	 * 下载拆红包详情线程，参数是邀请号
	 * 
	 */
	public static class DownloadRedPacketThread extends Thread {
		public final static int MSG_RED_PACKET = 200;
		private Handler handler = null;
		private String invoiceNumber = null;

		/**
		 * Has no UI: unlike OpenRedPacketThread, no HUD is shown and no context is needed.
		 */
		public DownloadRedPacketThread(Handler handler, String invoiceNumber) {
			this.handler = handler;
			this.invoiceNumber = invoiceNumber;
		}

		@Override
		public void run() {
			try {
				// Same SOAP exchange as OpenRedPacketThread with method P3012 and only FPHM in the
				// body, so MACKEY here is the MD5 of appKey followed by P3012.
				String method = "P3012";
				String url = AppConfig.imServiceUrl;
				String namespace = "http://tempuri.org/";

				String actionNamespace = namespace + method;

				String secretKey = AppConfig.appKey; // 密钥
				String safeString = secretKey + method; // 服务器MD5校验码
				String md5Key = Md5Util.md5(safeString);

				String xmlInfo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Head><TRANFUNC>P3012</TRANFUNC><TRANDATE>"
						+ (new Date())
						+ "</TRANDATE><RETCODE/><RETMSG></RETMSG><MACKEY>"
						+ md5Key
						+ "</MACKEY></Head><Body><FPHM>"
						+ invoiceNumber
						+ "</FPHM></Body></Data>";

				org.ksoap2.serialization.SoapObject rpc = new org.ksoap2.serialization.SoapObject(namespace, method);
				rpc.addProperty("xmlinfo", xmlInfo);
				org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(110);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;
				// 开始调用
				org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(url);

				transport.call(actionNamespace,envelope);
				// Every failure is silent: the handler receives a message only when the call
				// returns a response whose P3012Result text is non-empty. Null responses, empty
				// results and exceptions only log.
				if (envelope.getResponse() != null) { // 调用成功
					org.ksoap2.serialization.SoapObject result = (org.ksoap2.serialization.SoapObject) envelope.bodyIn;

					String strResult = result.getProperty(method + "Result")
							.toString();
					if (!TextUtils.isEmpty(strResult)) {
						Message msg = new Message();
						msg.what = MSG_RED_PACKET;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.i("ERR", "DownLoadRedPacketThread err:" + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载未读消息线程，参数是未读消息密钥和类型
	 * 
	 */
	public static class TeamSearchThread extends Thread {
		/**
		 * 7000 is also the value of UserLoadThread.MSG_FRAME, and both send a String in obj, so a
		 * handler shared by the two cannot tell their results apart by what alone.
		 */
		public final static int MSG_UNREAD = 7000;
		private Handler handler = null;
		private String keyHash = "";
		private String type = "";

		/**
		 * keyHash is the lowercase MD5 of the current account followed by unreadKey, computed here
		 * on the constructing thread. Only NoSuchAlgorithmException is caught, so a null
		 * AppConfig.currentUser throws to the caller; if MD5 is unavailable, keyHash stays empty
		 * and the request is still sent.
		 */
		public TeamSearchThread(Handler handler, String unreadKey, String type) {
			this.handler = handler;
			this.type = type;
			try {
				keyHash = Md5Util.md5(AppConfig.currentUser.account
						+ unreadKey).toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {

				// mkey is the MD5 of AppConfig.unreadKey and, unlike keyHash, is not lowercased,
				// so its letter case is whatever Md5Util.md5 returns.
				String safeUnreadKey = Md5Util.md5(AppConfig.unreadKey);

				String unreadUrl = "";
				// type is compared case-insensitively: "team" or "TEAM" adds type=t to the query,
				// while any other value omits it. A null type throws here, and the last catch logs
				// it.
				if (type.toLowerCase().equals("team"))
					unreadUrl = AppConfig.unreadUrl + "?ac="
							+ AppConfig.currentUser.account + "&key=" + keyHash
							+ "&type=t&mkey=" + safeUnreadKey + "&sb=1";
				else
					unreadUrl = AppConfig.unreadUrl + "?ac="
							+ AppConfig.currentUser.account + "&key=" + keyHash
							+ "&mkey=" + safeUnreadKey + "&sb=1";
				// Query values are appended without URL encoding; a value holding a space or
				// another character not allowed in a URI makes the HttpGet constructor throw, and
				// the general catch logs it.
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpGet httpGet = new HttpGet(unreadUrl);
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				// setURI replaces the URI with one built from the same string, so the request
				// target does not change.
				httpGet.setURI(new URI(unreadUrl));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils
							.toString(entity, "GB2312");
					if (!TextUtils.isEmpty(strResult)) {
						Message message = new Message();
						message.what = MSG_UNREAD;
						message.obj = strResult;
						handler.sendMessage(message);
						if (DebugConfig.logEnabled) {
							Log.i("service", "下载未读消息结果：" + strResult);
						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
				Log.i("tt", "下载未读消息出现异常" + e.toString());
			}
		}
	}

	/**
	 * 获取推荐队伍线程，参数是搜索代码
	 * 
	 */
	public static class FetchTeamByCodeThread extends Thread {
		public final static int MSG_SUCCESS = 0;
		private Handler handler = null;
		private String code = "";

		/**
		 * searchCode is hashed once here: the request carries code as the lowercase MD5 of it, so
		 * the raw search code never appears in the URL.
		 */
		public FetchTeamByCodeThread(Handler handler, String searchCode) {
			this.handler = handler;
			try {
				code = Md5Util.md5(searchCode).toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {

				// mkey comes from AppConfig.recommendTeamsKey, not lowercased. The account, by
				// contrast, is read from AppConfig.currentUser when the thread runs, not when it
				// is built.
				String mkey = Md5Util.md5(AppConfig.recommendTeamsKey);

				HttpClient httpClient = new DefaultHttpClient();

				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);

				// The query sends ac, code, mkey and sb=1 in that order; the same string is used
				// again for setURI below.
				HttpGet httpGet = new HttpGet(AppConfig.recommendTeamsUrl
						+ "?ac=" + AppConfig.currentUser.account + "&code="
						+ code + "&mkey=" + mkey + "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.recommendTeamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + code
						+ "&mkey=" + mkey + "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils
							.toString(entity, "GB2312");

					// As in the other lookup threads, only a non-empty 200 body is delivered, with
					// what=0 and the raw string in obj; empty bodies and errors send nothing.
					if (!TextUtils.isEmpty(strResult)) {
						Message msg = new Message();
						msg.what = MSG_SUCCESS;
						msg.obj = strResult;
						handler.sendMessage(msg);
						if (DebugConfig.logEnabled) {
							Log.i("service", "新建team结果：" + strResult);
						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取队伍成员列表线程，参数是硬代码和队伍ID
	 * 
	 */
	public static class FetchTeamUsersThread extends Thread {
		/**
		 * Shares the value 20 with FetchTeamMemberThread.MSG_TEAM_USER. Here obj is the raw
		 * response String, while there it is a parsed UserInfoPacket, so a handler serving both
		 * must check the type of obj.
		 */
		public final static int MSG_TEAM = 20;
		private Handler handler = null;
		private String codeHash = "";
		private String team;

		/**
		 * unreadKey is stored only as its lowercase MD5, sent as the code parameter; team is
		 * appended to the URL as given.
		 */
		public FetchTeamUsersThread(Handler handler, String unreadKey,
				String team) {
			this.handler = handler;
			this.team = team;
			try {
				codeHash = Md5Util.md5(unreadKey).toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {

				// mkey is derived from AppConfig.teamUsersKey, the same key FetchTeamMemberThread
				// uses against the same teamUsersUrl.
				String safeUnreadKey = Md5Util.md5(AppConfig.teamUsersKey);

				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpGet httpGet = new HttpGet(AppConfig.teamUsersUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + team + "&mkey=" + safeUnreadKey + "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.teamUsersUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + team + "&mkey=" + safeUnreadKey + "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils
							.toString(entity, "GB2312");
					if (!TextUtils.isEmpty(strResult)) {
						Message message = new Message();
						message.what = MSG_TEAM;
						message.obj = strResult;
						handler.sendMessage(message);
						if (DebugConfig.logEnabled) {
							Log.i("service", "teamuser结果：" + strResult);
						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取队伍成员信息线程，参数是用户ID、硬代码和队伍ID
	 * 
	 */
	public static class FetchTeamMemberThread extends Thread {
		public final static int MSG_NOT_FOUND = 40;
		public final static int MSG_TEAM_USER = 20;
		private Handler handler = null;
		private String codeHash = "";
		private String uid;

		private String team;

		/**
		 * uid is kept as given: it goes into the query and, on a not-found result, back to the
		 * handler in obj.
		 */
		public FetchTeamMemberThread(Handler handler, String uid,
				String unreadKey, String team) {
			this.handler = handler;
			this.team = team;
			this.uid = uid;
			try {
				codeHash = Md5Util.md5(unreadKey).toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				String safeUnreadKey = Md5Util.md5(AppConfig.teamUsersKey);
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				// Same endpoint and parameters as FetchTeamUsersThread plus uid, placed between
				// team and mkey, which narrows the answer to one member.
				HttpGet httpGet = new HttpGet(AppConfig.teamUsersUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + team + "&uid=" + uid + "&mkey="
						+ safeUnreadKey + "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.teamUsersUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + team + "&uid=" + uid + "&mkey="
						+ safeUnreadKey + "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils
							.toString(entity, "GB2312");
					if (!TextUtils.isEmpty(strResult)) {

						// The body is parsed here, on this thread, rather than by the receiver. A
						// null from parseUserInfo is reported as MSG_NOT_FOUND with the uid string
						// in obj, so the receiver knows which lookup failed.
						UserInfoPacket user = MessageStore
								.parseUserInfo(strResult);
						if (user != null) {
							Message message = new Message();
							message.what = MSG_TEAM_USER;
							message.obj = user;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = MSG_NOT_FOUND;
							message.obj = uid;
							handler.sendMessage(message);
						}
						if (DebugConfig.logEnabled) {
							Log.i("service", "teamuser结果：" + strResult);
						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据用户账号查询用户公司简介
	 * 
	 */
	public static final class DownloadCompanyDataThread extends Thread {
		private String accountNo = "";
		private Context context;

		/**
		 * Has no handler: the result goes straight to MessageStore.parseCompanyInfo on this
		 * thread, so callers see it only through what that store does with it.
		 */
		public DownloadCompanyDataThread(Context context, String accountNo) {
			this.context = context;
			this.accountNo = accountNo;
		}

		@Override
		public void run() {
			try {

				// P3004

				String url = AppConfig.imServiceUrl;
				String method = "P3004";
				String safeString = AppConfig.appKey + method;// 密钥
				// 服务器MD5校验码
				String md5Key = Md5Util.md5(safeString);
				// Method P3004 with ACCOUNTNO in the body; MACKEY is the MD5 of appKey followed by
				// P3004.
				String xmlInfo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Head><TRANFUNC>P3004</TRANFUNC><TRANDATE>"
						+ (new Date())
						+ "</TRANDATE><RETCODE/><RETMSG></RETMSG><MACKEY>"
						+ md5Key
						+ "</MACKEY></Head><Body><ACCOUNTNO>"
						+ accountNo
						+ "</ACCOUNTNO></Body></Data>";

				String namespace = "http://tempuri.org/";
				String actionNamespace = namespace + method;

				org.ksoap2.serialization.SoapObject rpc = new org.ksoap2.serialization.SoapObject(namespace, method);

				rpc.addProperty("xmlinfo", xmlInfo);

				org.ksoap2.serialization.SoapSerializationEnvelope envelope = new org.ksoap2.serialization.SoapSerializationEnvelope(110);
				envelope.bodyOut = rpc;
				envelope.dotNet = true;

				// 开始调用
				org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(url);
				transport.call(actionNamespace,envelope);
				if (envelope.getResponse() != null) { // 调用成功
					org.ksoap2.serialization.SoapObject result = (org.ksoap2.serialization.SoapObject) envelope.bodyIn;
					String strResult = result.getProperty(method + "Result")
							.toString();
					// The guard checks accountNo, not the result: an empty accountNo still makes
					// the SOAP call but its answer is dropped, while an empty result with a
					// non-empty accountNo is still passed to parseCompanyInfo.
					if (!TextUtils.isEmpty(accountNo)) {
						MessageStore.parseCompanyInfo(accountNo, strResult);
					}

				}
			} catch (Exception e) {
				Log.i("ERR", "DownloadCompanyDataThread failed:" + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 创建队伍，参数是队伍信息
	 * 
	 */
	public static class CreateTeamThread extends Thread {
		/**
		 * Each run ends by sending one of these: MSG_SUCCESS with the response string in obj, or
		 * MSG_FAILURE with obj null.
		 */
		public final static int MSG_SUCCESS = 0;
		public final static int MSG_FAILURE = 1;
		private Handler handler = null;
		private String codeHash = "";
		private String teamWorks;

		/**
		 * searchCode is sent only as its lowercase MD5, while teamworks is appended to the URL
		 * exactly as given.
		 */
		public CreateTeamThread(Handler handler, String searchCode,
				String teamworks) {
			this.handler = handler;
			this.teamWorks = teamworks;
			try {
				codeHash = Md5Util.md5(searchCode).toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				// mkey uses AppConfig.addTeamKey, the same key TeamManageThread uses.
				String safeHash = Md5Util.md5(AppConfig.addTeamKey);

				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpGet httpGet = new HttpGet(AppConfig.addTeamUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&teamworks=" + teamWorks + "&mkey=" + safeHash
						+ "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.addTeamUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&teamworks=" + teamWorks + "&mkey=" + safeHash
						+ "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					// UTF-8 is the fallback charset here, where the team list and lookup threads
					// fall back to GB2312.
					String strResult = EntityUtils.toString(entity, "UTF-8");
					if (!TextUtils.isEmpty(strResult)) {
						Message msg = new Message();
						msg.what = MSG_SUCCESS;
						msg.obj = strResult;
						handler.sendMessage(msg);
						if (DebugConfig.logEnabled) {
							Log.i("service", "新建team结果：" + strResult);
						}
						// This return keeps the failure message below from following a success.
						// Every path that does not reach it, whether a non-200 status, an empty
						// body or any exception, falls through to MSG_FAILURE.
						return;
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = MSG_FAILURE;
			handler.sendMessage(msg);

		}
	}

	/**
	 * 群组管理线程，用于添加、退出群等操作
	 * 
	 */
	public static class TeamManageThread extends Thread {
		/**
		 * Successes are reported with the code matching the action, with value in obj; failures
		 * use MSG_FAILURE with a fixed error text in obj.
		 */
		public final static int MSG_SUCCESS = 0;
		public final static int MSG_FAILURE = -1;
		public final static int MSG_REMOVE_USER = 1;
		public final static int MSG_MOD_NAME = 2;
		public final static int MSG_MOD_INTRO = 3;
		public final static int MSG_RESERVED_4 = 4;
		public final static int MSG_MOD_MASTER = 5;
		public final static int MSG_RESERVED_6 = 6;
		public final static int MSG_DISSOLVED = 7;
		public final static int MSG_ADD_USER = 8;
		public final static int MSG_NO_DISTURB = 9;
		public final static int MSG_RESERVED_10 = 10;
		public final static int MSG_MOD_ICON = 11;
		private Handler handler = null;
		private String codeHash = "";
		private String team = "";
		private String action = "";
		private String value = "";

		/**
		 * userAccount is stored as value, sent as val for every action and echoed back in obj on
		 * success; unreadKey is sent only as its lowercase MD5 in code.
		 */
		public TeamManageThread(Handler handler, String unreadKey,
				String team, String action, String userAccount) {
			this.handler = handler;
			this.team = team;
			this.action = action;
			this.value = userAccount;
			try {
				codeHash = Md5Util.md5(unreadKey).toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				String safeHash = Md5Util.md5(AppConfig.addTeamKey);
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				// Query: ac, code, team, act, val, mkey from AppConfig.addTeamKey, and sb=1,
				// appended without encoding, so team, action and value must be valid in a URI.
				HttpGet httpGet = new HttpGet(AppConfig.teamManagerUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + team + "&act=" + action + "&val=" + value
						+ "&mkey=" + safeHash + "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.teamManagerUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + team + "&act=" + action + "&val=" + value
						+ "&mkey=" + safeHash + "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "UTF-8");
					if (!TextUtils.isEmpty(strResult)) {
						if (DebugConfig.logEnabled) {
							Log.i("service", "群组管理结果：" + strResult);
						}
						// Success requires the body to equal OK exactly, with the same case and no
						// surrounding whitespace; ok or OK followed by a newline count as failure.
						// Example: action removeuser and body OK give what=1 with value in obj.
						if (strResult.equals("OK")) {
							// An OK body for an action not listed in this chain sends no message
							// at all.
							if (action.equals("removeuser")) {
								Message message = new Message();
								message.what = MSG_REMOVE_USER;
								message.obj = value;
								handler.sendMessage(message);
							} else if (action.equals("modname")) {
								Message message = new Message();
								message.what = MSG_MOD_NAME;
								message.obj = value;
								handler.sendMessage(message);
							} else if (action.equals("modintro")) {
								Message message = new Message();
								message.what = MSG_MOD_INTRO;
								message.obj = value;
								handler.sendMessage(message);
							} else if (action.equals("adduser")) {
								Message message = new Message();
								message.what = MSG_ADD_USER;
								message.obj = value;
								handler.sendMessage(message);
							} else if (action.equals("dissolved")) {
								Message message = new Message();
								message.what = MSG_DISSOLVED;
								message.obj = value;
								handler.sendMessage(message);
							} else if (action.equals("modmaster")) {
								Message message = new Message();
								message.what = MSG_MOD_MASTER;
								message.obj = value;
								handler.sendMessage(message);
							} else if (action.equals("nodisturb")) {
								Message message = new Message();
								message.what = MSG_NO_DISTURB;
								message.obj = value;
								handler.sendMessage(message);
							} else if (action.equals("modicon")) {
								Message message = new Message();
								message.what = MSG_MOD_ICON;
								message.obj = value;
								handler.sendMessage(message);
							}
						} else {
							Message message = new Message();
							message.what = MSG_FAILURE;
							message.obj = "服务器返回失败";
							handler.sendMessage(message);
						}
					} else {
						Message message = new Message();
						message.what = MSG_FAILURE;
						message.obj = "服务器返回失败";
						handler.sendMessage(message);
					}
				} else {
					// Non-200 statuses and each exception path also report MSG_FAILURE, so the
					// receiver hears back on every path except an OK for an unlisted action.
					handler.sendMessage(handler.obtainMessage(MSG_FAILURE, "服务器返回失败"));
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(MSG_FAILURE, "服务器返回失败"));
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(MSG_FAILURE, "服务器返回失败"));
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(MSG_FAILURE, "服务器返回失败"));
			}
		}
	}

	/**
	 * 获取整个群列表
	 * 
	 */
	public static class FetchTeamListThread extends Thread {
		public final static int MSG_TEAM_LIST = 100;
		private Handler handler = null;
		private String codeHash = "";

		/**
		 * teamsKey becomes codeHash. No team parameter is sent, which sets this list request apart
		 * from the single-team requests to the same teamsUrl.
		 */
		public FetchTeamListThread(Handler handler, String teamsKey) {
			this.handler = handler;
			try {
				codeHash = Md5Util.md5(teamsKey).toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				String safeTeamsKey = Md5Util.md5(AppConfig.teamsKey);
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpGet httpGet = new HttpGet(AppConfig.teamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&mkey=" + safeTeamsKey + "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.teamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&mkey=" + safeTeamsKey + "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils
							.toString(entity, "GB2312");
					if (DebugConfig.logEnabled) {
						Log.i("service", "teams list结果：" + strResult);
					}
					// The raw list string is delivered unparsed with what=100; empty bodies, other
					// statuses and exceptions send nothing.
					if (!TextUtils.isEmpty(strResult)) {
						Message msg = new Message();
						msg.what = MSG_TEAM_LIST;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取单个群信息，参数是群ID号
	 * 
	 */
	public static class FetchTeamInfoThread extends Thread {
		/**
		 * Found carries a parsed TeamInfo in obj; empty carries null.
		 */
		public final static int MSG_TEAM_FOUND = 10030;
		public final static int MSG_TEAM_EMPTY = 10040;
		private int teamId;
		private Context context;
		private Handler handler;
		private String codeHash = "";

		/**
		 * The code hash comes from the chat connection's current user subject, lowercased before
		 * hashing and again after, so a subject of Abc hashes the same as abc. getUser() is called
		 * here on the constructing thread, and a null user throws to the caller.
		 */
		public FetchTeamInfoThread(int teamId, Context context, Handler handler) {
			this.teamId = teamId;
			this.context = context;
			this.handler = handler;
			try {
				codeHash = Md5Util.md5(ChatConnection
						.getInstance(context).getUser().subject.toLowerCase())
						.toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				String safeTeamsKey = Md5Util.md5(AppConfig.teamsKey);

				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				// Same teamsUrl and key as FetchTeamListThread, narrowed by team set to teamId.
				HttpGet httpGet = new HttpGet(AppConfig.teamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + teamId + "&mkey=" + safeTeamsKey + "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.teamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + teamId + "&mkey=" + safeTeamsKey + "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();

					String strResult = EntityUtils
							.toString(entity, "GB2312");
					if (!TextUtils.isEmpty(strResult)) {
						// MessageStore is initialised with this context before parsing. Removing
						// this call can leave parseTeamXml without its store.
						MessageStore
								.getInstance(context);
						TeamInfo teamInfo = MessageStore
								.parseTeamXml(strResult);
						if (teamInfo != null) {
							Message message = new Message();
							message.what = MSG_TEAM_FOUND;
							message.obj = teamInfo;
							handler.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = MSG_TEAM_EMPTY;
							// obj is always null on this branch, because it is reached only when
							// parseTeamXml returned null.
							message.obj = teamInfo;
							handler.sendMessage(message);
						}
						if (DebugConfig.logEnabled) {
							Log.i("service", "teams结果：" + strResult);
						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取单个群信息，参数是群ID号
	 * 
	 */
	public static class FetchSingleTeamThread extends Thread {
		/**
		 * A found team is sent with the literal what value 10 and an ExtendedConfigState in obj; a
		 * team without members uses this code with the same kind of wrapper, whose config field
		 * holds the parsed TeamInfo.
		 */
		public final static int MSG_TEAM_NOT_FOUND = 10002;
		private int teamId;
		private Context context;
		private Handler handler;
		private String codeHash = "";

		/**
		 * Builds codeHash exactly as FetchTeamInfoThread does: the subject is lowercased, hashed,
		 * and the hash lowercased.
		 */
		public FetchSingleTeamThread(int teamId, Context context, Handler handler) {
			this.teamId = teamId;
			this.context = context;
			this.handler = handler;
			try {
				codeHash = Md5Util.md5(ChatConnection.getInstance(context)
						.getUser().subject.toLowerCase()).toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				String safeTeamsKey = Md5Util.md5(AppConfig.teamsKey);
				// teamsUrl is used only in the log line below; the request URL is built again from
				// the same parts.
				String teamsUrl = AppConfig.teamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + teamId + "&mkey=" + safeTeamsKey + "&sb=1";
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpGet httpGet = new HttpGet(AppConfig.teamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + teamId + "&mkey=" + safeTeamsKey + "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.teamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + teamId + "&mkey=" + safeTeamsKey + "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();

					String strResult = EntityUtils
							.toString(entity, "GB2312");
					if (DebugConfig.logEnabled) {
						Log.i("service", teamsUrl + " single teams结果："
								+ strResult);
					}
					if (!TextUtils.isEmpty(strResult)) {
						
						TeamInfo teamInfo = MessageStore.parseTeamXml(strResult);
						// The parsed team is wrapped in ExtendedConfigState, the type
						// AvatarDownloader.queueTeamAvatar takes and the type the handler receives
						// in both branches.
						ExtendedConfigState config = new ExtendedConfigState();
						config.config = teamInfo;
						// Whether a team exists is decided only by memberCount: above zero it is
						// treated as found, and zero or below is reported as MSG_TEAM_NOT_FOUND.
						// If parseTeamXml returns null, this line throws and the general catch
						// logs it.
						if (teamInfo.memberCount > 0){
							// The avatar is queued before the message is sent, so the download is
							// already requested when the receiver handles the result.
							AvatarDownloader.getInstance(context).queueTeamAvatar(config);
							Message message = new Message();
							message.what = 10;
							message.obj = config;
							handler.sendMessage(message);
						}else if (teamInfo.memberCount <= 0){
							Message message = new Message();
							message.what = MSG_TEAM_NOT_FOUND;
							message.obj = config;
							handler.sendMessage(message);
						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", "解析群资料出错：" + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 同步群信息，参数是群消息
	 * 
	 */
	public static class SyncTeamThread extends Thread {
		private ExtendedMessage teamInfo;
		private Context context;
		private int teamId;
		private String codeHash = "";

		/**
		 * team must be non-null: its fromUid is read here as the team id. codeHash is the
		 * lowercase MD5 of the subject without lowercasing the subject first, unlike the two
		 * threads above, so a mixed-case subject gives a different code value here.
		 */
		public SyncTeamThread(ExtendedMessage team, Context context) {
			teamInfo = team;
			teamId = team.fromUid;
			this.context = context;
			try {
				codeHash = Md5Util
						.md5(ChatConnection.getInstance(context).getUser().subject)
						.toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				String safeTeamsKey = Md5Util.md5(AppConfig.teamsKey);

				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpGet httpGet = new HttpGet(AppConfig.teamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + teamId + "&mkey=" + safeTeamsKey + "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.teamsUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&team=" + teamId + "&mkey=" + safeTeamsKey + "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();

					String strResult = EntityUtils
							.toString(entity, "GB2312");
					if (!TextUtils.isEmpty(strResult)) {
						MessageStore
								.getInstance(context);
						TeamInfo team = MessageStore
								.parseTeamXml(strResult);
						// A null result from parseTeamXml throws here and is caught by the
						// general handler below. Nothing is synced in that case.
						if (team.memberCount > 0) {
							// Only for a team with members: the team is joined or fetched using
							// the message's toUid and fromUid, then stored locally, its avatar
							// queued, and the original message dispatched last, as a one-item
							// list, after the team row has been written.
							MessageStore.joinOrFetchTeam(teamInfo.toUid,
									teamInfo.fromUid);
							
							TeamDao dao = TeamDao.getInstance(context);
							// teamExists returning 0 means there is no row for team.id yet, so the
							// team is inserted; any other value updates the existing row.
							if (dao.teamExists(team.id) == 0) {
								dao.insertTeam(team);
							} else {
								dao.updateTeam(team);
							}

							ExtendedConfigState config = new ExtendedConfigState();
							config.config = team;
							AvatarDownloader.getInstance(context).queueTeamAvatar(config);


							List<ExtendedMessage> messageList =  new ArrayList<ExtendedMessage>();
							messageList.add(teamInfo);
							TeamChatManager.getInstance(context).dispatchMessages(messageList);
						}
						// Nothing is sent to any handler; the work's only effects are the store,
						// database, avatar queue and dispatch calls above.
						if (DebugConfig.logEnabled) {
							Log.i("service", "teams结果：" + strResult);
						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 添加联系人时按关键词获取信息
	 * 
	 */
	public static class AddContactThread extends Thread {
		private String keyword = "";
		private Handler handler = null;
		public final static int MSG_SUCCESS = 0;

		/**
		 * keyword is sent as given in a single form field; the result comes back unparsed with
		 * what=0.
		 */
		public AddContactThread(String keyword, Handler handler) {
			this.keyword = keyword;
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				// POST with one UTF-8 form field, keyword; unlike most requests in this class, no
				// User-Agent header is added.
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpPost httpost = new HttpPost(AppConfig.addFriendUrl);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("keyword", keyword));
				final UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
						params, "UTF-8");
				httpost.setEntity(postEntity);

				HttpResponse response = httpClient.execute(httpost);

				if (DebugConfig.logEnabled) {
					Log.i("tt", "添加联系人模块获取信息ing" + keyword);
				}
				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (DebugConfig.logEnabled) {
						Log.i("tt", "添加联系人模块获取信息end!");
					}
					String strResult = EntityUtils
							.toString(entity, "GB2312");
					// Only a non-empty 200 body reaches the handler; every error is only logged.
					if (!TextUtils.isEmpty(strResult)) {
						if (DebugConfig.logEnabled) {
							Log.i("tt", "添加联系人模块获取信息：" + strResult);
						}
						Message message = new Message();
						message.what = MSG_SUCCESS;
						message.obj = strResult;
						handler.sendMessage(message);
					}
				}
			} catch (ClientProtocolException e) {

				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {

				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {

				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取官方账号列表
	 * 
	 */
	public static class DownloadOfficialsThread extends Thread {
		private Handler handler = null;
		public final static int MSG_SUCCESS = 0;

		public DownloadOfficialsThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				// Only ac and sb=1 are sent, with no hash or key, and the UTF-8 fallback is used
				// for the body.
				HttpGet httpGet = new HttpGet(AppConfig.officialUrl + "?ac="
						+ AppConfig.currentUser.account + "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.officialUrl + "?ac="
						+ AppConfig.currentUser.account + "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "UTF-8");

					if (!TextUtils.isEmpty(strResult)) {
						Message message = new Message();
						message.what = MSG_SUCCESS;
						message.obj = strResult;
						handler.sendMessage(message);
						if (DebugConfig.logEnabled) {
							Log.i("service", "officals结果：" + strResult);
						}
					}
				}
			} catch (ClientProtocolException e) {

				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {

				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {

				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 上传银行卡图片线程
	 * 
	 */
	public static class BankImageUploadThread extends Thread {
		public final static int MSG_SUCCESS = 0;
		private Handler handler = null;
		private String accountNo = "";
		private String imageBase64 = null;

		/**
		 * base64Image is inserted into the XML as text; a null value becomes the four letters null
		 * through string concatenation.
		 */
		public BankImageUploadThread(Handler handler, String accountNo,
				String base64Image) {
			this.handler = handler;
			this.accountNo = accountNo;
			this.imageBase64 = base64Image;
		}

		@Override
		public void run() {
			try {
				// P3009

				String method = "P3009";
				// Method P3009 with ACCOUNTNO and IMGBASE64 in the body; MACKEY is the MD5 of
				// appKey followed by P3009.
				String url = AppConfig.imServiceUrl;
				String namespace = "http://tempuri.org/";
				String actionNamespace = namespace + method;

				String secretKey = AppConfig.appKey; // 密钥
				String safeString = secretKey + method; // 服务器MD5校验码
				String md5Key = Md5Util.md5(safeString);

				String xmlInfo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Head><TRANFUNC>P3009</TRANFUNC><TRANDATE>"
						+ (new Date())
						+ "</TRANDATE><RETCODE/><RETMSG></RETMSG><MACKEY>"
						+ md5Key
						+ "</MACKEY></Head><Body><ACCOUNTNO>"
						+ accountNo
						+ "</ACCOUNTNO><IMGBASE64>"
						+ imageBase64
						+ "</IMGBASE64></Body></Data>";

				org.ksoap2.serialization.SoapObject rpc = new org.ksoap2.serialization.SoapObject(namespace, method);
				rpc.addProperty("xmlinfo", xmlInfo);
				org.ksoap2.serialization.SoapSerializationEnvelope soapEnvelope = new org.ksoap2.serialization.SoapSerializationEnvelope(110);
				soapEnvelope.bodyOut = rpc;
				soapEnvelope.dotNet = true;
				// 开始调用
				org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(url);
				transport.call(actionNamespace,soapEnvelope);
				// Silent on failure: only a non-empty P3009Result reaches the handler, with what=0
				// and the string in obj.
				if (soapEnvelope.getResponse() != null) { // 调用成功
					org.ksoap2.serialization.SoapObject result = (org.ksoap2.serialization.SoapObject) soapEnvelope.bodyIn;
					String strResult = result.getProperty(method + "Result")
							.toString();
					if (!TextUtils.isEmpty(strResult)) {
						Message msg = new Message();
						msg.what = MSG_SUCCESS;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.i("ERR", String.valueOf(e));
				e.printStackTrace();
			}
		}
	}

	/**
	 * 上传新的银行卡图片线程，带图片类型
	 * 
	 */
	public static class BankImageUploadWithTypeThread extends Thread {
		/**
		 * 10 sets this thread's result apart from BankImageUploadThread's 0 when both report to
		 * one handler.
		 */
		public final static int MSG_SUCCESS = 10;
		private Handler handler = null;
		private String accountNo = "";
		private String imageBase64 = null;
		private int imageType = 0;

		public BankImageUploadWithTypeThread(Handler handler,
				String accountNo, String base64Image, int bankImgType) {
			this.handler = handler;
			this.accountNo = accountNo;
			this.imageBase64 = base64Image;
			this.imageType = bankImgType;
		}

		@Override
		public void run() {
			try {
				// P3009

				String method = "P3009";
				String url = AppConfig.imServiceUrl;
				String namespace = "http://tempuri.org/";
				String actionNamespace = namespace + method;
				String secretKey = AppConfig.appKey; // 密钥
				String safeString = secretKey + method; // 服务器MD5校验码
				String md5Key = Md5Util.md5(safeString);

				// Same request as BankImageUploadThread plus a TYPE element holding bankImgType as
				// a decimal number; for example 2 gives a TYPE element with the text 2.
				String xmlInfo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Head><TRANFUNC>P3009</TRANFUNC><TRANDATE>"
						+ (new Date())
						+ "</TRANDATE><RETCODE/><RETMSG></RETMSG><MACKEY>"
						+ md5Key
						+ "</MACKEY></Head><Body><ACCOUNTNO>"
						+ accountNo
						+ "</ACCOUNTNO><IMGBASE64>"
						+ imageBase64
						+ "</IMGBASE64><TYPE>"
						+ imageType
						+ "</TYPE></Body></Data>";

				org.ksoap2.serialization.SoapObject rpc = new org.ksoap2.serialization.SoapObject(namespace, method);

				rpc.addProperty("xmlinfo", xmlInfo);
				org.ksoap2.serialization.SoapSerializationEnvelope soapEnvelope = new org.ksoap2.serialization.SoapSerializationEnvelope(110);
				soapEnvelope.bodyOut = rpc;
				soapEnvelope.dotNet = true;
				// 开始调用
				org.ksoap2.transport.HttpTransportSE transport = new org.ksoap2.transport.HttpTransportSE(url);
				transport.call(actionNamespace,soapEnvelope);
				if (soapEnvelope.getResponse() != null) { // 调用成功
					org.ksoap2.serialization.SoapObject result = (org.ksoap2.serialization.SoapObject) soapEnvelope.bodyIn;
					String strResult = result.getProperty(method + "Result")
							.toString();
					if (!TextUtils.isEmpty(strResult)) {
						Message msg = new Message();
						msg.what = MSG_SUCCESS;
						msg.obj = strResult;
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.i("ERR", String.valueOf(e));
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检查App版本信息
	 * 
	 */
	public static class DownloadLatestVersionThread extends Thread {
		public final static int MSG_SUCCESS = 0;
		public final static int MSG_FAILURE = -1;
		private Handler handler = null;

		public DownloadLatestVersionThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				// 调用
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				// No query parameters are added: the configured update URL is requested exactly as
				// it is.
				HttpGet httpGet = new HttpGet(AppConfig.updateAndroidUrl);
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.updateAndroidUrl));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "UTF-8");
					// Any 200 response, even an empty body, is reported as MSG_SUCCESS, so the
					// receiver must handle an empty string; the non-empty check below only gates
					// logging.
					Message msg = new Message();
					msg.what = MSG_SUCCESS;
					msg.obj = strResult;
					handler.sendMessage(msg);
					if (!TextUtils.isEmpty(strResult)) {
						if (DebugConfig.logEnabled) {
							Log.i("tt", "LatestVersionInfo结果：" + strResult);
						}
					}
				} else {
					// Non-200 statuses and exceptions both give MSG_FAILURE with obj null.
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					handler.sendMessage(msg);

				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = MSG_FAILURE;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检查热更新版本信息
	 * 
	 */
	public static class DownWebAppVersionThread extends Thread {
		/**
		 * obj holds the body with MSG_WEB_APP_VERSION and is null with MSG_WEB_APP_FAILED.
		 */
		public final static int MSG_WEB_APP_VERSION = 2;
		public final static int MSG_WEB_APP_FAILED = 3;

		private Handler handler = null;

		public DownWebAppVersionThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				// 调用
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				// The URL comes from the AppConfig instance rather than a static field, and is
				// read each time the thread runs.
				HttpGet httpGet = new HttpGet(
						AppConfig.getInstance().hotUpdateCheckUrl);
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(
						AppConfig.getInstance().hotUpdateCheckUrl));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "UTF-8");
					Message msg = new Message();
					msg.what = MSG_WEB_APP_VERSION;
					msg.obj = strResult;
					handler.sendMessage(msg);
					if (!TextUtils.isEmpty(strResult)) {
						// This log line is not gated by DebugConfig.logEnabled, unlike most
						// logging of results here.
						Log.i("tt", "DownWebAppVersionThread:" + strResult);
					}
				} else {
					Message msg = new Message();
					msg.what = MSG_WEB_APP_FAILED;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = MSG_WEB_APP_FAILED;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 下载系统消息
	 * 
	 */
	public static class DownloadSystemMessageThread extends Thread {
		private Handler handler = null;
		public final static int MSG_SUCCESS = 0;

		public DownloadSystemMessageThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				// loadingMessages stays true for the whole request and is reset in finally, so it
				// returns to false on every exit, exceptions included.
				ServerRequests.loadingMessages = true;
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpPost httpost = new HttpPost(AppConfig.pushUrl);
				httpost.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("id",
						AppConfig.currentUser.account));
				// First-use handling runs before this request is sent: the flag is cleared and
				// saved, and FetchHistoryMessageThread starts with the same handler. The flag is
				// not restored if this request then fails, so isfirst=1 goes out once per saved
				// settings. MSG_HISTORY and MSG_SUCCESS come from separate threads and may arrive
				// in either order.
				if (AppConfig.settings.isFirstUse) {
					if (DebugConfig.logEnabled) {
						Log.i("tt", "第一次使用APP");
					}
					// 第一次使用APP时同时获取历史消息
					params.add(new BasicNameValuePair("isfirst", "1"));
					AppConfig.settings.isFirstUse = false;
					AppConfig.settings.save();
					new FetchHistoryMessageThread(handler).start();
				}
				final UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
						params, "UTF-8");
				httpost.setEntity(postEntity);

				HttpResponse response = httpClient.execute(httpost);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "GB2312");

					if (!TextUtils.isEmpty(strResult)) {
						if (DebugConfig.logEnabled) {
							Log.i("service", "消息模块获取信息：" + strResult);
						}
						Message message = new Message();
						message.what = MSG_SUCCESS;
						message.obj = strResult;
						handler.sendMessage(message);
					}
				}
			} catch (ClientProtocolException e) {

				// Errors here are logged without a stack trace and no message is sent; only the
				// finally block still runs.
				Log.i("ERR", "DownloadSystemMessage err:" + e.toString());
			} catch (IOException e) {

				Log.i("ERR", "DownloadSystemMessage err:" + e.toString());
			} catch (Exception e) {
				Log.i("ERR", "DownloadSystemMessage err:" + e.toString());
			} finally {
				ServerRequests.loadingMessages = false;
			}
		}
	}

	/**
	 * 第一次使用时下载历史消息
	 * 
	 */
	public static class FetchHistoryMessageThread extends Thread {
		private Handler handler = null;
		public final static int MSG_HISTORY = 400;

		public FetchHistoryMessageThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				// POST to recentUrl with only the id field; UserLoadThread posts to the same URL
				// and adds a code field.
				HttpPost httpost = new HttpPost(AppConfig.recentUrl);
				httpost.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("id",
						AppConfig.currentUser.account));
				final UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
						params, "UTF-8");
				httpost.setEntity(postEntity);

				HttpResponse response = httpClient.execute(httpost);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "GB2312");
					if (DebugConfig.logEnabled) {
						Log.i("service", "第一次使用时获取历史消息：" + strResult);
					}
					// Sent for any 200 response, an empty body included, with the raw string in
					// obj.
					Message message = new Message();
					message.what = MSG_HISTORY;
					message.obj = strResult;
					handler.sendMessage(message);

				}
			} catch (ClientProtocolException e) {

				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {

				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (Exception e) {
				// Other exceptions only print a stack trace, with no log line and no message.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 确认消息模块向服务器申请一个消息ID号
	 * 
	 */
	public static class ConfirmMessageServerIdThread extends Thread {
		/**
		 * For both NG and success, obj is the local messageId, boxed as an Integer, so the
		 * receiver knows which row the answer belongs to.
		 */
		public final static int MSG_NG = -2;
		public final static int MSG_FAILURE = -1;
		public final static int MSG_SUCCESS = 0;
		private Handler handler = null;
		private String query = null;
		private int messageId = -1;
		private boolean isTeamMessage = false;

		/**
		 * queryString is appended directly to confirmUrl with no separator added, so it must carry
		 * its own query syntax and be valid in a URI. messageId is the local row id to update, and
		 * isTeamMessage picks the table.
		 */
		public ConfirmMessageServerIdThread(Handler handler, String queryString,
				int messageId, boolean isTeamMessage) {
			this.handler = handler;
			this.query = queryString;
			this.messageId = messageId;
			this.isTeamMessage = isTeamMessage;
		}

		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);

				if (DebugConfig.logEnabled) {
					Log.i("tt", "请求发送确认输入参数：" + query);
				}

				HttpGet httget = new HttpGet(AppConfig.confirmUrl + query);
				httget.addHeader("User-Agent", "TTShangtan/Android app 1.0");

				httget.setURI(new URI(AppConfig.confirmUrl + query));
				HttpResponse response = httpClient.execute(httget);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					// No fallback charset is given: EntityUtils uses the charset the response
					// declares, or ISO-8859-1 when it declares none.
					String strResult = EntityUtils.toString(entity);
					if (!TextUtils.isEmpty(strResult)) {
						if (DebugConfig.logEnabled) {
							Log.i("tt", "请求发送确认结果：" + strResult);
						}
						// A body of exactly NG gives MSG_NG and leaves the database untouched.
						if (strResult.equals("NG")) {
							Message message = new Message();
							message.what = MSG_NG;
							message.obj = messageId;
							handler.sendMessage(message);
						} else {
							// A digits-only body is taken as the server id and written to the
							// local row. Example: body 4821, messageId 15 and isTeamMessage false
							// run UPDATE [sl_message] SET [serverid]=4821 WHERE [id]=15. A
							// non-numeric body other than NG skips the update but still reports
							// MSG_SUCCESS.
							if (TextUtils.isDigitsOnly(strResult)) {
								// The current account's database file is opened for this one
								// statement and closed right after it.
								SQLiteDatabase db = SQLiteDatabase
										.openOrCreateDatabase(
												StoragePaths
														.getDataDbPath(AppConfig.currentUser.account),
												null);
								String sql = !isTeamMessage ? "UPDATE [sl_message] SET [serverid]="
										+ strResult
										+ " WHERE [id]="
										+ messageId
										: "UPDATE [sl_teammessage] SET [serverid]="
												+ strResult + " WHERE [id]="
												+ messageId;
								db.execSQL(sql);
								db.close();
							}
							Message message = new Message();
							message.what = MSG_SUCCESS;
							message.obj = messageId;
							handler.sendMessage(message);

						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", "chatmodule:" + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将消息已读状态更新到服务器
	 * 
	 */
	public static class PostReadThread extends Thread {
		private int messageId = 0;

		public PostReadThread(int messageId) {
			this.messageId = messageId;
		}

		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);

				// Query ac, id and sb=1; the response is only logged and nothing reaches any
				// caller, so a failed report is not retried here.
				HttpGet httpGet = new HttpGet(AppConfig.readUrl + "?ac="
						+ AppConfig.currentUser.account + "&id=" + messageId
						+ "&sb=1");
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(AppConfig.readUrl + "?ac="
						+ AppConfig.currentUser.account + "&id=" + messageId
						+ "&sb=1"));

				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "UTF-8");

					if (!TextUtils.isEmpty(strResult)) {
						if (DebugConfig.logEnabled) {
							Log.i("tt", "postread结果：" + strResult);

						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 向服务器报告登录
	 * 
	 */
	public static class PostLoginThread extends Thread {

		@Override
		public void run() {
			try {
				// Takes no input: the account is read from AppConfig.currentUser when the thread
				// runs, and the response is only logged.
				String loginInfoUrl = AppConfig.loginInfoUrl + "?ac="
						+ AppConfig.currentUser.account + "&sb=1";
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);

				HttpGet httpGet = new HttpGet(loginInfoUrl);
				httpGet.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpGet.setURI(new URI(loginInfoUrl));
				HttpResponse response = httpClient.execute(httpGet);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "UTF-8");
					if (!TextUtils.isEmpty(strResult)) {
						if (DebugConfig.logEnabled) {
							Log.i("tt", "postlogin结果：" + strResult);
						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}

	}

	/**
	 * 更新服务器上的消息推送标记
	 * 
	 */
	public static class PostUpdatePushFlagThread extends Thread {

		private int messageId = 0;
		private int threadId = 0;
		private String codeHash = "";

		/**
		 * code is sent only as its lowercase MD5; messageId and threadId are sent as decimal
		 * strings.
		 */
		public PostUpdatePushFlagThread(int messageId, int threadId,
				String code) {
			this.messageId = messageId;
			this.threadId = threadId;
			try {
				codeHash = Md5Util.md5(code).toLowerCase();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();

				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);

				HttpPost httpost = new HttpPost(AppConfig.updatePushUrl);

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("ac",
						AppConfig.currentUser.account));
				params.add(new BasicNameValuePair("code", codeHash));
				params.add(new BasicNameValuePair("id", String
						.valueOf(messageId)));
				// tid is added only for a positive threadId; 0 or a negative value leaves it out
				// of the form.
				if (threadId > 0) {
					params.add(new BasicNameValuePair("tid", String
							.valueOf(threadId)));
				}
				// mkey is always sent, with an empty value.
				params.add(new BasicNameValuePair("mkey", ""));

				httpost.setURI(new URI(AppConfig.updatePushUrl));
				final UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
						params, "UTF-8");
				httpost.setEntity(postEntity);

				HttpResponse response = httpClient.execute(httpost);

				// This line is written whatever the log setting, and it formats the values as a
				// query string that always includes tid, while the request itself sends them as a
				// form body.
				Log.i("tt", "PostUpdatePushFlag请求参数=="
						+ AppConfig.updatePushUrl + "?ac="
						+ AppConfig.currentUser.account + "&code=" + codeHash
						+ "&id=" + messageId + "&tid=" + threadId + "&mkey="
						+ "&sb=1");

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "UTF-8");

					if (!TextUtils.isEmpty(strResult)) {

						if (DebugConfig.logEnabled) {
							Log.i("tt", "PostUpdatePushFlag结果：" + strResult);
						}

					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {
				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新接收设备号
	 * 
	 */
	public static class PostRegDeviceIdThread extends Thread {
		private String token = "";
		private String version = "";

		/**
		 * ver is sent as given; token is the device token registered for the current account.
		 */
		public PostRegDeviceIdThread(String token, String ver) {
			this.token = token;
			this.version = ver;
		}

		@Override
		public void run() {
			try {

				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpPost httpost = new HttpPost(AppConfig.deviceRegUrl);

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// Form fields: id is the account, token, sb=android, device is the manufacturer
				// and model joined by one space, and ver; all are UTF-8 encoded.
				params.add(new BasicNameValuePair("id",
						AppConfig.currentUser.account));
				params.add(new BasicNameValuePair("token", token));
				params.add(new BasicNameValuePair("sb", "android"));
				params.add(new BasicNameValuePair("device", Build.MANUFACTURER
						+ " " + Build.MODEL));
				params.add(new BasicNameValuePair("ver", version));

				final UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
						params, "UTF-8");
				httpost.setEntity(postEntity);

				HttpResponse response = httpClient.execute(httpost);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity, "UTF-8");

					if (!TextUtils.isEmpty(strResult)) {
						if (DebugConfig.logEnabled) {
							Log.i("tt", "postRegDeviceID结果：" + strResult);
						}
					}
				}
			} catch (ClientProtocolException e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			} catch (IOException e) {

				Log.i("ERR", "IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("ERR", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据手机号查询用户线程
	 * 
	 */
	public static final class PhoneLookupThread extends Thread {
		/**
		 * phones is public and read only in run(), so a value assigned before start() is the one
		 * sent.
		 */
		public String phones = "";
		public final static int MSG_SUCCESS = 1;
		public final static int MSG_FAILURE = -1;
		private Handler handler = null;
		private String token = "";

		public PhoneLookupThread(Handler handler, String token, String phones) {
			this.handler = handler;
			this.phones = phones;
			this.token = token;
		}

		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				HttpPost httpost = new HttpPost(AppConfig.checkPhoneUrl);
				httpost.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				httpost.addHeader("Accept",
						"application/json, text/javascript, */*; q=0.01");
				httpost.addHeader("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("Source", "APP"));
				params.add(new BasicNameValuePair("Token", token));
				// RequestData is a JSON object built by concatenation, with phones inserted as
				// given; for example 100,200 yields {"phones":"100,200"}.
				params.add(new BasicNameValuePair("RequestData",
						"{\"phones\":\"" + phones + "\"}"));
				final UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
						params, HTTP.UTF_8);
				httpost.setEntity(postEntity);

				HttpResponse response = httpClient.execute(httpost);

				/* 检查服务器返回码是否等于 200 */
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils
							.toString(entity, "GB2312");
					// Any 200 response counts as MSG_SUCCESS with the body in obj, even when
					// empty; non-200 and exceptions give MSG_FAILURE with obj null.
					Message msg = new Message();
					msg.what = MSG_SUCCESS;
					msg.obj = strResult;
					handler.sendMessage(msg);

				} else {
					Message msg = new Message();
					msg.what = MSG_FAILURE;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = MSG_FAILURE;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the messages waiting for the current user and hands them to the chat connection's
	 * handler as a frame of the chat socket (7000).
	 */
	public static class UserLoadThread extends Thread {
		public final static int MSG_FRAME = 7000;
		private Handler handler;
		private String code;

		/**
		 * code is kept and sent as given, not hashed, unlike the code values of the team threads;
		 * the third argument is not stored.
		 */
		public UserLoadThread(Handler handler, String code, Object extra) {
			this.handler = handler;
			this.code = code;
		}

		@Override
		public void run() {
			// Only IOException is caught here: a runtime exception, such as a null current user or
			// an invalid URL, escapes run() and ends the thread uncaught.
			try {
				HttpClient httpClient = new DefaultHttpClient();
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
				// POST to recentUrl with the form fields id and code, the endpoint
				// FetchHistoryMessageThread posts to with id alone.
				HttpPost httpost = new HttpPost(AppConfig.recentUrl);
				httpost.addHeader("User-Agent", "TTShangtan/Android app 1.0");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", AppConfig.currentUser.account));
				params.add(new BasicNameValuePair("code", code));
				httpost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse response = httpClient.execute(httpost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(response.getEntity(), "GB2312");
					if (!TextUtils.isEmpty(strResult)) {
						// A non-empty body goes to the handler as MSG_FRAME with the string in
						// obj; empty bodies and non-200 statuses send nothing.
						handler.sendMessage(handler.obtainMessage(MSG_FRAME, strResult));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the periodic download of system messages once a session is up.
	 */
	public static class SyncThread extends Thread {
		@Override
		public void run() {
			// Does no network work itself: with a current activity set, it starts MessageStore's
			// timer using that activity as context; with none set, the thread ends having done
			// nothing.
			if (AppConfig.currentActivity != null) MessageStore.getInstance(AppConfig.currentActivity).startTimer();
		}
	}

}
