/*
 * Static helpers for the download flow. They start or pause a transfer by sending a FileBean to
 * DownloadServices with an action string, show short toasts through one shared Toast, and find the
 * device's first IPv4 address.
 */
package com.talbeto.fish.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.talbeto.fish.data.FileBean;
import com.talbeto.fish.service.DownloadServices;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DownloadUtils {

	/**
	 * Reused across calls, so a new message replaces the text on screen instead of queuing another
	 * toast. It keeps the context it was first made with.
	 */
	private static Toast toast = null;


	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Loopback addresses and any address whose text contains a colon are skipped,
					// which leaves IPv4. Returns null when no address qualifies or the interfaces
					// cannot be listed.
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.getHostAddress().contains(":")) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			System.out.println("WifiPreference IpAddress" + ex.toString());
		}
		return null;
	}

	public static void showToastResource(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	public static void startDownload(Context context, FileBean fileBean) {
		Intent intent = new Intent(context, DownloadServices.class);
		// Start and pause requests differ only in this action string; both carry the FileBean
		// under the "FileBean" key.
		intent.setAction("ACTION_START");
		intent.putExtra( "FileBean", fileBean);
		context.startService(intent);


	}
	
	public static void showToast(Context context, String text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}

		toast.show();
	}

	public static void pauseDownload(Context context, FileBean fileBean) {
		Intent intent = new Intent(context, DownloadServices.class);
		intent.setAction("ACTION_PAUSE");
		intent.putExtra("FileBean", fileBean);
		context.startService(intent);

	}
}
