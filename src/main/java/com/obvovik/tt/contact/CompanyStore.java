/*
 * Keeps one row of company details per user uid in the sl_company table of the current account's
 * database. The rows travel in a TeamMessagePacket whose fields stand for the columns: code is
 * companyid, length is isreal, and operator, target, content and extra are name, icon, desc and
 * banner. saveCompany calls findUid first and inserts only when no row exists; otherwise it hands
 * off to updateCompany. Each database method opens the database, runs its statement and closes it,
 * except loadCompany when the caller supplies a handle. Failures are logged and swallowed, so
 * callers get no error signal.
 */
package com.obvovik.tt.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.TeamMessagePacket;
import com.obvovik.utils.StoragePaths;
import com.obvovik.utils.LogUtils;

/**
 * @description 企业信息
 */
public class CompanyStore {

	private Context context = null;
	/**
	 * Shared instance returned by getInstance; it is created on the first call and only its
	 * context changes on later calls.
	 */
	private static CompanyStore instance = null;


	public CompanyStore(Context context) {
		this.context = context;
	}

	public static CompanyStore getInstance(Context context) {
		if (instance == null)
			instance = new CompanyStore(context);
		else
			instance.context = context;
		return instance;
	}

	/**
	 * 保存用户公司信息
	 * @param companyInfo
	 * @param uid
	 */
	public void saveCompany(TeamMessagePacket companyInfo, int uid) {
		// findUid returns -1 both when no row exists and when the lookup itself fails, so a failed
		// lookup also leads to the insert path.
		if (findUid(uid) <= 0) {
			SQLiteDatabase db;

			try {
				db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
				// Numeric columns are concatenated into the SQL, while the four text columns go
				// through ? bindings in the order name, icon, desc, banner; String.valueOf stores
				// a null field as the text "null".
				db.execSQL("INSERT INTO [sl_company] ([id],[companyid],[uid],[isreal],[name],[icon],[desc],[banner]) VALUES ("
						+"NULL,"
						+companyInfo.code+","
						+ uid + ","
						+ companyInfo.length + ","		//这里的length为isReal字段
						+ "?,?,?,?"
						+ ")",
						new Object[] {
								String.valueOf(companyInfo.operator),	//这里的operator为companyName字段
								String.valueOf(companyInfo.target),	//这里的target为companyIcon字段
								String.valueOf(companyInfo.content),	//这里的content为desc字段
								String.valueOf(companyInfo.extra)	//这里的extra为companyBanner字段
						});
				db.close();
			} catch (Exception e) {
				Log.i("tt", "读取数据库异常" + e.toString());
			}
		} else {
			updateCompany(companyInfo, uid);
		}
	}

	/**
	 * 更新用户公司信息
	 * @param companyInfo
	 * @param uid
	 */
	public void updateCompany(TeamMessagePacket companyInfo, int uid) {
		SQLiteDatabase db;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Rewrites every company column for the row keyed by uid; if no such row exists the
			// UPDATE matches nothing and nothing is stored.
			db.execSQL("UPDATE [sl_company] SET [companyid]=" + companyInfo.code
					+",[isreal]=" + companyInfo.length
					+",[name]=?"
					+",[icon]=?"
					+",[desc]=?"
					+",[banner]=?"
					+ " WHERE [uid]=" + uid,
					new Object[] {
							String.valueOf(companyInfo.operator),
							String.valueOf(companyInfo.target),
							String.valueOf(companyInfo.content),
							String.valueOf(companyInfo.extra)
					});
			db.close();
		} catch (Exception e) {
			Log.i("tt", "更新用户公司信息数据库异常" + e.toString());
		}
	}
	
	/**
	 * 查找用户UID
	 * @param uid
	 * @return
	 */
	public Integer findUid(int uid) {
		SQLiteDatabase db;
		Cursor cur;
		int findUid = -1;

		try {
			db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			cur = db.rawQuery("SELECT [uid] FROM [sl_company] WHERE [uid]=" + uid, null);

			// Only the first matching row is read.
			while (cur.moveToNext()) {
				findUid = cur.getInt(0);
				break;
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		// A stored uid of 0 or below is reported as -1, the same as no row, so findUid(0) gives -1
		// even when such a row exists.
		return findUid > 0 ? findUid : -1;
	}
	
	/**
	 * 读取公司信息
	 * @param uid
	 * @param db 可能有也可能无
	 * @return
	 */
	public TeamMessagePacket loadCompany(int uid, SQLiteDatabase db) {
		// The packet is created before the query, so a missing row or a caught exception returns a
		// packet with default field values rather than null.
		TeamMessagePacket companyInfo = new TeamMessagePacket();
		try {
			SQLiteDatabase open_db = null;
			// The method opens its own handle only when the caller passes none, and returns null
			// if there is no current account; no other path returns null.
			if (db == null) {
				if(TextUtils.isEmpty(AppConfig.currentUser.account)){
					return null;
				}
				open_db = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			}else{
				open_db = db;
			}

			Cursor cur = open_db.rawQuery("SELECT [companyid],[isreal],[name],[icon],[desc],[banner] FROM [sl_company] WHERE [uid]="+uid, null);
			while (cur.moveToNext()) {
				companyInfo.code = cur.getInt(cur.getColumnIndex("companyid"));
				companyInfo.length = cur.getInt(cur.getColumnIndex("isreal"));	//这里的length为isReal字段
				companyInfo.operator = cur.getString(cur.getColumnIndex("name"));	//这里的operator为companyName字段
				companyInfo.target = cur.getString(cur.getColumnIndex("icon"));	//这里的target为companyIcon字段
				companyInfo.content = cur.getString(cur.getColumnIndex("desc"));	//这里的content为desc字段
				companyInfo.extra = cur.getString(cur.getColumnIndex("banner"));	//这里的extra为companyBanner字段
				break;
			}
			cur.close();
			// A handle supplied by the caller stays open because the caller, such as
			// listGroupedFriends while iterating its own cursor, still uses it.
			if(db==null){
				open_db.close();
			}
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return companyInfo;
	}
}
