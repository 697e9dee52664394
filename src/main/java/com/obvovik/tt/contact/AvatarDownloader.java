/*
 * Queues contact and team avatar downloads and fetches them one at a time on a background thread.
 * The queue methods skip items that are already pending and items whose 64-pixel image is already
 * cached on disk. startWorker then launches a thread that polls pendingTasks once a second. Each
 * download saves the small image to its cache path, stores its PNG bytes on the item and
 * broadcasts FRIEND_DATA_READY or TEAM_DATA_READY. pendingTasks is shared by callers and the
 * worker, so reads and writes of it are mostly made while holding the list's own lock.
 */
package com.obvovik.tt.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.tt.Base.ChatItem;
import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.ChatType;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.utils.BitmapUtil;
import com.obvovik.utils.StoragePaths;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AvatarDownloader {
	private Context context;
	/**
	 * Tasks waiting for download, with the head fetched next. A task stays here while it
	 * downloads, which lets the needs checks still see it as pending.
	 */
	private List<ChatItem> pendingTasks;
	/**
	 * Tasks whose avatar arrived through notifyAvatarReady. The worker removes them from
	 * pendingTasks at the start of its next loop.
	 */
	private List<ChatItem> completedTasks;
	public static AvatarDownloader instance = null;

	public AvatarDownloader(Context context) {
		this.pendingTasks = new ArrayList<ChatItem>();
		this.completedTasks = new ArrayList<ChatItem>();
		this.context = context;
	}

	/**
	 * Creates the shared instance on the first call. Later calls only swap in the new context,
	 * which is then used for all broadcasts.
	 */
	public static AvatarDownloader getInstance(Context context) {
		if (instance == null) {
			instance = new AvatarDownloader(context);
		} else
			instance.context = context;
		return instance;
	}

	public void queueContactAvatar(ContactItem contact) {
		if (this.needsContactAvatar(contact))
			this.addContactTask(contact);
	}

	public void queueContactAvatars(List<ContactItem> contacts) {
		for (int i = 0; i < contacts.size(); i++) {
			if (this.needsContactAvatar(contacts.get(i)))
				this.addContactTask(contacts.get(i));
		}
	}

	// 群组添加
	public void queueTeamAvatar(ExtendedConfigState team) {
		if (this.needsTeamAvatar(team)) {
			this.addTeamTask(team);
			Log.i("tt", "下载群组头像==1==" + team.config.icon);
		}
	}

	public void queueTeamAvatars(List<ExtendedConfigState> teams) {
		for (int i = 0; i < teams.size(); i++) {
			if (this.needsTeamAvatar(teams.get(i)))
				this.addTeamTask(teams.get(i));
		}
	}

	/**
	 * Returns false when a contact task with the same sessionId is already pending, so a contact
	 * is queued at most once at a time. Returns true otherwise, including when the queue is empty.
	 */
	public boolean needsContactAvatar(ContactItem contact) {
		synchronized (this.pendingTasks) {
			for (int i = 0; i < this.pendingTasks.size(); i++) {
				if (this.pendingTasks.get(i).type == ChatType.CONTACT.getValue()
						&& contact.userInfo.sessionId == this.pendingTasks.get(i).contact.userInfo.sessionId)
					return false;
			}
			return true;
		}
	}

	// 群组添加
	public boolean needsTeamAvatar(ExtendedConfigState team) {
		// Same check as for contacts, except that a team counts as pending when a team task with
		// the same config id is queued.
		synchronized (this.pendingTasks) {
			for (int i = 0; i < this.pendingTasks.size(); i++) {
				if (this.pendingTasks.get(i).type == ChatType.TEAM.getValue()
						&& team.config.id == this.pendingTasks.get(i).team.config.id)
					return false;
			}
			return true;
		}
	}

	/**
	 * The account names the cache folder and the token holds the avatar URL. An empty URL queues
	 * nothing. Any cached image is loaded straight onto contact.avatar, and a task is queued only
	 * when the cache has none.
	 */
	private void addContactTask(ContactItem contact) {
		String username = contact.userInfo.account;
		String url = contact.userInfo.token;
		if (!TextUtils.isEmpty(url)) {
			contact.avatar = this.readCachedContactAvatar(username, url);
			if (contact.avatar == null) {
				ChatItem task = new ChatItem();
				task.type = ChatType.CONTACT.getValue();
				task.contact = contact;
				synchronized (this.pendingTasks) {
					this.pendingTasks.add(task);
				}
			}
		}
	}

	// 群组添加
	private void addTeamTask(ExtendedConfigState item) {
		// Only whether cached bytes exist matters here; they are not stored on the item. A team
		// with no cache file and a blank icon URL is skipped by the check below.
		byte[] imageBytes = this.readCachedTeamAvatar(item.config.id, item.config.icon);
		Log.i("tt", "下载群组头像==2.0==" + item.config.icon + "==" + imageBytes);
		if (imageBytes == null) {
			if (TextUtils.isEmpty(item.config.icon.trim())) { // 群没设置头像则不下载
				return;
			}
			ChatItem task = new ChatItem();
			task.type = ChatType.TEAM.getValue();
			task.team = item;
			synchronized (pendingTasks) {
				Log.i("tt", "下载群组头像==2==" + item.config.icon);
				pendingTasks.add(task);
			}
		}
	}

	/**
	 * Maps an avatar URL to its cache file and returns the file's bytes, or null when the file is
	 * missing or its name has no extension. For example, a URL ending in /a/abc.png gives file
	 * name abc.png, dot at 3, stem abc and cache name abc64 under the user's avatar path. A null
	 * URL would throw at the substring call.
	 */
	public byte[] readCachedContactAvatar(String username, String url) {
		byte[] imgBytes = null;
		String fileName = url.substring(url.lastIndexOf("/") + 1,
				url.length());
		int filePoint = fileName.lastIndexOf(".");
		if (filePoint > 0) {
			String path = StoragePaths.getAvatarPath(username,
					fileName.substring(0, filePoint) + "64");
			File file = new File(path);
			if (file.exists()) {
				imgBytes = BitmapUtil.fileToBytes(file);
			}
		}
		return imgBytes;
	}

	// 群组添加
	public byte[] readCachedTeamAvatar(int teamId, String url) {
		// Team variant of the cache lookup. An empty URL returns null, and the abc64 cache name
		// sits in a folder named after the team id, reached through getRootAvatarPath.
		byte[] imgBytes = null;
		if (!TextUtils.isEmpty(url)) {
			String fileName = url.substring(url.lastIndexOf("/") + 1,
					url.length());
			int filePoint = fileName.lastIndexOf(".");
			if (filePoint > 0) {
				String imgName = fileName.substring(0, filePoint) + "64";
				String path = StoragePaths.getRootAvatarPath(
						String.valueOf(teamId), imgName);
				File file = new File(path);
				if (file.exists()) {
					imgBytes = BitmapUtil.fileToBytes(file);
				}
			}
		}
		return imgBytes;
	}

	/**
	 * Each call starts another DownloadWorker thread. The thread ends once
	 * AppConfig.currentActivity becomes null.
	 */
	public void startWorker() {
		DownloadWorker worker = new DownloadWorker();
		worker.start();
	}

	/**
	 * 接受好友头像
	 */
	private boolean fetchContactAvatar(ChatItem item) {
		// This is called from the worker without the pendingTasks lock, which is taken only to
		// notify matching tasks.
		String username = item.contact.userInfo.account;
		String url = item.contact.userInfo.token;
		String fileName = url.substring(url.lastIndexOf("/") + 1,
				url.length());
		int filePoint = fileName.lastIndexOf(".");
		if (filePoint > 0) {
			String cachedPath = StoragePaths.getAvatarPath(username,
					fileName.substring(0, filePoint) + "64");
			Log.i("tt", "好友头像下载==" + username);
			File file = new File(cachedPath);
			// An existing cache file means the avatar is already on disk. The method then returns
			// true without downloading, setting contact.avatar or broadcasting.
			if (!file.exists()) {
				String uri = item.contact.userInfo.token;
				if (DebugConfig.logEnabled) {
					Log.i("tt", "去服务器下载url图片：" + uri);
				}
				// Requests the small variant by cutting the URL at its last dot: a URL ending in
				// /abc.png becomes one ending in /abc64.png, which matches the abc64 cache name.
				String uri64 = uri.substring(0, uri.lastIndexOf(".")) + "64.png";
				if (DebugConfig.logEnabled) {
					Log.i("tt", "去服务器下载url小图片：" + uri64 + "保存成：" + cachedPath);
				}
				try {
					URL myFileUrl = new URL(uri64);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					// A connect timeout of zero means the connection waits without limit.
					conn.setConnectTimeout(0);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					// The decoded bitmap is saved to the cache path first, so later cache lookups
					// find it. It is then converted to PNG bytes for the contact.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					BitmapUtil.saveBitmap(bitmap, cachedPath);
					item.contact.avatar = BitmapUtil.toPngBytes(bitmap);
					if (item.contact.avatar != null) {
						// notifyAvatarReady iterates pendingTasks and needs its lock. This task is
						// still in the list, so it matches itself and is marked completed together
						// with every other contact that has the same token.
						synchronized (pendingTasks) {
							this.notifyAvatarReady(item, bitmap);
						}
						Intent data = new Intent("com.obvovik.tt.FRIEND_DATA_READY");
						data.putExtra("object", item.contact);
						context.sendBroadcast(data);
					}
				} catch (Exception e) {
					// Any failure while connecting, reading or saving returns false. The worker
					// ignores the result and drops the task, so the task is retried only if it is
					// queued again.
					Log.e("ERR", "下载好友最新资料失败=" + e.toString());
					return false;
				}
			}
			return true;
		} else
			return false;
	}

	// 群组添加加
	private boolean fetchTeamAvatar(ChatItem item) {
		// Team counterpart of fetchContactAvatar. The cache file is abc64 in the team-id folder,
		// and on success the PNG bytes go to item.team.data and TEAM_DATA_READY is broadcast. A
		// file name without an extension returns false without a request.
		int teamId = item.team.config.id;
		String url = item.team.config.icon;
		String fileName = url.substring(url.lastIndexOf("/") + 1,
				url.length());
		int filePoint = fileName.lastIndexOf(".");
		if (filePoint > 0) {
			fileName = fileName.substring(0, filePoint) + "64";

			String cachedPath = StoragePaths.getRootAvatarPath(
					String.valueOf(teamId), fileName);
			File file = new File(cachedPath);
			if (!file.exists()) {
				// 下载较小的（64像素）
				String avatatSmaller = url;
				avatatSmaller = avatatSmaller.substring(0,
						avatatSmaller.lastIndexOf(".")) + "64.png";
				if (DebugConfig.logEnabled) {
					Log.i("tt", "去服务器下载群组url图片：" + avatatSmaller
							+ "保存成：" + cachedPath);
				}
				try {
					URL myFileUrl = new URL(avatatSmaller);
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setConnectTimeout(0);
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					BitmapUtil.saveBitmap(bitmap, cachedPath);
					item.team.data = BitmapUtil.toPngBytes(bitmap);
					if (item.team.data != null) {
						synchronized (pendingTasks) {
							this.notifyAvatarReady(item, bitmap);
						}
						Log.i("tt", "下载群组头像==4==" + item.team.config.icon);
						Intent data = new Intent("com.obvovik.tt.TEAM_DATA_READY");
						data.putExtra("object", item.team);
						context.sendBroadcast(data);
					}
				} catch (Exception e) {
					Log.i("tt", "下载64位图片异常" + e);
					return false;
				}
			}
			return true;
		} else
			return false;
	}

	/**
	 * Callers hold the pendingTasks lock. Tasks of the same type match by avatar URL (the token
	 * for contacts, the icon for teams), so one download fills every pending item with that URL.
	 * Each match gets its own PNG bytes and a broadcast, and is listed in completedTasks for the
	 * worker to purge.
	 */
	private void notifyAvatarReady(ChatItem item, Bitmap bitmap) {
		for (int i = 0; i < this.pendingTasks.size(); i++) {
			if (this.pendingTasks.get(i).type == item.type) {
				// 好友下载完成
				if (item.type == ChatType.CONTACT.getValue()) {
					if (item.contact.userInfo.token
							.equals(this.pendingTasks.get(i).contact.userInfo.token)) {
						completedTasks.add(pendingTasks.get(i));
						pendingTasks.get(i).contact.avatar = BitmapUtil.toPngBytes(bitmap);
						Intent data = new Intent("com.obvovik.tt.FRIEND_DATA_READY");
						data.putExtra("object", this.pendingTasks.get(i).contact);
						context.sendBroadcast(data);
					}
				} else if (item.type == ChatType.TEAM.getValue()) {
					// 下载群组完成
					if (item.team.config.icon
							.equals(this.pendingTasks.get(i).team.config.icon)) {
						completedTasks.add(pendingTasks.get(i));
						pendingTasks.get(i).team.data = BitmapUtil.toPngBytes(bitmap);
						Intent data = new Intent("com.obvovik.tt.TEAM_DATA_READY");
						data.putExtra("object", this.pendingTasks.get(i).team);
						context.sendBroadcast(data);
					}
				}
			}
		}
	}

	// 每秒从队列头取一个任务下载，直到当前界面为空
	public class DownloadWorker extends Thread {
		public DownloadWorker() {
		}

		@Override
		public void run() {
			// currentActivity is checked only before each cycle, so a download already in progress
			// finishes before the thread exits.
			while (AppConfig.currentActivity != null) {
				try {
					// An interrupt only cuts the wait short. It is logged and the loop carries on.
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Log.i("tt", "imageDownQueue+==" + pendingTasks.size());
				synchronized (pendingTasks) {
					// Completed tasks are purged first so that the head is not a task another
					// download has already served.
					pendingTasks.removeAll(completedTasks);
				}
				ChatItem item = null;
				// The head is only peeked at under the lock. The download itself runs outside the
				// lock, so callers can keep queuing meanwhile.
				synchronized (pendingTasks) {
					if (pendingTasks.size() > 0) {
						item = pendingTasks.get(0);
					}
				}
				if (item != null) {
					// 下载好友资料
					if (item.type == ChatType.CONTACT.getValue()) {
						fetchContactAvatar(item);
					} else if (item.type == ChatType.TEAM.getValue()) {
						// 下载群组资料
						fetchTeamAvatar(item);
					}
					// The task is removed whether the download succeeded or not.
					synchronized (pendingTasks) {
						pendingTasks.remove(item);
					}
				}
			}
		}
	}
}
