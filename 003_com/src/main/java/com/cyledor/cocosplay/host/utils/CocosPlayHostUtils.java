/*
 * Static helpers for the plugin host. The reflection helpers look up classes, fields and methods
 * and return null instead of throwing when nothing is found. The intent helpers work out which
 * plugin component class an intent targets, using filter maps built by parseComponents. The path
 * helpers build directories under the host's data folder and create any that are missing. The zip
 * helpers copy native libraries out of a plugin APK, choosing the folder by CPU ABI.
 */
package com.cyledor.cocosplay.host.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyledor.cocosplay.host.CocosPlayHostRemoteService;
import com.cyledor.cocosplay.host.CocosPlayHostService;
import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.utils.TryCloseUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class CocosPlayHostUtils {
	/**
	 * Strings made only of whitespace count as empty; for example, " " gives true.
	 */
	public static boolean isEmpty(String str){
		if(str == null || str.trim().equals(""))
			return true;
		return false;
	}
	
	public static Class<?> safeLoadClass(String className,ClassLoader classLoader){
		try {
			// Passing false loads the class without running its static initializers. Any failure,
			// including a missing class, returns null.
			return Class.forName(className, false, classLoader);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Searches in this order: a field declared on clazz with any visibility, then a public field,
	 * which may be inherited, then the same search on the superclass. Past Object the class
	 * becomes null, so a name found nowhere returns null. The returned field is not made
	 * accessible; callers must do that themselves.
	 */
	public static Field safeGetField(Class<?> clazz,String name){
		try {
			if(clazz == null)
				return null;
			return clazz.getDeclaredField(name);
		}catch (NoSuchFieldException e) {
			try {
				return clazz.getField(name);
			}catch (NoSuchFieldException e1) {
				Class<?> superClass = clazz.getSuperclass();
				return safeGetField(superClass,name);
			}
		}
	}
	
	
	/**
	 * Tries getMethod first, which sees public methods including inherited ones. It then tries
	 * getDeclaredMethod, which sees any visibility but only on clazz itself, and it never climbs
	 * to a superclass. The method found is made accessible; any failure returns null.
	 */
	public static Method safeGetMethod(Class<?> clazz,String methodName,Class<?>... paramTypes){
		Method method = null;
		try {
			if(clazz == null)
				return null;
			if(paramTypes == null || paramTypes.length == 0){
				method = clazz.getMethod(methodName);
			}else{
				method = clazz.getMethod(methodName,paramTypes);
			}
			method.setAccessible(true);
			return method;
		}catch (NoSuchMethodException e1) {
			try {
				if(paramTypes == null || paramTypes.length == 0){
					method = clazz.getDeclaredMethod(methodName);
				}else{
					method = clazz.getDeclaredMethod(methodName,paramTypes);
				}
				method.setAccessible(true);
				return method;
			}catch (NoSuchMethodException e) {
			}
		}catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Uses the same two lookups as safeGetMethod, but when both fail it repeats them on the
	 * superclass, so inherited private or protected methods are found too. The recursion ends with
	 * null once the superclass is null.
	 */
	public static Method safeGetSelfOrSuperMethod(Class<?> clazz,String methodName,Class<?>... paramTypes){
		Method method = null;
		try {
			if(clazz == null)
				return null;
			if(paramTypes == null || paramTypes.length == 0){
				method = clazz.getMethod(methodName);
			}else{
				method = clazz.getMethod(methodName,paramTypes);
			}
			method.setAccessible(true);
			return method;
		}catch (NoSuchMethodException e1) {
			try {
				if(paramTypes == null || paramTypes.length == 0){
					method = clazz.getDeclaredMethod(methodName);
				}else{
					method = clazz.getDeclaredMethod(methodName,paramTypes);
				}
				method.setAccessible(true);
				return method;
			}catch (NoSuchMethodException e) {
				Class<?> superClass = clazz.getSuperclass();
				return safeGetSelfOrSuperMethod(superClass, methodName, paramTypes);
			}
		}catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Returns null when invoke fails, including when the method itself throws, and also when the
	 * method returns void or null. A null result alone cannot tell these cases apart.
	 */
	public static Object safeInvokeMethod(Object receiver,Method method,Object... args){
		try {
			if(args == null || args.length == 0 ){
				return method.invoke(receiver);
			}else {
				return method.invoke(receiver, args);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * IntentFilter.match returns a positive value on a match and a negative one otherwise; the
	 * last argument is only a log tag.
	 */
	public static int responseForFilter(Intent intent,IntentFilter filter) {  
		return filter.match(intent.getAction(), intent.getType(),intent.getScheme(), 
				intent.getData(), intent.getCategories(),  "intent-filter");  
	}
	
	/**
	 * The returned path ends with a slash; the method returns null if the package lookup fails.
	 */
	public static String safeGetDataPath(Context context){
		PackageManager pm = context.getPackageManager(); 
		try {
			return pm.getApplicationInfo(context.getPackageName(), 0).dataDir + "/";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String safeGetOptPath(Context context){
		String dataPath = safeGetDataPath(context) + "/dex";
		File optPath = new File(dataPath);
		if(!optPath.exists()){
			optPath.mkdirs();
		}
		
		return optPath.getAbsolutePath();
	}
	
	public static String safeGetPluginAppPath(Context context,String packageName){
		String appDataDir = safeGetDataPath(context) + "/" + packageName;
		File appDataDirPath = new File(appDataDir);
		if(!appDataDirPath.exists()){
			appDataDirPath.mkdirs();
		}
		return appDataDirPath.getAbsolutePath();
	}
	
	public static String safeGetPluginLibPath(Context context,String packageName){
		String appDataDir = safeGetDataPath(context) + "/cocosplay" + "/" + packageName + "/lib";
		File appDataDirPath = new File(appDataDir);
		if(!appDataDirPath.exists()){
			appDataDirPath.mkdirs();
		}
		return appDataDirPath.getAbsolutePath();
	}
	
	/**
	 * Strips only the last extension: "game.apk" gives "game", "a.b.apk" gives "a.b", and a name
	 * without a dot is returned unchanged.
	 */
	public static String getFileSimpleName(String fileName){
		int index = fileName.lastIndexOf(".");
		if(index != -1){
			return fileName.substring(0, index);
		}else{
			return fileName;
		}
	}
	
	/**
	 * Returns the class name of the first component whose filter matches, in the map's iteration
	 * order, or an empty string if none match.
	 */
	public static String getIntentClassName(Intent intent,Map<IntentFilter, PackageParser.Component> packageInfos){
		Set<IntentFilter> filters = packageInfos.keySet();
		Iterator<IntentFilter> iterator = filters.iterator();
		while(iterator.hasNext()){
			IntentFilter filter = iterator.next();
			int value = CocosPlayHostUtils.responseForFilter(intent, filter);
			if(value > 0){
				return packageInfos.get(filter).className;
			}
		}
		return "";
	}
	
	/**
	 * Picks the first activity, in the package's activity order, that has a MAIN action in any of
	 * its filters; categories are not checked.
	 */
	public static String getMainActivityName(PackageParser.Package pkg) {
		String action = "android.intent.action.MAIN";	
		for (PackageParser.Activity component : pkg.activities) {
			for (PackageParser.ActivityIntentInfo it : component.intents) {
				for (int i = 0; i < it.countActions(); i++) {
					if (action.equals(it.getAction(i))) {
						return component.className;
					}
				}
			}
		}		
		return "";
	}
	
	public static Map<IntentFilter, PackageParser.Component> getPackageInfos(String packageName){
		return  CocosPlayPluginContext.getPluginPackage(packageName).getPackageInfos();
	}
	
	/**
	 * Checks in this order: the extra.mainclassname extra if it is not blank, then the explicit
	 * component, then the plugin's filter map. It returns an empty string if all three fail or the
	 * intent is null.
	 */
	public static String getIntentPluginComponentClassName(String packageName,Intent intent){
		if(intent == null)
			return "";
		String pluginMainClass = intent.getStringExtra("extra.mainclassname");
		if(!CocosPlayHostUtils.isEmpty(pluginMainClass)){
			return pluginMainClass;
		}
		ComponentName component = intent.getComponent();
		if (component != null){
			return component.getClassName();
		}else {
			String componentName = getIntentClassName(intent, getPackageInfos(packageName));
			if(!CocosPlayHostUtils.isEmpty(componentName))
				return componentName;
		}
		return "";
	}
	
	/**
	 * Unlike the overload above, this one looks only at the explicit component and returns null,
	 * not an empty string, when there is none.
	 */
	public static String getIntentPluginComponentClassName(Intent intent){
		ComponentName component = intent.getComponent();
		if (component != null){
			return component.getClassName();
		}
		return null;
	}

	/**
	 * Adds one new IntentFilter for each intent info of each component, each mapped back to its
	 * component. Entries already in infos are kept, and a null or empty list adds nothing.
	 */
	public static void parseComponents(Map<IntentFilter, PackageParser.Component> infos,ArrayList components){  
		if(components == null || components.isEmpty()){
			return;
		}
		for(PackageParser.Component component : (ArrayList<PackageParser.Component>)components) {  
			for(PackageParser.IntentInfo intent : (ArrayList<PackageParser.IntentInfo>)component.intents){  
				IntentFilter filter = new IntentFilter(intent);   
				infos.put(filter, component);  		   
			}  
		}  
	}
	
	/**
	 * Copies every .so entry, from any folder in the archive, into libPath under its bare file
	 * name, so libPath must end with a separator. Entries with the same name in several ABI
	 * folders overwrite each other, and the last one in zip order stays. An exception stops the
	 * loop, and files already written remain.
	 */
	public static void unzipPluginLibrarys(String dexPath,String libPath){
		final String SO_SUFFIX = ".so";
        
        OutputStream out = null;
        InputStream in = null;
        ZipFile zipFile = null;
        try {
			zipFile = new ZipFile(dexPath);
			Enumeration<?> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String entryName = entry.getName();
				if (entryName.endsWith(SO_SUFFIX) && !entry.isDirectory()) {
					String soName = entryName.substring(entryName.lastIndexOf("/") + 1);

					String soPath = libPath + soName;
					out = new BufferedOutputStream(new FileOutputStream(soPath));
					in = zipFile.getInputStream(entry);
					byte[] buffer = new byte[1024];
					int count = -1;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer,0, count);
					}
					out.flush();
					TryCloseUtils.tryClose(in);
					TryCloseUtils.tryClose(out);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			TryCloseUtils.tryClose(in);
			TryCloseUtils.tryClose(out);
			TryCloseUtils.tryClose(zipFile);
		}
	}
	
	public static boolean unZipLibrary(String zipFilePath,String soName,String outputPath){
		OutputStream out = null;
        InputStream in = null;
        ZipFile zipFile = null;
        try {
			zipFile = new ZipFile(zipFilePath);
			String cpuABI = getCpuABI();
			// Example: with ABI x86 and soName libgame.so, the first lookup is lib/x86/libgame.so.
			String realSoName = getLibPathByCpuABI(cpuABI) + soName;
			ZipEntry entry = zipFile.getEntry(realSoName);
			if(entry != null){
				out = new BufferedOutputStream(new FileOutputStream(outputPath));
				in = zipFile.getInputStream(entry);
				byte[] buffer = new byte[1024];
				int count = -1;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer,0, count);
				}
				out.flush();
				return true;
			}
			// Falls back to the armeabi folder when the ABI folder lacks the library; if that is
			// missing too, the method returns false.
			realSoName = "lib/armeabi/" + soName;
			entry = zipFile.getEntry(realSoName);
			if(entry != null){
				out = new BufferedOutputStream(new FileOutputStream(outputPath));
				in = zipFile.getInputStream(entry);
				byte[] buffer = new byte[1024];
				int count = -1;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer,0, count);
				}
				out.flush();
				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			TryCloseUtils.tryClose(in);
			TryCloseUtils.tryClose(out);
			TryCloseUtils.tryClose(zipFile);
		}
        return false;
	}
	
	public static String getCpuABI(){
		// A non-null CPU_ABI2, read by reflection on API 8 and later, takes priority over CPU_ABI.
		String cpuABI = android.os.Build.CPU_ABI;
		String cpuABI2 = null;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
			try {
				Field field = android.os.Build.class.getDeclaredField("CPU_ABI2");
				cpuABI2 = (String) field.get(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(cpuABI2 == null){
			return cpuABI;
		}else {
			return cpuABI2;
		}
	}

	private static String getLibPathByCpuABI(String cpuABI){
		// "armeabi" matches ignoring case, while armeabi-v7a and x86 match only exactly; any other
		// value, such as arm64-v8a, maps to lib/armeabi/.
		if (cpuABI.equalsIgnoreCase("armeabi"))
			return "lib/armeabi/";
		else if (cpuABI.equals("armeabi-v7a"))
			return "lib/armeabi-v7a/";
		else if (cpuABI.equals("x86"))
			return "lib/x86/";
		return "lib/armeabi/";
	}
	
	/**
	 * Matches three fixed codes at the start of the IMSI. A null or blank IMSI gives false.
	 */
	public static boolean isChinaMobilePhone(Context context){
		String imsi = getImsi(context);
		if(isEmpty(imsi))
			return false;
		else if(imsi.startsWith("46000"))
			return true;
		else if(imsi.startsWith("46002"))
			return true;
		else if(imsi.startsWith("46007"))
			return true;
		return false;
	}
	
	public static String getImsi(Context context){
		// "phone" is the name of the telephony system service. The subscriber id may be null, and
		// the caller treats that as no match.
		return ((TelephonyManager)context.getSystemService("phone")).getSubscriberId();
	}
	
	public  static void delShortcut(Context context,Intent shortcutIntent,String shortcutName) { 
		// The caller's intent is changed in place to ACTION_MAIN before it is attached, with the
		// given name, to the launcher's uninstall-shortcut broadcast.
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT"); 
		// 快捷方式名称 
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName); 
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); 
		context.sendBroadcast(shortcut); 
	}
	
	public static boolean isComponentExistInHost(Context context,Intent intent){
		if(intent == null)
			return false;
		String pkg = intent.getPackage();
		// Returns true only when the intent explicitly names the host package; an intent with no
		// package gives false.
		if(context.getPackageName().equalsIgnoreCase(pkg))
			return true;
		return false;
	}
	
	public static void killMyProcess(){
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void stopAllCocosplayProcesses(Context context){
		// Starts both host services, the remote one first, each with extra.kill.my.process set to
		// true.
		Intent remoteServiceIntent = new Intent(context,CocosPlayHostRemoteService.class);
		remoteServiceIntent.putExtra("extra.kill.my.process",true);
		context.startService(remoteServiceIntent);
		Intent serviceIntent = new Intent(context,CocosPlayHostService.class);
		serviceIntent.putExtra("extra.kill.my.process",true);
		context.startService(serviceIntent);
	}
	
	public static void logE(String tag,String msg) {
		Log.e(tag, msg);
	}
}
