/*
 * Runs background threads that each read one row from the current user's local SQLite database by
 * id and post the result to a caller-supplied Handler. OfficialLoader reads sl_offical into a
 * ConfigState and posts it under MSG_OFFICIAL only when a row exists. TeamLoader reads sl_team
 * into an ExtendedConfigState, attaches any cached avatar, and posts it under MSG_TEAM. When
 * TeamLoader finds no row, it starts FetchSingleTeamThread with the same id, context and handler
 * instead. The database path comes from AppConfig.currentUser.account, so that account must be set
 * before either thread starts.
 */
package com.obvovik.tt.async;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.tt.Base.ConfigState;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.async.ServerRequests.FetchSingleTeamThread;
import com.obvovik.tt.contact.AvatarDownloader;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.utils.StoragePaths;

public class LocalDataLoader {
	public static class OfficialLoader extends Thread  {

		/**
		 * The msg.what value that lets a receiver tell this result apart from TeamLoader's, which
		 * uses 10.
		 */
		public static final int MSG_OFFICIAL = 20;

		private int officialId = 0;
		private Handler handler = null;

		public OfficialLoader(int oid, Handler handler) {
			super();
			officialId = oid;
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				ConfigState item = null;
				
				// The database is opened fresh on each run, at a path keyed by the logged-in
				// account.
				SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
						StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
				
				Cursor cursor = database.rawQuery("SELECT * FROM [sl_offical]" + " WHERE [oid]="+ officialId, null);
	            // If several rows match, each pass overwrites item, so the last row wins; with no
	            // rows item stays null.
	            while (cursor.moveToNext()) {
					item = new ConfigState();
					item.config.url = cursor.getString(cursor.getColumnIndex("action"));
					item.config.icon = cursor.getString(cursor.getColumnIndex("icon"));
					item.config.title = cursor.getString(cursor.getColumnIndex("title"));
					item.config.id = cursor.getInt(cursor.getColumnIndex("oid"));
					item.config.type = cursor.getInt(cursor.getColumnIndex("type"));
	            }
	            
	            cursor.close();
	            database.close();
	            
	            // With no matching row nothing is posted, so the caller gets no message at all.
	            if (null != item) {
					Message msg = new Message();
					msg.what = MSG_OFFICIAL;
					msg.obj = item;
					handler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				// Any failure, such as a missing table or column, is only printed, and no message
				// is sent.
				e.printStackTrace();
			}
		}
	}
	
	public static class TeamLoader extends Thread  {

		public static final int MSG_TEAM = 10;

		private int teamId = 0;
		private Handler handler = null;
		/**
		 * Taken once at construction from the shared AvatarDownloader instance.
		 */
		private AvatarDownloader contactStore = null;
		private Context context;

		public TeamLoader(int tid, Handler handler,  Context context) {
			super();
			teamId = tid;
			this.handler = handler;
			this.context = context;
			contactStore = AvatarDownloader.getInstance(this.context);
		}

		@Override
		public void run() {
			ExtendedConfigState item = null;
			// Unlike OfficialLoader there is no try/catch here, so a database error ends the
			// thread without posting anything or starting the server fetch.
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			Cursor cursor = database.rawQuery("SELECT * FROM [sl_team]" + " WHERE [teamid]="+ teamId, null);
            while (cursor.moveToNext()) {
            	item = new ExtendedConfigState();
            	
            	item.config.adminId = cursor.getInt(cursor.getColumnIndex("adminid"));
    			item.config.id  = cursor.getInt(cursor.getColumnIndex("teamid"));
    			item.config.time    = cursor.getInt(cursor.getColumnIndex("time"));
    			item.config.type    = cursor.getInt(cursor.getColumnIndex("type"));
    			item.config.name    = cursor.getString(cursor.getColumnIndex("name"));
    			item.config.icon    = cursor.getString(cursor.getColumnIndex("icon"));
    			item.config.sign    = cursor.getString(cursor.getColumnIndex("sign"));
    			item.config.notice  = cursor.getString(cursor.getColumnIndex("notice"));
    			item.config.members = cursor.getString(cursor.getColumnIndex("members"));
    			item.config.joinStatus = cursor.getInt(cursor.getColumnIndex("joinstatus"));
    			item.config.memberCount = cursor.getInt(cursor.getColumnIndex("memberscount"));
    			// The stored integer becomes a flag: any value above zero means true, so 0 maps to
    			// false and 2 maps to true.
    			item.config.noDisturb   = cursor.getInt(cursor.getColumnIndex("nodisturb")) > 0;
            }
            cursor.close();
            database.close();

			if (null != item) {
				// A null result means no cached avatar for this team id and icon; that case,
				// combined with a non-empty icon, triggers the download queue below.
				item.data = contactStore.readCachedTeamAvatar(item.config.id, item.config.icon);	
				/* 核查群组头像 */
				if (!TextUtils.isEmpty(item.config.icon)
						&& item.data == null) // 群组头像有误
					AvatarDownloader.getInstance(context).queueTeamAvatar(item);
				Log.i("tt", "updateTeamContact+mMessageItemlist==2==" + item.data);		
				Message msg = new Message();
				msg.what = MSG_TEAM;
				msg.obj = item;
				handler.sendMessage(msg);
			} else { // 获取群组信息
				// Instead of a local result, the same handler is passed to the fetch thread, so
				// any reply it sends reaches the same receiver.
				FetchSingleTeamThread fetcher = new FetchSingleTeamThread(teamId, context, handler);
				fetcher.start();
			}
		}
	}
}
