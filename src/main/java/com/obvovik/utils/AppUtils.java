package com.obvovik.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

public class AppUtils {
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			versionName = "版本号未知";
			e.printStackTrace();
		}
		return versionName;
	}

	public static boolean isVersionNewer(String nowVersion, String newVersion){
		boolean needUpdate = false;

		// Splits before the null check, so a null newVersion throws. Compares numerically segment
		// by segment over the current version's length; a shorter newVersion throws and
		// non-numbers throw NumberFormatException. Example: "1.2.3" vs "1.10.0" is true.
		String[] nowVerArr= nowVersion.split("\\.");
		String[] newVerArr= newVersion.split("\\.");
		if(newVersion != null){
			for(int i=0;i<nowVerArr.length;i++){
				if(Integer.parseInt(newVerArr[i]) > Integer.parseInt(nowVerArr[i])){
					needUpdate = true;
					break;
				}else if(Integer.parseInt(newVerArr[i]) == Integer.parseInt(nowVerArr[i])){
					continue;
				}else{
					break;
				}
			}
		}
		return needUpdate;
	}

	public static void openMarket(String id, String packageName, Context context) {
		try {
			if (!TextUtils.isEmpty(id)) {
				Uri uri = Uri.parse("market://details?id=" + id);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				if (!TextUtils.isEmpty(packageName)) {
					intent.setPackage(packageName);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			// Any start failure, not just a missing market app, shows this message.
			Toast.makeText(context, "尚未安装应用市场!", Toast.LENGTH_LONG).show();
		}
	}

	// 按包名判断应用是否已经安装
	public static boolean isAppInstalled(Context context, String uri) {
		// Linear scan over all installed packages, including ones kept with their data after
		// uninstall.
		List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for ( int i = 0; i < pinfo.size(); i++)
		{
			if(pinfo.get(i).packageName.equals(uri))
			{
				return true;
			}
		}
		return false;
	}
}
