/*
 * Stores and reads a user's teams and team memberships in a local SQLite file chosen by
 * StoragePaths.getDataDbPath(AppConfig.currentUser.account), so AppConfig.currentUser must be set
 * before any call. The sl_team table holds one row per team, keyed in queries by teamid, and
 * sl_team_user links team ids to user ids. Every method opens the database, runs its statement or
 * query and closes it again, so no connection is held between calls. Team rows come back as
 * TeamInfo, either alone or wrapped in ExtendedConfigState, and members as ContactItem built from
 * sl_friends rows.
 */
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

	/**
	 * Shared instance handed out by getInstance; the public constructor can still create separate
	 * objects.
	 */
	private static TeamDao instance = null;

	private Context context = null;

	public TeamDao(Context context) {
		this.context = context;
	}

	/**
	 * 获取单实例
	 */
	public static TeamDao getInstance(Context context) {
		// The first call creates the instance; each later call keeps that instance but swaps in
		// the newly passed context.
		if (TeamDao.instance == null) {
			TeamDao.instance = new TeamDao(context);
		} else {
			TeamDao.instance.context = context;
		}
		return TeamDao.instance;
	}

	public void insertTeam(TeamInfo team) {
		try {
			// Text fields are bound as arguments while numeric fields are concatenated into the
			// SQL; id is passed as NULL so the database fills it in.
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// teamExists returns the stored teamid or 0, so a row is only inserted when no row
			// with this teamid exists; a second insert of the same team does nothing.
			if (this.teamExists(team.id) == 0) {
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

	public void updateTeam(TeamInfo team) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Overwrites every descriptive column except time and nodisturb, which keep their
			// stored values; the row is matched by team.id against teamid.
			DB.execSQL("UPDATE [sl_team] SET " + "[adminid]=" + team.adminId + ",[type]=" + team.type + ",[name]=?,[icon]=?"
					+ ",[sign]=?,[notice]=?," + "[members]=?,[joinstatus]=" + team.joinStatus
					+ ",[memberscount]=" + team.memberCount + " " + "WHERE [teamid]=" + team.id,
					new Object[] { team.name, team.icon, team.sign, team.notice, team.members });
			DB.close();
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", "群组资料更新异常" + e);
		}
	}

	public void updateName(int teamId, String name) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [name]=? WHERE [teamid]=" + teamId, new Object[] { name });
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Adjusts the stored count in SQL rather than reading it first. Example: delta -3 builds
	 * "[memberscount]=[memberscount]-3"; delta 0 takes the else branch and subtracts 0.
	 */
	public void changeMemberCount(int teamId, int delta) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			if (delta > 0) {
				DB.execSQL("UPDATE [sl_team] SET [memberscount]=[memberscount]+" + delta + " WHERE [teamid]=" + teamId);
				DB.close();
			} else {
				DB.execSQL("UPDATE [sl_team] SET [memberscount]=[memberscount]-" + Math.abs(delta) + " WHERE [teamid]=" + teamId);
				DB.close();
			}
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	public void updateNoDisturb(int teamId, String noDisturb) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// The string is bound as given, while insertTeam writes 1 or 0 and getTeam reads the
			// column as an int.
			DB.execSQL("UPDATE [sl_team] SET [nodisturb]=? WHERE [teamid]=" + teamId, new Object[] { noDisturb });
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	public void updateJoinStatus(int teamId, int joinStatus) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [joinstatus]=" + joinStatus + " WHERE [teamid]=" + teamId);
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	public TeamInfo getTeam(int teamId) {
		// Created before the query, so a missing row or a caught error returns this TeamInfo with
		// its default field values instead of null.
		TeamInfo team = new TeamInfo();
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			// Only the first matching row is read.
			Cursor c = DB.rawQuery("SELECT * FROM [sl_team] WHERE [teamid]=" + teamId, null);
			if (c.moveToNext()) {
				team.adminId = c.getInt(c.getColumnIndex("adminid"));
				team.id = c.getInt(c.getColumnIndex("teamid"));
				team.time = c.getInt(c.getColumnIndex("time"));
				team.type = c.getInt(c.getColumnIndex("type"));
				team.name = c.getString(c.getColumnIndex("name"));
				team.icon = c.getString(c.getColumnIndex("icon"));
				team.sign = c.getString(c.getColumnIndex("sign"));
				team.notice = c.getString(c.getColumnIndex("notice"));
				team.joinStatus = c.getInt(c.getColumnIndex("joinstatus"));
				team.members = c.getString(c.getColumnIndex("members"));
				team.noDisturb = c.getInt(c.getColumnIndex("nodisturb")) > 0;
				team.members = c.getString(c.getColumnIndex("members"));
				team.memberCount = c.getInt(c.getColumnIndex("memberscount"));
			}
			c.close();
			DB.close();
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", e.toString());
		}
		return team;
	}

	public void updateAdminId(int teamId, int adminId) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [adminid]=" + adminId + " WHERE [teamid]=" + teamId);
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	public void updateSign(int teamId, String sign) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [sign]=? WHERE [teamid]=" + teamId, new Object[] { sign });
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	public void updateIcon(int teamId, String icon) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("UPDATE [sl_team] SET [icon]=? WHERE [teamid]=" + teamId, new Object[] { icon });
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Adds one membership row with no check for an existing pair, so calling it twice stores the
	 * pair twice; getTeamUserId reads the first match.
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
	 * Has no try block, so database errors reach the caller. When a user has several rows the loop
	 * keeps the last teamid; with none it returns 0.
	 */
	public int getTeamIdByUser(int userId) {
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT [teamid] FROM [sl_team_user] WHERE [uid]=" + userId, null);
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
			// Removes every row for this team and user pair, including duplicates left by
			// addTeamUser.
			DB.execSQL("DELETE FROM [sl_team_user] WHERE [teamid]=" + teamId + " AND [uid]=" + userId);
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	public void deleteTeam(int teamId) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("DELETE FROM [sl_team] WHERE [teamid]=" + teamId);
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	public void deleteTeamUsers(int teamId) {
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			DB.execSQL("DELETE FROM [sl_team_user] WHERE [teamid]=" + teamId);
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Takes a comma-separated list of user ids and binds each one as a parameter. Example: teamId
	 * 4 and "5, 7,,9" give "IN (?,?,?)" with args [4, 5, 7, 9]; empty entries are skipped.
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
				// A non-numeric entry makes Long.parseLong throw before execSQL runs, so the catch
				// logs it and no rows are deleted.
				args.add(Long.parseLong(trimmed));
			}
			DB.execSQL("DELETE FROM [sl_team_user] WHERE [teamid]=? AND [uid] IN (" + placeholders + ")", args.toArray());
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
	}

	/**
	 * Uses a subquery against sl_team_user, so members without an sl_friends row are left out of
	 * the result.
	 */
	public List<ContactItem> getTeamMembers(int teamId) {
		List<ContactItem> members = new ArrayList<ContactItem>();
		try {
			SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
			Cursor c = DB.rawQuery("SELECT * FROM [sl_friends] WHERE [uid] IN (SELECT [uid] FROM [sl_team_user] WHERE [teamid]=" + teamId
					+ ")", null);
			while (c.moveToNext()) {
				UserInfoPacket user = new UserInfoPacket();
				// Columns map to UserInfoPacket fields as follows: icon to token, sign to
				// signature, uid to sessionId, username to account, usertype to checksum,
				// onlinestatus to length.
				user.token = c.getString(c.getColumnIndex("icon"));
				user.nickname = c.getString(c.getColumnIndex("nickname"));
				user.signature = c.getString(c.getColumnIndex("sign"));
				user.sessionId = c.getInt(c.getColumnIndex("uid"));
				user.account = c.getString(c.getColumnIndex("username"));
				user.checksum = c.getInt(c.getColumnIndex("usertype"));
				user.length = c.getInt(c.getColumnIndex("onlinestatus"));
				ContactItem member = new ContactItem();
				member.userInfo = user;
				members.add(member);
			}
			c.close();
			DB.close();
		} catch (Exception e) {
			LogUtils.logCrash("tt", e);
		}
		return members;
	}

	/**
	 * Returns the matching teamid itself rather than a count or flag, and 0 when no row matches or
	 * an error is caught.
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
	 * Without a try block errors reach the caller; with no matching row the empty string is
	 * returned, and with several rows the last one's name wins.
	 */
	public String getTeamName(int teamId) {
		String str = "";
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT [name] FROM [sl_team] WHERE [teamid]=" + teamId, null);
		while (c.moveToNext()) {
			str = c.getString(0);
		}
		c.close();
		DB.close();
		return str;
	}

	public String getTeamIcon(int teamId) {
		String str = "";
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT [icon] FROM [sl_team] WHERE [teamid]=" + teamId, null);
		while (c.moveToNext()) {
			str = c.getString(0);
		}
		c.close();
		DB.close();
		return str;
	}

	/**
	 * Returns 0 when the team has no row; errors are not caught here.
	 */
	public int getTeamAdminId(int teamId) {
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT [adminid] FROM [sl_team] WHERE [teamid]=" + teamId, null);
		int i = 0;
		while (c.moveToNext()) {
			i = c.getInt(0);
		}
		c.close();
		DB.close();
		return i;
	}

	/**
	 * Runs the same statement as updateAdminId, but without the try block, so database errors
	 * reach the caller.
	 */
	public void setAdminId(int teamId, int adminId) {
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		DB.execSQL("UPDATE [sl_team] SET [adminid]=" + adminId + " WHERE [teamid]=" + teamId);
		DB.close();
	}

	/**
	 * state.config is only assigned inside the loop, so with no matching row the object comes back
	 * as constructed; errors are not caught.
	 */
	public ExtendedConfigState getTeamInfo(int teamId) {
		ExtendedConfigState state = new ExtendedConfigState();
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT * FROM [sl_team] WHERE [teamid]=" + teamId, null);
		while (c.moveToNext()) {
			TeamInfo team = new TeamInfo();
			team.adminId = c.getInt(c.getColumnIndex("adminid"));
			team.id = c.getInt(c.getColumnIndex("teamid"));
			team.time = c.getInt(c.getColumnIndex("time"));
			team.type = c.getInt(c.getColumnIndex("type"));
			team.name = c.getString(c.getColumnIndex("name"));
			team.icon = c.getString(c.getColumnIndex("icon"));
			team.sign = c.getString(c.getColumnIndex("sign"));
			team.notice = c.getString(c.getColumnIndex("notice"));
			team.joinStatus = c.getInt(c.getColumnIndex("joinstatus"));
			team.noDisturb = c.getInt(c.getColumnIndex("nodisturb")) > 0;
			team.members = c.getString(c.getColumnIndex("members"));
			team.memberCount = c.getInt(c.getColumnIndex("memberscount"));
			state.config = team;
		}
		c.close();
		DB.close();
		return state;
	}

	/**
	 * Returns the sl_team_user row id for the pair, and -1 when there is no row or an error is
	 * caught before a row is read.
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
	 * Reads every sl_team row with no filter or ordering clause and wraps each TeamInfo in its own
	 * ExtendedConfigState; errors are not caught and an empty table gives an empty list.
	 */
	public List<ExtendedConfigState> getAllTeams() {
		List<ExtendedConfigState> teams = new ArrayList<ExtendedConfigState>();
		SQLiteDatabase DB = SQLiteDatabase.openOrCreateDatabase(StoragePaths.getDataDbPath(AppConfig.currentUser.account), null);
		Cursor c = DB.rawQuery("SELECT * FROM [sl_team]", null);
		while (c.moveToNext()) {
			ExtendedConfigState state = new ExtendedConfigState();
			TeamInfo team = new TeamInfo();
			team.adminId = c.getInt(c.getColumnIndex("adminid"));
			team.id = c.getInt(c.getColumnIndex("teamid"));
			team.time = c.getInt(c.getColumnIndex("time"));
			team.type = c.getInt(c.getColumnIndex("type"));
			team.name = c.getString(c.getColumnIndex("name"));
			team.icon = c.getString(c.getColumnIndex("icon"));
			team.sign = c.getString(c.getColumnIndex("sign"));
			team.notice = c.getString(c.getColumnIndex("notice"));
			team.joinStatus = c.getInt(c.getColumnIndex("joinstatus"));
			team.noDisturb = c.getInt(c.getColumnIndex("nodisturb")) > 0;
			team.members = c.getString(c.getColumnIndex("members"));
			team.memberCount = c.getInt(c.getColumnIndex("memberscount"));
			state.config = team;
			teams.add(state);
		}
		c.close();
		DB.close();
		return teams;
	}
}
