package com.elravik.Util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * Stand-in for the plugin framework's obfuscated utility class com.elravik.Util.g, which ships
 * inside the engine and cannot be had. It keeps the developer's private key, turns the notify
 * switch on once a key is kept, adds the key to a notify URL, and posts a plugin's HTTP call as
 * a form to the address in the system property "elravik.plugin.http.url".
 */
public class g {
	private static String sPrivateKey = "";

	/** Keeps the developer's private key. */
	public static void a(String privateKey) {
		sPrivateKey = privateKey == null ? "" : privateKey;
	}

	/** The notify switch: "on" once a private key is kept. */
	public static String a() {
		return sPrivateKey.isEmpty() ? "off" : "on";
	}

	/** The notify URL carrying the private key. */
	public static String c(String notifyUrl) {
		return notifyUrl + (notifyUrl.contains("?") ? "&" : "?") + "private_key=" + sPrivateKey;
	}

	/** Posts the fields on a thread of its own and hands the answer to the listener. */
	public static void c(Context context, final Hashtable<String, String> extra, final SdkHttpListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					StringBuilder form = new StringBuilder();
					for (Map.Entry<String, String> e : extra.entrySet()) {
						if (form.length() > 0)
							form.append('&');
						form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(
							System.getProperty("elravik.plugin.http.url")).openConnection();
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;)
						body.write(buf, 0, n);
					in.close();
					listener.onResponse(body.toString("UTF-8"));
				} catch (Exception e) {
					listener.onError();
				}
			}
		}).start();
	}
}
