package com.obvovik.tt.model;

import android.app.Activity;
import android.media.MediaPlayer;

import com.obvovik.jsapi.core.Urls;
import com.obvovik.tt.async.ChatConnection;
import com.obvovik.tt.async.TeamChatManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/*
 * The app's state while it runs, and its server settings. The settings ship with the app in
 * assets/appconfig.properties (see load); each key there names a field below.
 */
public class AppConfig
{
	/**
	 * The logged-in user; starts as an empty UserInfoPacket rather than null.
	 */
	public static UserInfoPacket currentUser = new UserInfoPacket();
	public static Settings settings;
	public static ChatConnection chatService;
	public static TeamChatManager teamService;
	public static Activity currentActivity;
	public static Activity currentUserActivity;
	public static MediaPlayer helper;
	public static boolean debugEnabled = false;
	// Size in bytes of the content field of a packed chat message
	public static int bufferSize = 1024;

	// Hosts and ports: login, user data, one-to-one chat, team chat (TCP and UDP)
	public static String serverIp = "127.0.0.1";
	public static int loginPort;
	public static String serverIpLogin = "127.0.0.1";
	public static int chatPort;
	public static String serverIpChat = "127.0.0.1";
	public static int filePort;
	public static String serverIpFile = "127.0.0.1";
	public static int pushPort;
	public static int webPort;

	// Header tags, 8 bytes at most
	public static String loginTag, dataTag, msgTag, tmsgTag, hbtTag;

	// HTTP and SOAP endpoints
	public static String teamsUrl, teamUsersUrl, imServiceUrl, updatePushUrl, unreadUrl, recommendTeamsUrl,
			addTeamUrl, teamManagerUrl, officialUrl, updateAndroidUrl, confirmUrl, readUrl, msgFileUploadUrl,
			startInvestUrl, addFriendUrl, pushUrl, recentUrl, loginInfoUrl, deviceRegUrl, checkPhoneUrl,
			chatUploadUrl, qrcodeUrl, shareUrl;
	// Web pages
	public static String walletPagePath, mallPath, yunworkPath, regPagePath, findPagePath, sendRedPacketPath,
			shopPath, changeNicknameUrl, changeSignUrl, changeMobileUrl, changeBusinessPwdUrl, changeLoginPwdUrl,
			bindBankUrl, resetTradePwdUrl, investAccountUrl, mainBase;
	// Query fragments and templates
	public static String urlAuthParams = "", androidParam = "", urlTemplate = "";
	// Keys sent as md5 digests
	public static String appKey, teamsKey, unreadKey, teamUsersKey, addTeamKey, recommendTeamsKey;

	/**
	 * Made on first use by getInstance; it holds the instance fields such as hotUpdateCheckUrl.
	 */
	private static AppConfig instance;
	/**
	 * Settings whose keys start with "web.", stored with the prefix cut off, so "web.x" is kept as
	 * "x".
	 */
	private static Properties web = new Properties();

	/**
	 * The only instance field; load sets it on the getInstance() object when the settings name it.
	 */
	public String hotUpdateCheckUrl;

	public static AppConfig getInstance()
	{
		if (instance == null)
		{
			instance = new AppConfig();
		}
		return instance;
	}

	/**
	 * Takes the settings: every key that names a field sets it, "web." keys go to Urls
	 * (syncUrlsToService).
	 */
	public static void load(Properties props)
	{
		try
		{
			// getFields lists public fields only, so instance and web are never set from the
			// settings. A field that is neither int nor String keeps its value.
			for (Field field : AppConfig.class.getFields())
			{
				String value = props.getProperty(field.getName());
				if (value == null) continue;
				// Static fields take a null owner; hotUpdateCheckUrl goes to the single instance.
				Object owner = Modifier.isStatic(field.getModifiers()) ? null : getInstance();
				// A value that is not a number after trimming throws NumberFormatException out of
				// load. Strings are taken untrimmed.
				if (field.getType() == int.class) field.setInt(owner, Integer.parseInt(value.trim()));
				else if (field.getType() == String.class) field.set(owner, value);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
		for (String key : props.stringPropertyNames())
		{
			// substring(4) drops the "web." prefix.
			if (key.startsWith("web.")) web.setProperty(key.substring(4), props.getProperty(key));
		}
	}

	/**
	 * Hands the web settings to the JS bridge's Urls.
	 */
	public void syncUrlsToService()
	{
		Urls urls = Urls.getInstance();
		try
		{
			for (String key : web.stringPropertyNames())
			{
				// Each web key must name a public String field of Urls. Any other key throws
				// IllegalStateException, and the keys copied before it stay set.
				Urls.class.getField(key).set(urls, web.getProperty(key));
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
