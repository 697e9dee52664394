/*
 * Keeps official accounts in the sl_offical table of the current user's database, located through
 * StoragePaths.getDataDbPath for AppConfig.currentUser.account. Each method opens that database
 * itself and closes it when done, so AppConfig.currentUser must be set before any call.
 * saveOfficial uses findOfficialId to choose between an insert and an update keyed on oid.
 * loadOfficial reads one account back, and takeAllOfficials returns every account while deleting
 * later duplicate rows.
 */
package com.obvovik.tt.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvovik.tt.Base.ConfigState;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.DebugConfig;
import com.obvovik.tt.model.OfficialMessage;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.StoragePaths;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 公众号 xx表中取数
 */
public class OfficialAccountStore {
	private Context context;
	private static OfficialAccountStore instance = null;

	public OfficialAccountStore(Context context) {
		this.context = context;
	}

	/**
	 * Creates the instance on first use and afterwards only replaces its context.
	 */
	public static OfficialAccountStore getInstance(Context context) {
		if (instance == null) {
			instance = new OfficialAccountStore(context);
		} else
			instance.context = context;
		return instance;
	}

	/**
	 * 添加公众号
	 */
	public void saveOfficial(OfficialMessage item) {
		if (DebugConfig.logEnabled) {
			LogUtils.logInfoAndSave("tt", "保存公众号信息 saveOffical" + item.title + "==" + item.id);
		}
		try {
			// findOfficialId returns the stored oid or -1, so a result of zero or less leads to an
			// insert, and an item whose id is zero or below gets a new row on each save. If the
			// lookup throws, neither branch runs and the error is only logged below.
			if (this.findOfficialId(item.id) <= 0) {
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
						StoragePaths.getDataDbPath(AppConfig.currentUser.account),
						null);
				// The item's url is stored in the action column; loadOfficial and takeAllOfficials
				// read it back into url.
				String sql = "INSERT INTO [sl_offical] ([id],[oid],[type],[title],[icon],[action]) "
						+ "VALUES (NULL," + item.id + "," + item.type + ",?,?,?)";
				if (DebugConfig.logEnabled) {
					LogUtils.logInfoAndSave("tt", "保存公众号信息 saveOffical sql=" + sql);
				}
				db.execSQL(sql, new Object[] { item.title, item.icon, item.url });
				db.close();
			} else {
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
						StoragePaths.getDataDbPath(AppConfig.currentUser.account),
						null);
				// Updates every row with this oid, including duplicates that takeAllOfficials has
				// not yet removed.
				db.execSQL("UPDATE [sl_offical] set [type] = " + item.type
						+ ", [title] = ?, [icon] = ?, [action] = ? "
						+ "where [oid] = " + item.id,
						new Object[] { item.title, item.icon, item.url });
				db.close();
			}
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", "saveOffical fail:" + e.toString());
		}
	}

	/**
	 * 判断这条会话信息是否已存在
	 */
	public Integer findOfficialId(int offId) throws Exception {
		// Starts at -1 and stays there when no row matches or the matching oid is not positive.
		// Exceptions are logged and rethrown to the caller.
		int tId = -1;
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
					StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			String sql = "SELECT [oid] "
					+ "FROM [sl_offical] "
					+ "WHERE [oid]=" + offId;
			if (DebugConfig.logEnabled) {
				LogUtils.logInfoAndSave("tt", "判断公众号信息 isDupOffical=" + sql);
			}
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				int foundId = cursor.getInt(0);
				if (foundId > 0) {
					tId = foundId;
				}
				if (DebugConfig.logEnabled) {
					LogUtils.logInfoAndSave("tt", "判断公众号信息 isDupOffical返回值=" + foundId);
				}
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", "isDupOffical" + e);
			throw e;
		}
		return tId;
	}

	/**
	 * 查看单个公众号信息
	 */
	public OfficialMessage loadOfficial(int offId) {
		OfficialMessage item = null;
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
					StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			Cursor cursor = db.rawQuery(
					"SELECT * FROM [sl_offical] WHERE [oid]=" + offId, null);
			// If several rows share the oid, each one overwrites item, so the last row returned
			// wins. No matching row, or a failure, leaves null.
			while (cursor.moveToNext()) {
				item = new OfficialMessage();
				item.url = cursor.getString(cursor
						.getColumnIndex("action"));
				item.icon = cursor.getString(cursor
						.getColumnIndex("icon"));
				item.title = cursor
						.getString(cursor
								.getColumnIndex("title"));
				item.id = cursor.getInt(cursor
						.getColumnIndex("oid"));
				item.type = cursor.getInt(cursor.getColumnIndex("type"));
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return item;
	}

	/**
	 * 读取全部公众号，并删除重复的记录
	 */
	public List<ConfigState> takeAllOfficials() {
		List<ConfigState> officials = new ArrayList<ConfigState>();
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
					StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			Cursor cursor = db.rawQuery(
					"SELECT * FROM [sl_offical] order by id asc", null);
			String ids = "";
			while (cursor.moveToNext()) {
				ConfigState official = new ConfigState();
				official.config.url = cursor.getString(cursor
						.getColumnIndex("action"));
				official.config.icon = cursor.getString(cursor
						.getColumnIndex("icon"));
				official.config.title = cursor.getString(cursor
						.getColumnIndex("title"));
				official.config.id = cursor.getInt(cursor
						.getColumnIndex("oid"));
				official.config.type = cursor.getInt(cursor
						.getColumnIndex("type"));

				// pkid is the row key. Rows are read in ascending id order, so the first row seen
				// for each oid is kept and the keys of later rows with that oid collect in ids.
				// For rows (1, oid 5), (2, oid 7), (3, oid 5), the result holds oids 5 and 7 and
				// ids becomes 3.
				int pkid = cursor.getInt(cursor
						.getColumnIndex("id"));
				boolean own = false;
				Iterator<ConfigState> iterator = officials.iterator();
				while (iterator.hasNext()) {
					ConfigState con = iterator.next();
					if (con.config.id == official.config.id) {
						if (!TextUtils.isEmpty(ids)) {
							ids += ",";
						}
						ids += String.valueOf(pkid);
						own = true;
						break;
					}
				}
				if (!own) {
					officials.add(official);
				}
			}
			cursor.close();
			// Removes the collected duplicate rows after the cursor is closed. If an exception
			// occurs, the accounts read so far are still returned.
			db.execSQL("DELETE FROM [sl_offical] WHERE [id] IN (" + ids + ")");
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return officials;
	}
}
