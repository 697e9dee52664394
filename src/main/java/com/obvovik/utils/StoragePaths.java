/*
 * Builds file paths for the app's data, either under a root folder on external storage or under a
 * fixed internal files directory, creating folders along the way. Most public getters delegate to
 * resolveRootFile or resolveInternalFile. These join the root, an optional subdirectory and an
 * optional per-user or per-room folder, make the last folder level when create is true, and append
 * the file name. The external root comes from getExternalStoragePath, which prefers the mounted
 * primary storage and otherwise probes the mount points listed in the system vold.fstab file.
 * createStorageDirs builds the expected folder tree for a user, parents first, and clearCacheDir
 * empties that user's cache folder. The name constants are public and mutable, so every caller
 * shares them.
 */
package com.obvovik.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StoragePaths {
	public static String FILE_PREFIX = "file://";

	public static String DOWNLOAD_DIR = "download"; // 下载
	public static String ROOT_DIR = "ttshangtan"; // 根目录
	public static String CACHE_DIR = "cache"; // 缓存文件
	public static String TEAM_DIR = "team"; // 群组缓存文件
	public static String DOCUMENTS_DIR = "documents"; // 用户文件
	public static String HTML_DIR = "html"; // 网页文件
	public static String RECV_DIR = "TTfile_recv"; // 接收文件目录

	public static String SETTINGS_FILE = "settings.dat";
	public static String LOGIN_FILE = "login.dat";
	public static String USER_FILE = "user.dat";
	public static String VERSION_FILE = "ver.txt";
	public static String WEBAPP_ZIP = "webapp.zip";
	public static String NUMS_ACTIVITY_FILE = "numsactivity.txt";
	public static String USER_ICON_FILE = "usericon.png";
	public static String PUBLIC_NUMBER_FILE = "publicnumber.dat";
	public static String ID_CARD_PHOTO_FILE = "idcardphoto.jpg";
	public static String CLOUD_PHOTO_FILE = "cloudphoto.jpg";


	// 删除文件
	private static boolean deleteFile(String filePath) {
		return new File(filePath).delete();
	}


	// 递归删除文件夹
	private static boolean deleteRecursive(File object, boolean saveSelf) {
		// Deletes children depth-first and stops at the first child that cannot be deleted,
		// returning false and leaving the rest in place. With saveSelf true the directory itself
		// is kept, and true is returned once every child is gone. Nested calls pass false so
		// subdirectories are removed too.
		boolean result = false;
		if (object.isDirectory()) {
			String[] children = object.list();
			for (int i = 0; i < children.length; i++) {
				if (!deleteRecursive(new File(object, children[i]), false)) {
					return result;
				}
			}
		}

		if (!saveSelf) {
			result = object.delete();
		} else {
			result = true;
		}
		return result;
	}

	public static String getRootFilePath(String fileName) {
		// No subdirectory or user folder is passed, so the file sits directly under the external
		// root.
		return resolveRootFile(fileName, null, null, true);
	}

	public static String getInternalFilePath(String fileName) {
		return resolveInternalFile(fileName, null, null, true);
	}

	/**
	 * Splits the fstab text on spaces and, after each token containing dev_mount, takes the token
	 * two places later as the mount path. For "dev_mount sdcard /mnt/sdcard", that is /mnt/sdcard.
	 * A path is kept only if it exists. On any exception the mounts collected so far are returned.
	 */
	private static ArrayList<String> getDevMountList() {
		ArrayList<String> mountList = new ArrayList<>();
		try {
			String[] toSearch = FileUtils.readFile("/etc/vold.fstab").split(" ");
			for(int i=0;i<toSearch.length;i++){
				if(toSearch[i].contains("dev_mount")) {
					if(new File(toSearch[i + 2]).exists()) {
						mountList.add(toSearch[i + 2]);
					}
				}
			}
		} catch (Exception e) {
			Log.e("tt", "getDevMountList failed:" + e.toString());
		}
		return mountList;
	}

	public static String getExternalStoragePath() {
		String externalStoragePath = null;
		// Mounted primary storage wins, and its absolute path is returned without probing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			externalStoragePath = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath()).getAbsolutePath();
		} else {
			ArrayList<String> devMountList = getDevMountList();
			String sdcardPath = null;
			// The last candidate that is a writable directory decides the result; if its test
			// folder cannot be created, sdcardPath is reset to null.
			for (String devMount : devMountList) {
				File mountFile = new File(devMount);
				if (mountFile.isDirectory() && mountFile.canWrite()) {
					sdcardPath = mountFile.getAbsolutePath();

					// A timestamped test folder is created and then removed to confirm that a real
					// write works, beyond what canWrite reports.
					String testWritable = new SimpleDateFormat("ddMMyyyy_HHmmss")
							.format(new Date());
					testWritable = "test_" + testWritable;
					if (!new File(sdcardPath, testWritable).mkdirs()) {
						sdcardPath = null;
					} else {
						new File(sdcardPath, testWritable)
								.delete();
					}
				}
			}

			if (sdcardPath != null) {
				externalStoragePath = new File(sdcardPath).getAbsolutePath();
			} else {
				externalStoragePath = null;
			}
		}
		return externalStoragePath;
	}

	/**
	 * Example: fileName "a.png", subDir "cache" and username "u1" give
	 * <external>/<ROOT_DIR>/cache/u1/a.png. An empty subDir or username adds no level. With create
	 * false the path is returned without touching the disk.
	 */
	private static String resolveRootFile(String fileName, String subDir, String username, boolean create) {
		String filePath = "";
		String rootPath = StoragePaths.getExternalStoragePath() + File.separator + ROOT_DIR + File.separator;
		filePath = rootPath;
		if (!TextUtils.isEmpty(subDir)) {
			filePath = filePath + subDir + File.separator;
		}

		if (!TextUtils.isEmpty(username)) {
			filePath = filePath + username + File.separator;
		}

		File dirFile = new File(filePath);
		if (!dirFile.exists()) {
			if (create)
				dirFile.mkdir();
			else
				return filePath + fileName;
		} else {
			new File(filePath + fileName);
		}
		return filePath + fileName;
	}

	private static String resolveInternalFile(String fileName, String subDir, String username, boolean create) {
		String filePath = "";
		// A fixed path string is used instead of asking a Context for the files directory, so no
		// Context is needed.
		String rootPath = "data/data/com.obvovik.tt/files" + File.separator;
		filePath = rootPath;
		if (!TextUtils.isEmpty(subDir)) {
			filePath = filePath + subDir + File.separator;
		}

		if (!TextUtils.isEmpty(username)) {
			filePath = filePath + username + File.separator;
		}

		File dirFile = new File(filePath);
		if (!dirFile.exists()) {
			if (create)
				dirFile.mkdir();
			else
				return filePath + fileName;
		} else {
			new File(filePath + fileName);
		}
		return filePath + fileName;
	}

	public static String getCacheFilePath(String fileName, String username) {
		return resolveRootFile(fileName, "cache", username, true);
	}

	public static String getInternalCacheFilePath(String fileName, String username) {
		return resolveInternalFile(fileName, "cache", username, true);
	}

	public static String getTeamCacheFilePath(String fileName, String roomname) {
		// The subdirectory has two levels, and mkdir makes only the final room level, so
		// cache/team must already exist, which createStorageDirs provides.
		return resolveRootFile(fileName, "cache/team", roomname, true);
	}

    public static String getDocumentFilePath(String fileName, String username, boolean create) {
        return resolveRootFile(fileName, "documents", username, create);
    }

	public static String getHtmlFilePath(String fileName) {
		return resolveInternalFile(fileName, "html", null, true);
	}

	public static String getRecvFilePath(String fileName) {
        return resolveInternalFile(fileName, RECV_DIR, null, true);
    }

	// 系统下载文件夹
	public static String getSystemDownloadDir() {
		// Returns the download folder under external storage with a trailing separator; the string
		// stays empty only if an exception is thrown.
		String downPath = "";
		try {
			downPath = StoragePaths.getExternalStoragePath()
					+ File.separator + DOWNLOAD_DIR + File.separator;
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", "获取系统下载目录时出错:" + e.toString());
		}
		return downPath;
	}

	// 生成初始目录
	public static void createStorageDirs(String username) {
		// Each directory is made one level at a time with mkdir, so the order matters: the root,
		// cache and documents folders are created before their children. An exception is logged to
		// the file and skips the remaining steps.
		try {
			File rootPath = null;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				rootPath = Environment.getExternalStorageDirectory();
			}

			String downPath = rootPath + File.separator + DOWNLOAD_DIR + File.separator;
			File downDir = new File(downPath);
			if (!downDir.exists()) {
				downDir.mkdir();
			}

			String ttPath = rootPath + File.separator + ROOT_DIR + File.separator;
			File ttDir = new File(ttPath);
			if (!ttDir.exists()) {
				ttDir.mkdir();
			}

			String cachePath = ttPath + CACHE_DIR + File.separator;
			File cacheDir = new File(cachePath);
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}

			String teamCachePath = ttPath + CACHE_DIR + File.separator + TEAM_DIR + File.separator;
			File teamCacheDir = new File(teamCachePath);
			if (!teamCacheDir.exists()) {
				teamCacheDir.mkdir();
			}

			// This per-user cache folder is the one getCacheFilePath writes into and clearCacheDir
			// empties.
			cachePath = ttPath + CACHE_DIR + File.separator + username + File.separator;
			cacheDir = new File(cachePath);
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}

			String dataPath = ttPath + DOCUMENTS_DIR + File.separator;
			File dataDir = new File(dataPath);
			if (!dataDir.exists()) {
				dataDir.mkdir();
			}

			dataPath = ttPath + DOCUMENTS_DIR + File.separator + username + File.separator;
			dataDir = new File(dataPath);
			if (!dataDir.exists()) {
				dataDir.mkdir();
			}

			String htmlPath = ttPath + HTML_DIR + File.separator;
			File htmlDir = new File(htmlPath);
			if (!htmlDir.exists()) {
				htmlDir.mkdir();
			}
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", "生成初始目录时出错:" + e.toString());
		}
	}

	// 清空缓存目录（保留目录本身）
	public static boolean clearCacheDir(String username) {
		// Returns false when the folder is missing, when a child cannot be deleted, or when an
		// exception occurs. It returns true only when every entry was removed.
		boolean result = false;
		try {
			File rootPath = null;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				rootPath = Environment.getExternalStorageDirectory();
			}

			// Only the user's cache directory is emptied; the directory itself is kept.
			String ttPath = rootPath + File.separator + ROOT_DIR + File.separator;
			String cachePath = ttPath + CACHE_DIR + File.separator + username + File.separator;
			File cacheDir = new File(cachePath);
			if (cacheDir.exists()) {
				result = deleteRecursive(cacheDir, true);
			}
		} catch (Exception e) {
			LogUtils.logInfoAndSave("tt", "清空缓存目录时出错:" + e.toString());
		}
		return result;
	}

    public static String getVersionFilePath() {
        // The version file sits in the internal files root.
        return getInternalFilePath(VERSION_FILE);
    }

	public static String getDataDbPath(String username) {
		return getDocumentFilePath("data.db", username, true);
	}

	public static String getChatsFilePath(String username) {
		return getCacheFilePath("chats.dat", username);
	}

	public static String getAvatarPath(String username, String iconName) {
		return getCacheFilePath(iconName + ".png", username);
	}

	public static String getRootAvatarPath(String username, String fileName) {
		// The username fills the room-folder slot, so the path becomes
		// cache/team/<username>/<fileName>.png.
		return getTeamCacheFilePath(fileName + ".png", username);
	}

	public static String getOfficialPngPath(String uniqName) {
		// An empty username adds no folder level, so these images sit directly in the shared cache
		// folder.
		return getCacheFilePath("offical_" + uniqName + ".png", "");
	}

	public static String getCachePngPath(String uniqName) {
		return getCacheFilePath("cache_" + uniqName + ".png", "");
	}

	public static String getCacheImagePath(String commonId, String uniqName) {
		return getCacheFilePath("cache_" + uniqName + ".png", commonId);
	}

	public static String getHtmlDirPath() {
		// getInternalFilePath("") returns the internal root with its trailing separator, and
		// appending HTML_DIR gives the html folder with a trailing separator.
		return getInternalFilePath("") + HTML_DIR + File.separator;
	}

	// 网页URL
	public static String getHtmlUrlPrefix() {
		String urlPrefix = "";
		try {
			urlPrefix = StoragePaths.FILE_PREFIX + File.separator
					+ getHtmlDirPath();
		} catch (Exception e) {
			Log.i("tt", "获取路径出错:" + e.toString());
		}
		return urlPrefix;
	}

	public static String getHtmlUrl(String filePath) {
		// filePath is appended as it is, including any query string.
		return getHtmlUrlPrefix() + filePath;
	}

}
