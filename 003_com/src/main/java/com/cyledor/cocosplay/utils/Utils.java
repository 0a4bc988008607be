/*
 * Static helpers used across the app: network type lookup, URL and manifest building, orientation
 * mapping, bitmap loading and scaling, launcher shortcuts and process shutdown.
 * getMainActivityFromArchivePackage opens an APK's binary manifest through reflective AssetManager
 * calls and passes the parser to getMainActivityFromParser, which finds the activity that declares
 * the MAIN action. getFileSize uses TryCloseUtils to disconnect its connection. killMyProcess
 * shuts down the plugin host and client stub, then posts the process kill to a main-thread
 * handler.
 */
package com.cyledor.cocosplay.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.cyledor.cocosplay.GameActivity;
import com.cyledor.cocosplay.client.CocosPlayClientStub;
import com.cyledor.cocosplay.host.CocosPlayHost;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {
	public static final int NO_NETWORK = -1;
	public static final String TAG = "CocosPlay.Utils";

	/**
	 * Network type
	 */
	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_WIFI = 1;
	private static Activity sActivity = null;
	/**
	 * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
	 * posts it.
	 */
	private static Handler sHandler = new Handler(Looper.getMainLooper());

	public static void setCurrentActivity(Activity activity) {
		sActivity = activity;
	}

	/**
	 * 获取当前网络类型
	 * @param context
	 * @return TYPE_MOBILE, TYPE_WIFI or NO_NETWORK
	 */
	public static int getAPNType(Context context) {
		// Any active network that is neither mobile nor Wi-Fi, such as Ethernet, also falls
		// through to NO_NETWORK.
		int netType = NO_NETWORK;

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network means no connection at all, so the method returns early.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}

		int nType = networkInfo.getType();
		CKLog.d(TAG, "networkInfo.getExtraInfo() is "
				+ networkInfo.getExtraInfo());
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			netType = TYPE_MOBILE;
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = Utils.TYPE_WIFI;
		}

		return netType;
	}
	
	/**
	 * 格式化URL
	 * @param fixUrl
	 * @return
	 */
	public static String encodeUrl(String fixUrl) {
		String result = fixUrl;
		if (result != null && result.length() > 0) {
			// Only the part after the last separator is encoded, so the directory keeps its
			// slashes. For "dl/my game.zip", dir is "dl/", "my game.zip" encodes to "my+game.zip",
			// and the result is "dl/my%20game.zip". With no separator the index is -1 and the
			// whole string is encoded.
			int index = result.lastIndexOf(File.separator);
			String fileName = result.substring(index + 1);
			String dir = result.substring(0, index + 1);
			// URLEncoder uses form encoding, where a space becomes "+"; replacing it with "%20"
			// gives the encoding that URL paths expect.
			result = dir + URLEncoder.encode(fileName).replace("+", "%20");
		}
		return result;
	}
	
	/**
	 * 显示提示消息
	 * @param context
	 * @param msg
	 */
	public static void showToast(Context context, String msg) {
		if (context == null) {
			return;
		}
		
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
		
	/**
	 * 生成空Project Manifest文件
	 * @param packageUrl 游戏资源包下载地址
	 */
	public static String createEmptyManifest(String packageUrl) {
		String manifest = null;

		// packageUrl must be non-null. The trailing slash is added first so the manifest URLs join
		// correctly: "a/b" gives "a/b/project.manifest".
		if (!packageUrl.endsWith("/")) {
			packageUrl += "/";
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("packageUrl", packageUrl);
			json.put("remoteManifestUrl", packageUrl + "project.manifest");
			json.put("remoteVersionUrl", packageUrl + "version.manifest");
			// Version "0.0.0" and empty assets and searchPaths describe a project that has nothing
			// downloaded yet. The method returns null only if a put throws JSONException.
			json.put("version", "0.0.0");
			json.put("engineVersion", "3.0");
			json.put("assets", new JSONObject());
			json.put("searchPaths", new JSONArray());
			manifest = json.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return manifest;
	}
	
	/*-----------------------Activity Orientation------------------------------*/
	
	public static int getActivityOrientation(String orientation) {
		// A null or empty value defaults to landscape, while a non-empty unknown value maps to
		// UNSPECIFIED.
		if (TextUtils.isEmpty(orientation)) {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		
		int result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (orientation.equals("landscape")) {
			result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if (orientation.equals("portrait")) {
			result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (orientation.equals("sensor_landscape")) {
			result = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		} else if (orientation.equals("sensor_portrait")) {
			result = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}
		
		return result;
	}
	
	public static void setActivityOrientation(Activity activity, String orientation) {
		setActivityOrientation(activity, getActivityOrientation(orientation));
	}
	
	public static void setActivityOrientation(Activity activity, int orientation) {
		activity.setRequestedOrientation(orientation);
	}
	
    /**
     * whether or not the given Activity Orientation is landscape
     * @param orientation
     * @return
     */
    public static boolean isLandscape(int orientation) {
        // Only fixed and sensor landscape count; other constants such as user or reverse landscape
        // return false.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
        		orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
        	return true;
        } else {
        	return false;
        }
    }
    
    public static int dip2px(Context context, float dipValue) { 
    	// Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 3 dip gives
    	// 4.5 + 0.5 = 5.0, so 5 px.
    	float scale = context.getResources().getDisplayMetrics().density; 
    	return (int)(dipValue * scale + 0.5f); 
    } 
    
    public static Class<?> checkLoadClass(ClassLoader classLoader, String className) {
		try {
			return classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			// A missing class gives null rather than an exception, so callers can use this to test
			// whether a class exists.
			return null;
		}
	}
    
    public static boolean isEmpty(String src) {
    	// Unlike TextUtils.isEmpty, whitespace-only strings also count as empty here.
    	if (src == null || src.trim().equals("")) {
    		return true;
    	}
    	
    	return false;
    }
    
	public static int getFileSize(String url) {
		int result = -1;
		HttpURLConnection conn = null;
		try {
			//设置跳转到新的地址
			HttpURLConnection.setFollowRedirects(true);
			URL uri = new URL(url);
			conn = (HttpURLConnection) uri.openConnection();
			int responseCode = conn.getResponseCode();
			// Any error status, or a response with no Content-Length header, yields -1.
			if (responseCode >= 400) {
				return result;
			}
			// The loop starts at index 1, skipping index 0, which some implementations use for the
			// status line with a null key; a null key at index 0 would end the loop at once. The
			// loop stops at the first null key after that.
			for (int i = 1;; i++) {
				String key = conn.getHeaderFieldKey(i);
				if (key == null) {
					break;
				}
				if (key.equalsIgnoreCase("Content-Length")) {
					String content = conn.getHeaderField(key);
					// A value that does not parse as an int throws, lands in the catch block, and
					// the method returns -1.
					return Integer.parseInt(content);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TryCloseUtils.tryClose(conn);
		}
		
		return result;
	}
	
	public static long convertLong(String value) {
		long result = 0;
		try {
			// Null, empty and non-numeric input all give 0, so 0 cannot be told apart from a
			// failed parse.
			result = Long.parseLong(value);
		} catch (Exception e) { }
		
		return result;
	}
	
	public static int getOrientationFromDrawable(Drawable drawable) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if (drawable == null) {
			return orientation;
		}
		
		// Only a strictly wider drawable counts as landscape; a square or null drawable gives
		// portrait.
		if (drawable.getIntrinsicWidth() > drawable.getIntrinsicHeight()) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		
		return orientation;
	}
	
	/* 将Drawable转化为Bitmap*/
	public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		
		int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        // RGB_565 has no alpha channel, so it is used only when the drawable is fully opaque.
        Bitmap.Config config =
                        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                        : Bitmap.Config.RGB_565;
        // An intrinsic size of -1 means the drawable has none, so the size comes from its current
        // bounds instead.
        if(w == -1){ w = drawable.getBounds().right;}
        if(h == -1){ h = drawable.getBounds().bottom;}
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        // 把drawable绘制到bitmap上
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        
		// Wide images are scaled down evenly to 800 px wide. For 1600x1200, sw is 0.5 and the new
		// bitmap is 800x600.
		if (w > 800) {
			Matrix matrix = new Matrix();
			float sw = (float) 800 / (float) w;
			matrix.postScale(sw, sw);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		}
        
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // After drawing, the drawable's bounds are left at the full screen size, not at the size
        // used for the bitmap.
        drawable.setBounds(0, 0, dm.widthPixels, dm.heightPixels);

        return bitmap;
	}
    
    public static void setShortcutAdded(Context context, String packageName) {
    	// commit() writes synchronously, so isShortcutAdded sees the flag as soon as this returns.
    	context.getSharedPreferences("shortcut_added", Context.MODE_PRIVATE)
    		.edit().putBoolean(packageName, true).commit();
    }
    
    public static boolean isShortcutAdded(Context context, String packageName) {
    	return context.getSharedPreferences("shortcut_added", Context.MODE_PRIVATE)
    			.getBoolean(packageName, false);
    }
    
    public static void addShortcut(Context context, Intent intent, String title, Bitmap icon) {
    	// The old shortcut is removed first, and "duplicate" is set false, so adding the same
    	// title again does not leave two icons.
    	delShortcut(context, intent, title);
    	
    	final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";
    	// This changes the caller's intent. The uninstall broadcast sets the same action, so both
    	// broadcasts carry matching shortcut intents.
    	intent.setAction(Intent.ACTION_MAIN);
    	
        Intent shortcut = new Intent(ACTION_INSTALL);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        shortcut.putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
	    
	}
    
    public static void delShortcut(Context context,
    		Intent shortcutIntent, String title) {
    	
    	final String ACTION_UNINSTALL = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    	shortcutIntent.setAction(Intent.ACTION_MAIN);
    	
        Intent shortcut = new Intent(ACTION_UNINSTALL);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        context.sendBroadcast(shortcut);
	    
	}
    
    public static boolean isGameActivity(Context context) {
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the top activity of the most recent task. Any class whose name contains
		// the GameActivity simple name matches.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		if (cn.getClassName().contains(GameActivity.class.getSimpleName())) {
			return true;
		} else {
			return false;
		}
    }
    
    public static void applyPatch(String oldApk, String newApk, String patch) {
    	try {
    		DiffPatchTool patchTool = new DiffPatchTool();
    		patchTool.applyPatch(oldApk, newApk, patch);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
	/**
	 * 从游戏包中读取出主Activity
	 * @param fileName 游戏包的文件地址
	 * @return 返回主activity的名字
	 */
	public static String getMainActivityFromArchivePackage(String fileName){
		// Returns null if the path is not a regular file, if its name does not end in ".apk", or
		// if any reflective step below throws one of the caught exceptions.
		if (!new File(fileName).isFile()) {
			CKLog.i("Mainparse","source file is not exist.");
			return null;
		}

		if (!new File(fileName).getName().endsWith(".apk")) {
			CKLog.i("Mainparse","source file is not apk.");
			return null;
		}
		
		String mainActivity = null;
		
		DisplayMetrics display = new DisplayMetrics();
		display.setToDefaults();
		
		AssetManager am = null;
		Resources res = null;
		try {
			am = AssetManager.class.newInstance();
			
			// addAssetPath is a non-public method, called by reflection. The cookie it returns
			// identifies the added APK and is what openXmlResourceParser needs to read that APK's
			// manifest.
			int cookie = (Integer) AssetManager.class.getMethod(
					"addAssetPath", String.class).invoke(am, fileName);
			
			res = new Resources(am, display, null);
			
			// Sets every configuration field to 0 or null except the SDK level, which is read by
			// reflection from Build.VERSION.RESOURCES_SDK_INT.
			AssetManager.class.getMethod("setConfiguration", int.class, int.class,
					String.class, int.class, int.class, int.class, int.class,
					int.class, int.class, int.class, int.class, int.class, int.class,
					int.class, int.class, int.class, int.class)
					.invoke(am,0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							Build.VERSION.class.getDeclaredField("RESOURCES_SDK_INT").getInt(null));
			
			
			XmlResourceParser parser = (XmlResourceParser) AssetManager.class.getDeclaredMethod(
					"openXmlResourceParser", int.class, String.class).invoke(am, cookie,
					"AndroidManifest.xml");
			
			
			mainActivity = getMainActivityFromParser(parser);
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} finally {
			// The AssetManager is closed even when a reflective call fails part way.
			if (am != null) {
				am.close();
			}
		}
		
		return mainActivity;
	}

	/**
	 * 从XmlResourceParser中获取主Activity的信息
	 * @param parser
	 * @return
	 */
	public static String getMainActivityFromParser(XmlResourceParser parser) {
	    String mainActivity = null;
	    String mainPackage = null;
	    
		try {
			
			// The manifest tag is the root, so its package is stored before any activity tag is
			// reached and can be used to resolve relative names.
			while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				
				if (parser.getEventType() == XmlResourceParser.START_TAG
						&& parser.getName().equals("activity")) {
					
					// The name is stored before the activity's children are scanned, because the
					// MAIN action is found inside the activity, after its start tag.
					mainActivity = parser.getAttributeValue("http://schemas.android.com/apk/res/android","name");
					parser.next();
					// The inner loop scans events until the matching end tag of the activity and
					// returns as soon as an action element names android.intent.action.MAIN.
					while (!(parser.getEventType() == XmlResourceParser.END_TAG && parser.getName().endsWith("activity"))) {
						if (parser.getEventType() == XmlResourceParser.START_TAG
								&& parser.getName().equals("action")
								&& parser.getAttributeValue("http://schemas.android.com/apk/res/android","name")
								.equals("android.intent.action.MAIN")) {
							
					        if (mainActivity.startsWith(".")) {
				
/*
 * An activity name beginning with a period (".") is relative to
 * the <manifest>'s package attribute, so the mainActivity is
 * combined with the package to get the final class name.
 */
					          CKLog.i("Mainparse","mainActivity:"+mainPackage+mainActivity);
					          return mainPackage + mainActivity;
					        } else {
					          CKLog.i("Mainparse","mainActivity:"+mainActivity);
					          return mainActivity;
					        }
					    }
						parser.next();
					}
					
					// This activity had no MAIN action, so its name is cleared. If no activity
					// qualifies, the method ends up returning null.
					mainActivity = null;
				} else if (parser.getEventType() == XmlResourceParser.START_TAG
						&& parser.getName().equals("manifest")) {

					String pkg = parser.getAttributeValue(null,"package");
					if (pkg != null) {
						mainPackage = pkg;
					}
				}
				
				parser.next();
			}
			
			return mainActivity;
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return mainActivity;
		} catch (IOException e) {
			e.printStackTrace();
			return mainActivity;
		} finally {
			// The parser is closed on every path, including the early returns.
			parser.close();
		}
	}
	
	/**
	 * 卸载client所有插件，并杀掉当前进程
	 */
	public static void killMyProcess() {
		// Plugins and the client stub are torn down before the process is killed.
		CocosPlayHost.closePluginApp();
		CocosPlayClientStub.destroy();
		// The kill is posted to the main looper 300 ms later, so this method returns at once and
		// main-thread messages already queued can run first.
		sHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, 300);
	}
	
	public static BitmapDrawable getDrawable(Context context, String pathName, int inSampleSize, int maxTryTimes) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;
			// On OutOfMemoryError, each retry raises inSampleSize by one after a System.gc().
			// Starting from 1 with maxTryTimes 3, it tries sample sizes 1, 2 and 3, then returns
			// null.
			opts.inSampleSize = inSampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
			return new BitmapDrawable(context.getResources(), bitmap);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError outOfMemoryError) {
			System.gc();
			if (maxTryTimes <= 1) {
				return null;
			} else {
				return getDrawable(context, pathName, inSampleSize + 1, maxTryTimes - 1);
			}
		}
	}
}
