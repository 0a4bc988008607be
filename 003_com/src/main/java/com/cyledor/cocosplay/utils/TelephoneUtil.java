/*
 * Reads device identifiers and build fields into plain strings. Each getter asks a system service
 * or Build for one value. A null value becomes an empty string, and so does any exception in the
 * service getters, so callers always get a string back.
 */
package com.cyledor.cocosplay.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device fields sent with every request. Each getter gives "" when a permission or service is
 * missing.
 */
public class TelephoneUtil {

	public static String getDeviceID(Context context) {
		try {
			return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getLocalMacAddress(Context context) {
		try {
			// The application context is used for the Wi-Fi service. A null service or connection
			// info throws inside the try and gives "".
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return nonNull(wifi.getConnectionInfo().getMacAddress());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return nonNull(tm.getDeviceId());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return nonNull(tm.getSubscriberId());
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMachineName() {
		return nonNull(Build.MODEL);
	}

	public static String getFirmWareVersionCode() {
		return nonNull(Build.VERSION.RELEASE);
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
