/*
 * Resolves a URL to a local file path on a background thread, then opens that file and reports the
 * path on the UI thread. In economical mode it only checks for an existing copy at the given save
 * path or the current user's cache path. Otherwise it downloads to the path
 * StoragePaths.getRecvFilePath gives, unless a file is already there, and shows a progress HUD
 * while it works. onPostExecute opens the file through an intent when a context was given, then
 * passes the path, or null, to the listener.
 */
package com.obvovik.tt.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.thirdpart.SVProgressHUD.SVProgressHUD;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.WebUrlUtils;
import com.obvovik.utils.IntentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpFileDown extends AsyncTask<String, Void, String> {
	
	/**
	 * When null, as with the savePath-only constructor, no HUD is shown and no file is opened.
	 * When set, it must be an Activity, because the HUD is driven through runOnUiThread.
	 */
	private Context mContext = null;//要打开的activity
	private String mSavePath = "";//保存路径
	private boolean mbEconomically = false;//是否省流量,只使用本地已有的文件，不下载
	public interface OnHttpFileDownFinishedListener {//完成后的回调
		public  void OnFinished(String filePath);
	}
	private OnHttpFileDownFinishedListener mListener = null;
	
	private SVProgressHUD mProg = null;
	
	public HttpFileDown(Context context) {
		mContext = context;
		mProg = new SVProgressHUD(mContext);
	}
	
	public HttpFileDown(Context context, String savePath) {
		mContext = context;
		mSavePath = savePath;
		mbEconomically = false;
		mProg = new SVProgressHUD(mContext);
	}
	
	public HttpFileDown(String savePath) {		
		mSavePath = savePath;
		mbEconomically = false;
	}
	
	public HttpFileDown(Context context, boolean beconomically) {
		mContext = context;
		mbEconomically = beconomically;
		mProg = new SVProgressHUD(mContext);
	}
	
	public void setOnHttpFileDownFinishedListener(OnHttpFileDownFinishedListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		String strFile = null;
		// Only the first parameter is used, as the URL.
		String url = params[0].toString();
		if (mbEconomically) {
			String filename = fileNameOf(WebUrlUtils.getLastPathSegment(url));
			String tmp = mSavePath;
			// A non-empty mSavePath wins; otherwise the cache path needs a usable file name and a
			// set AppConfig.currentUser.
			if (TextUtils.isEmpty(tmp) && filename != null) {
				tmp = StoragePaths.getCacheFilePath(filename,AppConfig.currentUser.account);
			}
			File   f = new   File(tmp);
			if (f.exists()) {
				strFile = tmp;
			}
		} else {
			strFile = getHttpFile(url);
		}
		return strFile;
	}

	@Override
	protected void onPostExecute(String result) {
		// A null result fails instanceof, so no activity is started, but the listener below still
		// receives null.
		if (mContext != null && result instanceof String) {
			Intent intent = IntentUtils.getFileIntent(result);
			mContext.startActivity(intent);			
		}

		if (mListener != null) {
			mListener.OnFinished(result);
		}

	}
	
	public String getHttpFile(String wwwPath) {
		InputStream in = null;
		String saveName = null;
		URL url = null;
		boolean hudShown = false;
		try {
			String filename = fileNameOf(WebUrlUtils.getLastPathSegment(wwwPath));
			if (filename == null) {
				throw new IOException("invalid file name: " + wwwPath);
			}
			saveName = StoragePaths.getRecvFilePath(filename);
			File f = new File(saveName);//初始化本地存放文件			
			// An existing file is returned as is, without contacting the server.
			if (!f.exists()) {
				// 下载开始,更新进度
				if (mContext != null) // 开始的时候最先调用此处一次
				{
					((Activity) mContext).runOnUiThread(new Runnable() { // 更新界面
						public void run() {
							mProg.show();
						}});
					hudShown = true;
				}

				url = new URL(wwwPath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				int tmpLength = 0;
				int progress=0;

				in = conn.getInputStream();
				// The download is written to a temporary file and moved to the final path once complete.
				File tmpFile = new File(saveName + ".tmp");
				// Writing to a .tmp file keeps an interrupted download from passing the exists
				// check on a later call as a finished file.
				FileOutputStream fos = new FileOutputStream(tmpFile);
				byte[] buf = new byte[1024];
				int readNum = 0;
				// 接收文件
				while (true) {
					readNum = in.read(buf);
					tmpLength += readNum;
					progress = (int)(((float)tmpLength / length ) * 100);

					// read returns -1 at end of stream, which ends the loop.
					if (readNum <= 0)
					{
						break;
					}
					fos.write(buf, 0, readNum);
				}

				fos.close();
				in.close();
				if (!tmpFile.renameTo(f)) {
					throw new IOException("rename failed: " + saveName);
				}
							
				if (mContext != null) // 下载完毕时最后会调用此处一次
				{
					((Activity) mContext).runOnUiThread(new Runnable() { // 更新界面
						public void run() {
							mProg.dismiss();
						}
					});
				}
			}
		} 
		catch (MalformedURLException e) {
			Log.i("tt", "DownHTTPFile ERR:" + e.toString());
			saveName = null;
		} 
		catch (IOException e) {
			Log.i("tt", "DownHTTPFile ERR:" + e.toString());
			saveName = null;
		} 
		catch (Exception e) {
			Log.i("tt", "DownHTTPFile ERR:" + e.toString());
			saveName = null;
		}
		finally {  
			 try {  
				  if (in != null)
				      in.close();  
				 } catch (Exception e) {				 
			     e.printStackTrace();  
			 }  
		}  
		
		// Any failure after the HUD was shown dismisses it here, since the dismiss on the success
		// path was never reached.
		if (hudShown && saveName == null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					mProg.dismiss();
				}
			});
		}
		
		// The path is returned only when the file was already present or downloaded completely.
		return saveName;
	}
	
	// 只保留文件名部分，去掉其中的目录
	private static String fileNameOf(String name) {
		// Keeps only the last path element: a\b/../report.pdf becomes a/b/../report.pdf and then
		// report.pdf. An empty name, "." or ".." gives null, which makes getHttpFile fail with an
		// IOException.
		if (name == null) {
			return null;
		}
		String n = new File(name.replace('\\', '/')).getName();
		if (n.length() == 0 || ".".equals(n) || "..".equals(n)) {
			return null;
		}
		return n;
	}
	
}
