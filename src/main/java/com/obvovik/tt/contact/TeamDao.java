package com.obvovik.tt.contact;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvovik.tt.Base.ContactItem;
import com.obvovik.tt.Base.ExtendedConfigState;
import com.obvovik.tt.model.AppConfig;
import com.obvovik.tt.model.TeamInfo;
import com.obvovik.tt.model.UserInfoPacket;
import com.obvovik.utils.LogUtils;
import com.obvovik.utils.StoragePaths;

import java.util.ArrayList;
import java.util.List;

public class TeamDao {

	private static TeamDao instance = null;

	private Context context = null;

	public TeamDao(Context context) {
		this.context = context;
	}

	/**
	 * 获取单实例
	 */
	public static TeamDao getInstance(Context context) {
		if (TeamDao.instance == null) {
			TeamDao.instance = new TeamDao(context);
		} else {
			TeamDao.instance.context = context;
		}
		return TeamDao.instance;
	}

	public void insertTeam(TeamInfo team) {
		try {
			// Each call opens and closes the database file of AppConfig.currentUser.account, so
			// currentUser must be set before any method here runs. Text values go through ?
			// bindings, while int values are concatenated directly into the SQL.
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// A nonzero result means the team row is already present, and the insert is skipped
			// without updating anything. If the lookup fails it returns 0, so the insert is still
			// attempted.
			if (this.teamExists(team.id) == 0) {
				// The id column is NULL so SQLite assigns the row id. Text fields are bound
				// through the five ? markers in the same order as the array below. noDisturb is
				// stored as 1 or 0, and the readers turn any value above 0 back into true.
				DB.execSQL("INSERT INTO [sl_team] ([id],[adminid],[teamid],[time],[type],[name],[icon],[sign],[notice]"
						+ ",[joinstatus],[nodisturb],[members],[memberscount]) " + "VALUES" + " (NULL," + team.adminId + "," + team.id + "," + team.time
						+ "," + team.type + ",?,?,?,?," + team.joinStatus + ","
						+ (team.noDisturb ? 1 : 0) + ",?," + team.memberCount + ")",
						new Object[] { team.name, team.icon, team.sign, team.notice, team.members });
			}
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Rewrites every column except id, teamid, time and nodisturb. Nothing happens if no row has
	 * this teamid, so call insertTeam first for a new team.
	 */
	public void updateTeam(TeamInfo team) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET " + "[adminid]=" + team.adminId + ",[type]=" + team.type + ",[name]=?,[icon]=?"
					+ ",[sign]=?,[notice]=?," + "[members]=?,[joinstatus]=" + team.joinStatus
					+ ",[memberscount]=" + team.memberCount + " " + "WHERE [teamid]=" + team.id,
					new Object[] { team.name, team.icon, team.sign, team.notice, team.members });
			DB.close();
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", "群组资料更新异常" + e);
		}
	}

	public void updateName(int paramInt, String paramString) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [name]=? WHERE [teamid]=" + paramInt, new Object[] { paramString });
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	/**
	 * A positive delta adds to memberscount. Zero or a negative delta subtracts its absolute
	 * value, so -3 runs "memberscount-3" and 0 leaves the count unchanged.
	 */
	public void changeMemberCount(int paramInt1, int paramInt2) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			if (paramInt2 > 0) {
				DB.execSQL("UPDATE [sl_team] SET [memberscount]=[memberscount]+" + paramInt2 + " WHERE [teamid]=" + paramInt1);
				DB.close();
			} else {
				DB.execSQL("UPDATE [sl_team] SET [memberscount]=[memberscount]-" + Math.abs(paramInt2) + " WHERE [teamid]=" + paramInt1);
				DB.close();
			}
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	/**
	 * The value is bound as text. The readers treat nodisturb as true only when it reads as an
	 * integer above 0.
	 */
	public void updateNoDisturb(int paramInt, String paramString) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [nodisturb]=? WHERE [teamid]=" + paramInt, new Object[] { paramString });
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	public void updateJoinStatus(int teamId, int joinStatus) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [joinstatus]=" + joinStatus + " WHERE [teamid]=" + teamId);
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	/**
	 * Never returns null. A missing team, or a failed query, yields a TeamInfo left at its default
	 * field values.
	 */
	public TeamInfo getTeam(int paramInt) {
		TeamInfo localTeamInfo = new TeamInfo();
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			Cursor c = DB.rawQuery("SELECT * FROM [sl_team] WHERE [teamid]=" + paramInt, null);
			if (c.moveToNext()) {
				localTeamInfo.adminId = c.getInt(c.getColumnIndex("adminid"));
				localTeamInfo.id = c.getInt(c.getColumnIndex("teamid"));
				localTeamInfo.time = c.getInt(c.getColumnIndex("time"));
				localTeamInfo.type = c.getInt(c.getColumnIndex("type"));
				localTeamInfo.name = c.getString(c.getColumnIndex("name"));
				localTeamInfo.icon = c.getString(c.getColumnIndex("icon"));
				localTeamInfo.sign = c.getString(c.getColumnIndex("sign"));
				localTeamInfo.notice = c.getString(c.getColumnIndex("notice"));
				localTeamInfo.joinStatus = c.getInt(c.getColumnIndex("joinstatus"));
				localTeamInfo.members = c.getString(c.getColumnIndex("members"));
				localTeamInfo.noDisturb = c.getInt(c.getColumnIndex("nodisturb")) > 0;
				localTeamInfo.members = c.getString(c.getColumnIndex("members"));
				localTeamInfo.memberCount = c.getInt(c.getColumnIndex("memberscount"));
			}
			c.close();
			DB.close();
		} catch (Exception localException) {
			LogUtils.logInfoAndSave("tt", localException.toString());
		}
		return localTeamInfo;
	}

	public void updateAdminId(int paramInt1, int paramInt2) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [adminid]=" + paramInt2 + " WHERE [teamid]=" + paramInt1);
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	public void updateSign(int paramInt, String paramString) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [sign]=? WHERE [teamid]=" + paramInt, new Object[] { paramString });
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	public void updateIcon(int paramInt, String paramString) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [icon]=? WHERE [teamid]=" + paramInt, new Object[] { paramString });
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	/**
	 * Adds a membership row without checking for an existing one, so repeated calls create
	 * duplicate team and user pairs.
	 */
	public void addTeamUser(int teamId, int userId) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("INSERT INTO [sl_team_user] ([id],[teamid],[uid])" + "VALUES " + "(NULL," + teamId + "," + userId + ")");
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Returns the teamid of the last matching sl_team_user row, so a user in several teams gets
	 * only one of them. The result is 0 when there is none. There is no catch here, so database
	 * errors reach the caller.
	 */
	public int getTeamIdByUser(int paramInt) {
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT [teamid] FROM [sl_team_user] WHERE [uid]=" + paramInt, null);
		int i = 0;
		while (c.moveToNext()) {
			i = c.getInt(0);
		}
		c.close();
		DB.close();
		return i;
	}

	public void removeTeamUser(int teamId, int userId) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("DELETE FROM [sl_team_user] WHERE [teamid]=" + teamId + " AND [uid]=" + userId);
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Removes only the team row. Its membership rows in sl_team_user are left until
	 * deleteTeamUsers is called.
	 */
	public void deleteTeam(int teamId) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("DELETE FROM [sl_team] WHERE [teamid]=" + teamId);
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	public void deleteTeamUsers(int teamId) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("DELETE FROM [sl_team_user] WHERE [teamid]=" + teamId);
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	/**
	 * users is a comma-separated list of uids. For example, " 12, ,34" skips the blank entry and
	 * builds "?,?" with args [teamId, 12, 34]. teamId is added first because the first ? in the
	 * statement is the teamid marker.
	 */
	public void removeTeamUsers(int teamId, String users) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			List<Object> args = new ArrayList<Object>();
			args.add(teamId);
			StringBuilder placeholders = new StringBuilder();
			for (String user : users.split(",")) {
				String trimmed = user.trim();
				if (trimmed.length() == 0) {
					continue;
				}
				if (placeholders.length() > 0) {
					placeholders.append(",");
				}
				placeholders.append("?");
				// An entry that is not a number throws NumberFormatException, which is caught
				// below, so nothing is deleted for that call.
				args.add(Long.parseLong(trimmed));
			}
			// If every entry was blank, the list becomes "IN ()". SQLite treats that as an empty
			// set, so no rows are deleted.
			DB.execSQL("DELETE FROM [sl_team_user] WHERE [teamid]=? AND [uid] IN (" + placeholders + ")", args.toArray());
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
	}

	/**
	 * Loads the sl_friends rows whose uid is listed for this team in sl_team_user. Each row is
	 * wrapped as one ContactItem, and the columns are copied into the UserInfoPacket fields
	 * exactly as assigned below. Members without an sl_friends row are left out, and an error
	 * returns the entries read so far.
	 */
	public List<ContactItem> getTeamMembers(int paramInt) {
		List<ContactItem> localArrayList = new ArrayList<ContactItem>();
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			Cursor c = DB.rawQuery("SELECT * FROM [sl_friends] WHERE [uid] IN (SELECT [uid] FROM [sl_team_user] WHERE [teamid]=" + paramInt
					+ ")", null);
			while (c.moveToNext()) {
				UserInfoPacket localAccountInfoPacket = new UserInfoPacket();
				localAccountInfoPacket.token = c.getString(c.getColumnIndex("icon"));
				localAccountInfoPacket.nickname = c.getString(c.getColumnIndex("nickname"));
				localAccountInfoPacket.signature = c.getString(c.getColumnIndex("sign"));
				localAccountInfoPacket.sessionId = c.getInt(c.getColumnIndex("uid"));
				localAccountInfoPacket.account = c.getString(c.getColumnIndex("username"));
				localAccountInfoPacket.checksum = c.getInt(c.getColumnIndex("usertype"));
				localAccountInfoPacket.length = c.getInt(c.getColumnIndex("onlinestatus"));
				ContactItem localContactItem = new ContactItem();
				localContactItem.userInfo = localAccountInfoPacket;
				localArrayList.add(localContactItem);
			}
			c.close();
			DB.close();
		} catch (Exception localException) {
			LogUtils.logCrash("tt", localException);
		}
		return localArrayList;
	}

	/**
	 * Returns the stored teamid rather than a count, so a team whose id is 0 reads as absent. The
	 * result is also 0 when no row matches or the query throws, and callers cannot tell these
	 * cases apart.
	 */
	public int teamExists(int teamId) {
		int i = 0;
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			Cursor c = DB.rawQuery("SELECT [teamid] FROM [sl_team] WHERE [teamid]=" + teamId, null);
			i = c.moveToNext() ? c.getInt(0) : 0;
			c.close();
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return i;
	}

	/**
	 * Returns "" when the team has no row, but null when the stored name is NULL. getTeamIcon
	 * follows the same rule. Neither method catches database errors.
	 */
	public String getTeamName(int paramInt) {
		String str = "";
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT [name] FROM [sl_team] WHERE [teamid]=" + paramInt, null);
		while (c.moveToNext()) {
			str = c.getString(0);
		}
		c.close();
		DB.close();
		return str;
	}

	public String getTeamIcon(int paramInt) {
		String str = "";
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT [icon] FROM [sl_team] WHERE [teamid]=" + paramInt, null);
		while (c.moveToNext()) {
			str = c.getString(0);
		}
		c.close();
		DB.close();
		return str;
	}

	/**
	 * Returns 0 when the team has no row. Database errors are not caught.
	 */
	public int getTeamAdminId(int paramInt) {
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT [adminid] FROM [sl_team] WHERE [teamid]=" + paramInt, null);
		int i = 0;
		while (c.moveToNext()) {
			i = c.getInt(0);
		}
		c.close();
		DB.close();
		return i;
	}

	/**
	 * Writes the same column as updateAdminId, but without a catch, so failures reach the caller.
	 */
	public void setAdminId(int paramInt1, int paramInt2) {
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		DB.execSQL("UPDATE [sl_team] SET [adminid]=" + paramInt2 + " WHERE [teamid]=" + paramInt1);
		DB.close();
	}

	/**
	 * If more than one row matched, the last one wins. With no match, config keeps whatever
	 * ExtendedConfigState starts with. Database errors are not caught here.
	 */
	public ExtendedConfigState getTeamInfo(int teamId) {
		ExtendedConfigState localExtendedConfigState = new ExtendedConfigState();
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT * FROM [sl_team] WHERE [teamid]=" + teamId, null);
		while (c.moveToNext()) {
			TeamInfo localTeamInfo = new TeamInfo();
			localTeamInfo.adminId = c.getInt(c.getColumnIndex("adminid"));
			localTeamInfo.id = c.getInt(c.getColumnIndex("teamid"));
			localTeamInfo.time = c.getInt(c.getColumnIndex("time"));
			localTeamInfo.type = c.getInt(c.getColumnIndex("type"));
			localTeamInfo.name = c.getString(c.getColumnIndex("name"));
			localTeamInfo.icon = c.getString(c.getColumnIndex("icon"));
			localTeamInfo.sign = c.getString(c.getColumnIndex("sign"));
			localTeamInfo.notice = c.getString(c.getColumnIndex("notice"));
			localTeamInfo.joinStatus = c.getInt(c.getColumnIndex("joinstatus"));
			localTeamInfo.noDisturb = c.getInt(c.getColumnIndex("nodisturb")) > 0;
			localTeamInfo.members = c.getString(c.getColumnIndex("members"));
			localTeamInfo.memberCount = c.getInt(c.getColumnIndex("memberscount"));
			localExtendedConfigState.config = localTeamInfo;
		}
		c.close();
		DB.close();
		return localExtendedConfigState;
	}

	/**
	 * Returns the sl_team_user row id for this team and user pair. It returns -1 when there is no
	 * row, when the id is not positive, or when the query fails.
	 */
	public Integer getTeamUserId(int teamId, int userId) {
		int i = -1;
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			Cursor c = DB.rawQuery("SELECT [id] FROM [sl_team_user] " + " WHERE [teamid]=" + teamId + " AND [uid]=" + userId, null);
			// only a positive row id counts as found
			if (!c.moveToNext() || (i = c.getInt(0)) <= 0) {
				i = -1;
			}
			c.close();
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return i;
	}

	/**
	 * Each sl_team row becomes its own ExtendedConfigState holding one TeamInfo. An empty table
	 * gives an empty list. Errors propagate to the caller.
	 */
	public List<ExtendedConfigState> getAllTeams() {
		List<ExtendedConfigState> localArrayList2 = new ArrayList<ExtendedConfigState>();
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT * FROM [sl_team]", null);
		while (c.moveToNext()) {
			ExtendedConfigState localExtendedConfigState = new ExtendedConfigState();
			TeamInfo localTeamInfo = new TeamInfo();
			localTeamInfo.adminId = c.getInt(c.getColumnIndex("adminid"));
			localTeamInfo.id = c.getInt(c.getColumnIndex("teamid"));
			localTeamInfo.time = c.getInt(c.getColumnIndex("time"));
			localTeamInfo.type = c.getInt(c.getColumnIndex("type"));
			localTeamInfo.name = c.getString(c.getColumnIndex("name"));
			localTeamInfo.icon = c.getString(c.getColumnIndex("icon"));
			localTeamInfo.sign = c.getString(c.getColumnIndex("sign"));
			localTeamInfo.notice = c.getString(c.getColumnIndex("notice"));
			localTeamInfo.joinStatus = c.getInt(c.getColumnIndex("joinstatus"));
			localTeamInfo.noDisturb = c.getInt(c.getColumnIndex("nodisturb")) > 0;
			localTeamInfo.members = c.getString(c.getColumnIndex("members"));
			localTeamInfo.memberCount = c.getInt(c.getColumnIndex("memberscount"));
			localExtendedConfigState.config = localTeamInfo;
			localArrayList2.add(localExtendedConfigState);
		}
		c.close();
		DB.close();
		return localArrayList2;
	}
}
