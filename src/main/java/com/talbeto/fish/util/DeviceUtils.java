/*
 * Static helpers that read device identity and package data and open the system installer or
 * uninstaller. Three methods build a box identifier: getBoxNumber and getDeviceBoxNumber turn a
 * network interface's hardware address into hex digits behind the prefix "138", and
 * getFallbackBoxNumber saves a time-based id in preferences on the first call and returns it
 * afterwards. The class keeps no state of its own. Failures become sentinel returns such as "0",
 * "error", an empty string or a default version code.
 */
package com.talbeto.fish.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talbeto.fish.data.AppInfo;

import java.io.File;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取设备相关信息的工具类
 * 
 */
public class DeviceUtils {
	public static String getBoxNumber() {
		// Stays null when the command prints no line, and the method then returns null.
		String macSerial = null;
		String str = "";
		try {
			Process pp = Runtime.getRuntime()
					.exec("cat /sys/class/net/wlan0/address");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			while (str != null) {
				str = input.readLine();
				if (str != null) {
					// Only the first line is used. Its colons are removed, so "aa:bb:cc:dd:ee:ff"
					// becomes "138aabbccddeeff".
					macSerial = "138" + str.trim().replace(":", ""); // 去空格
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (Exception ex) {
			ex.printStackTrace();
			macSerial = "0";
		}
		Log.e("tag", "macSerial = " + macSerial);
		return macSerial;
	}

	@SuppressLint("HardwareIds")
	public static String getDeviceIdSerial(Context context) {
		String serial = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			serial = tm.getDeviceId();
			// A 14-character id is padded with one "0" to reach 15, and a longer id is cut to its
			// first 15 characters. A null id throws inside the try and ends as an empty string.
			if (serial.length() > 15) {
				serial = serial.substring(0, 15);
			} else if (serial.length() < 15) {
				int zeroLen = 15 - serial.length();
				for (int i = 0; i < zeroLen; i++) {
					serial += "0";
				}
			}
		} catch (Exception ex) {
			LogUtils.errorWithTag("Exception", ex.getMessage());
			serial = "";
		}
		return serial;
	}

	public static void installApk(Context context, File file) {
		Uri uri = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the installer
		// screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	public static void uninstallPackage(Context context, String PeckgeName) {
		Intent localIntent = new Intent();
		localIntent.setAction(Intent.ACTION_DELETE);
		// The "package:" URI names the app that the system uninstall screen acts on.
		Uri packageURI = Uri.parse("package:" + PeckgeName);
		localIntent.setData(packageURI);
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(localIntent);
	}

	/** 获取安全的当前包名，如果无包名的话，返回默认的 */
	public static String getPackageName(Context context) {
		if (context.getPackageName() == null) {
			return "";
		}
		return context.getPackageName();
	}

	// 获取应用版本
	public static int getVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		// Returned when the package lookup throws NameNotFoundException.
		int versionCode = 1000;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	// 获取应用列表
	public static List<AppInfo> getInstalledApps(Context context) {
		List<AppInfo> infoList = new ArrayList<>();
		final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo p = packages.get(i);
			AppInfo info = new AppInfo();
			// Label and icon are loaded before the system-flag check, so this work is done for
			// every installed package, including the ones dropped afterwards.
			info.setAppName(p.applicationInfo.loadLabel(context.getPackageManager()).toString());
			info.setPackageName(p.packageName);
			info.setVersionName(p.versionName);
			info.setVersionCode(p.versionCode);
			info.setAppIcon(p.applicationInfo.loadIcon(context.getPackageManager()));

			// Only display the non-system app info
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				infoList.add(info);
			}
		}

		return infoList;
	}

	public static String getDeviceBoxNumber(Context context) {
		StringBuffer sb = new StringBuffer();
		String mac = null;
		try {
				NetworkInterface iF = NetworkInterface.getByName("eth1");
				if (iF == null) {
					iF = NetworkInterface.getByName("wlan0"); //如果没有eth1端口就获取wlan0端口
				}
				if (iF == null) {
					// 无法获取MAC地址
					Log.e("tag", "无法获取MAC地址");
					return "error";
				}
				byte[] addr = iF.getHardwareAddress();//网卡的MAC地址
				if (addr == null) {
					// 无法获取MAC地址
					Log.e("tag", "无法获取MAC地址");
					return "error";
				}

				for (byte b : addr) {
					// Each byte becomes two uppercase hex digits and a colon, so bytes 0x0A and
					// 0x1B give "0A:1B:". The trailing colon is cut next, and the remaining colons
					// are removed when the id is built, giving "1380A1B".
					sb.append(String.format("%02X:", b));
				}
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
			mac = "138"+sb.toString().replace(":","");
		} catch (SocketException e) {
			e.printStackTrace();
			// 无法获取MAC地址
			Log.e("tag", "无法获取MAC地址");
			return "error";
		} 
		Log.e("tag", "macAddress = " + mac);
		return mac;
	}

	public static String getFallbackBoxNumber(Context context) {
		// The empty-string default makes PreferenceHelper use getString, so the cast to String
		// holds.
		String time = (String) PreferenceHelper.getInstance(context).get("currentTime", "");
		if(time.equals("")){
			// A 13-digit millisecond count keeps its first 12 digits, which gives a 15-character
			// id. The id is saved, so later calls and restarts return the same value.
			time = "138"+(System.currentTimeMillis()+"").substring(0,12);
			PreferenceHelper.getInstance(context).put("currentTime",time);
		}
		Log.e("tag", "time = " + time);
		return time;
	}
}
