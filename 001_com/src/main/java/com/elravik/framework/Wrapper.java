/*
 * Loads the developer configuration once into process-wide static tables and offers helpers for
 * channel, network, asset and app details. analysisDeveloperInfo must run first, because it stores
 * the Context that getResult and getChannelId read. When no runtime plugin manager exists, it
 * reads the bundled developerInfo.xml asset and decodes it through either the local native decoder
 * or the runtime bridge. It then parses the result into game, channel, tool, per-plugin and
 * parameter tables. With a manager present, it only takes the manager's developer info as the
 * parameter table. The getters hand out those live tables, and setAppParam, getCustomParam,
 * logLevel and replaceNotifyURL read or extend them later.
 */
package com.elravik.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elravik.Util.SdkHttpListener;
import com.elravik.Util.g;
import com.cyledor.cocosplay.runtime.thirdparty.CocosRuntimeElraVikBridgeHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Wrapper
{
	/**
	 * Attributes of the root element of the decoded XML. getSupportPlugin treats an empty table as
	 * "nothing parsed yet".
	 */
	private static Hashtable<String, String> mGameInfo = new Hashtable<String, String>();
	/**
	 * Attributes of the first channel element, later extended by setAppParam and read by
	 * getCustomParam and logLevel.
	 */
	private static Hashtable<String, String> mChannelInfo = new Hashtable<String, String>();
	/**
	 * Attributes of each plugin element under pluginLs, keyed by its className attribute. With a
	 * duplicate className, only the last element's attributes are kept.
	 */
	private static Hashtable<String, Hashtable<String, String>> mPluginInfo = new Hashtable<String, Hashtable<String, String>>();
	/**
	 * Attributes of the first param element, or the manager's table, which replaces this object
	 * outright. replaceNotifyURL looks up per-class notify URLs here.
	 */
	private static Hashtable<String, String> mPluginParams = new Hashtable<String, String>();
	private static Hashtable<String, String> mToolInfo = new Hashtable<String, String>();
	/**
	 * The className of each plugin element in document order. Duplicates are kept here, unlike in
	 * the keys of mPluginInfo.
	 */
	private static Vector<String> mSupportForPlugins = new Vector<String>();
	/**
	 * Overwritten on every analysisDeveloperInfo call, even after the one-time parse has run.
	 */
	private static Context mContext;
	private static final String TAG = "Wrapper";
	/**
	 * Set before parsing begins, so a parse that throws part way is not repeated on later calls.
	 */
	private static boolean mDeveloperInfoAnalysed = false;
	
	public static void analysisDeveloperInfo(Context context)
	{
		try{
			mContext = context;
			if(!mDeveloperInfoAnalysed)
			{
				mDeveloperInfoAnalysed = true;
				
				{
					// With a plugin manager the XML is never read, and the game, channel, tool and
					// plugin tables stay empty.
					if (null == PluginWrapper.getCocosRuntimePluginManager()) {
						
						String developerInfo = getResult();
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						
						// the bundled developer info is encoded and must be decoded before parsing
						if (PluginWrapper.getCocosRuntimeBridge() == null) {
							// Without a bridge the JNI method below decodes. Otherwise the bridge
							// helper forwards the text as the runtime action nativePluginDecode.
							developerInfo = nativePluginDecode(developerInfo);
						} else {
							developerInfo = CocosRuntimeElraVikBridgeHelper.nativePluginDecode(developerInfo);
						}
						
						NamedNodeMap namedNodeMap;
						
						// getBytes uses the platform default charset.
						Document document = db.parse(new ByteArrayInputStream(developerInfo.getBytes()));
						Element documentElement = document.getDocumentElement();
						namedNodeMap = documentElement.getAttributes();
						// Each root attribute becomes one entry. For example, name="demo" gives
						// the key name with the value demo.
						for (int i = 0; i < namedNodeMap.getLength(); i++) {
							mGameInfo.put(namedNodeMap.item(i).getNodeName(),namedNodeMap.item(i).getNodeValue());
						}
						
						// Only the first channel element is read. If there is none, item(0) is
						// null, the next line throws, and the outer catch ends parsing with only
						// mGameInfo filled.
						Element channel = (Element) documentElement.getElementsByTagName("channel").item(0); 
						namedNodeMap = channel.getAttributes();
						for (int i = 0; i < namedNodeMap.getLength(); i++) {
							mChannelInfo.put(namedNodeMap.item(i).getNodeName(), namedNodeMap.item(i).getNodeValue());
						}
						
						// tool is searched in the whole document, not just inside channel, and
						// only the first match is used.
						NodeList nodeList = documentElement.getElementsByTagName("tool");
						Element tool = (Element) nodeList.item(0);
						namedNodeMap = tool.getAttributes();
						for (int i = 0; i < namedNodeMap.getLength(); i++) {
							mToolInfo.put(namedNodeMap.item(i).getNodeName(), namedNodeMap.item(i).getNodeValue());
						}
						
						// A channel with no pluginLs gives item(0) null. The exception that
						// follows ends parsing before param is read.
						nodeList = channel.getElementsByTagName("pluginLs");
						if(null != nodeList)
						{
							Element pluginLs = (Element) nodeList.item(0);
							NodeList nodes = pluginLs.getChildNodes();
							// Child nodes include whitespace text and comments, which the
							// element-type check skips.
							for (int i = 0; i < nodes.getLength(); i++) {
								Node node = nodes.item(i);
								if(node.getNodeType() == Node.ELEMENT_NODE)
								{
									Element plugin = (Element) node;
									Hashtable<String, String> attributes = new Hashtable<String, String>();
									namedNodeMap = plugin.getAttributes();
									for (int j = 0; j < namedNodeMap.getLength(); j++) {
										attributes.put(namedNodeMap.item(j).getNodeName(), namedNodeMap.item(j).getNodeValue());
									}
									// A plugin element without className is stored under "", since
									// getAttribute returns an empty string for a missing
									// attribute.
									String className = plugin.getAttribute("className");
									mSupportForPlugins.add(className);
									mPluginInfo.put(className, attributes);
								}
							}
						}
						
						// Only the first param element under channel is read.
						nodeList = channel.getElementsByTagName("param");
						if(null != nodeList)
						{
							Element param = (Element) nodeList.item(0);
							namedNodeMap = param.getAttributes();
							for (int i = 0; i < namedNodeMap.getLength(); i++) {
								mPluginParams.put(namedNodeMap.item(i).getNodeName(), namedNodeMap.item(i).getNodeValue());
							}
						}
					}
					else
					{
						// This replaces the static reference, so a table obtained earlier from
						// getDeveloperInfo is a different object.
						mPluginParams = PluginWrapper.getCocosRuntimePluginManager().getDeveloperInfo();
					}
				}
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Without a bridge or a runtime plugin manager this returns null until the game info has been
	 * parsed, then Vector.toString text such as "[PluginA, PluginB]".
	 */
	public static String getSupportPlugin()
	{
		// The manager's list is used only when both the bridge and the manager exist. With a
		// manager but no bridge, the XML was never parsed, mGameInfo stays empty, and null is
		// returned.
		if (PluginWrapper.getCocosRuntimeBridge() == null || PluginWrapper.getCocosRuntimePluginManager() == null) {
			if (mGameInfo.size() == 0)
				return null;
			return mSupportForPlugins.toString();	
		} else {
			return PluginWrapper.getCocosRuntimePluginManager().getPluginList();			
		}
	}
	
	/**
	 * Each getter returns the static table itself, so a caller's changes are seen by every other
	 * user of this class.
	 */
	public static Hashtable<String, String> getGameInfo()
	{
		return mGameInfo;
	}
	
	public static Hashtable<String, String> getDeveloperInfo()
	{
		return mPluginParams;
	}
	
	public static Hashtable<String, String> getChannelInfo()
	{
		return mChannelInfo;
	}
	
	public static Hashtable<String, String> getToolInfo()
	{
		return mToolInfo;
	}
	
	public static Hashtable<String, Hashtable<String, String>> getPluginInfo()
	{
		return mPluginInfo;
    }
	
	public static String getChannelId() 
	{
		// "999999" is returned when the meta-data key is absent or the lookup throws. For example,
		// mContext is still null before analysisDeveloperInfo runs.
		String channel = "999999";
		try
		{
			ApplicationInfo appInfo = mContext.getPackageManager()
	                .getApplicationInfo(mContext.getPackageName(),
	                                        PackageManager.GET_META_DATA);
			if (null != appInfo &&
				null != appInfo.metaData &&
				appInfo.metaData.containsKey("ASC_ChannelID"))
			{
				// Concatenating with "" turns any meta-data value into text. For example, "A1234"
				// becomes "1234" after the prefix strip, and an integer 1234 gives "1234".
				channel = appInfo.metaData.get("ASC_ChannelID") + "";
				if(channel.startsWith("A"))
				{
					channel = channel.substring(1);
				}
			}
		}
		catch(Exception e)
		{
			PluginHelper.LogE("Wrapper", "", e);
		}
		
		return channel;
    }
	
	public static String getCustomParam()
	{
		if(mChannelInfo.containsKey("extChannel"))
		{
			return mChannelInfo.get("extChannel");
		}
		
		return "";
    }
	
	public static void setAppParam(String uApiKey, String uApiSecret, String uPrivateKey, String serverURL)
	{
		// The method returns early only when all four are empty. The && chain calls isEmpty on
		// uApiKey first, so a null uApiKey throws.
		if(uApiKey.isEmpty() &&
				uApiSecret.isEmpty() &&
				uPrivateKey.isEmpty() &&
				serverURL.isEmpty())
			return;
		
		g.a(uPrivateKey);
		
		// Key, secret and login server are stored only for the default channel id "999999".
		// private_key is stored for every channel.
		if(getChannelId().equals("999999"))
		{
			mChannelInfo.put("uApiKey", uApiKey);
			mChannelInfo.put("uApiSecret", uApiSecret);
			mChannelInfo.put("oauthLoginServer", serverURL);
		}
		
		mChannelInfo.put("private_key", uPrivateKey);
    }
	
	public static void pluginHttp(Context context, Hashtable<String, String> extra, SdkHttpListener callback) {
		g.c(context, extra, callback);
	}
	
	public static String getFileContentWithName(String filename) 
	{
		// Lines are joined without separators, so "a\nb" yields "ab". A missing asset or read
		// error returns "" or the text read before it. The context comes from PluginWrapper, not
		// mContext.
		String result = "";
		
		InputStreamReader streamReader = null;
		BufferedReader reader = null;
		String line = null;
		Context context = PluginWrapper.getContext();
		
		try{
			
			streamReader = new InputStreamReader( context.getAssets().open(filename) );
			reader = new BufferedReader(streamReader);
			while( (line = reader.readLine()) != null ){
				result += line;
			}
		}
		catch(Exception e){
		}
		finally{
			try{
				// Closing the BufferedReader also closes the wrapped reader and the asset stream.
				if(reader != null) reader.close();
			}
			catch(Exception e){
			}
		}
			
		
		return result;
	}
	
	public static String getApkPath()
	{
	    return PluginWrapper.getContext().getApplicationInfo().sourceDir;
	}
	
	public static String replaceNotifyURL(Class<?> cs, String notifyUrlDefault)
	{
        // For example, a class FooIAP gives the key "FooIAP_notify_url". An empty value under that
        // key keeps the default.
        String key = cs.getSimpleName() + "_notify_url";
		if(mPluginParams.containsKey(key) &&
		   !mPluginParams.get(key).isEmpty())
		{
			notifyUrlDefault = mPluginParams.get(key);
		}
		
		// When g.a() returns "on", the chosen URL is replaced by g.c's result before it is logged
		// and returned.
		if(g.a().equals("on"))
		{
			notifyUrlDefault = g.c(notifyUrlDefault);
		}
		
		PluginHelper.LogD("NOTIFY_URL", notifyUrlDefault);
		return notifyUrlDefault;
	}
	
	public static boolean networkReachable(Context context) {
        boolean bRet = false;
        
        try
        {
        	ConnectivityManager conn = (ConnectivityManager)
        	context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo netInfo = conn.getActiveNetworkInfo();
        	// No active network gives false. Any exception from the lookup also leaves false.
        	bRet = (netInfo == null) ? false : netInfo.isAvailable();
        }
        catch (Exception e) 
        {
        	PluginHelper.LogE("Wrapper", "", e);
        }
        
        return bRet;
    }
	
	public static String logLevel() {
		// Stays "verbose" unless the channel table holds a logMode entry.
		String logMode = "verbose";
		if(mChannelInfo.containsKey("logMode"))
		{
			logMode = mChannelInfo.get("logMode");
		}
		
        return logMode;
    }
	
	public static String getApplicationName() {
		ApplicationInfo applicationInfo = null;
		PackageManager packageManager  = null;
		try {          
		 // Both the package manager and the package name come from PluginWrapper's context.
		 packageManager  = PluginWrapper.getContext().getApplicationContext().getPackageManager();          
		 applicationInfo = packageManager.getApplicationInfo(PluginWrapper.getContext().getPackageName(), 0);        
		} catch (NameNotFoundException e) {          
		 applicationInfo = null;        
		}        
		return (String) packageManager.getApplicationLabel(applicationInfo);
	}
	
	/**
	 * Reads the asset the same way as getFileContentWithName, but fixed to developerInfo.xml and
	 * using mContext, which analysisDeveloperInfo sets just before calling it. On any failure, the
	 * text read so far, possibly "", is returned.
	 */
	public static String getResult() {
		String result = "";
		
		InputStreamReader streamReader = null;
		BufferedReader reader = null;
		String line = null;
		
		try{
			
			streamReader = new InputStreamReader( mContext.getAssets().open("developerInfo.xml") );
			reader = new BufferedReader(streamReader);
			while( null != (line = reader.readLine())){
				result += line;
			}
		}
		catch(Exception e){
		}
		finally{
			try{
				if(reader != null) reader.close();
			}
			catch(Exception e){
			}
		}
		
		return result;
	}
	
	/**
	 * Bound through JNI; analysisDeveloperInfo calls it only when no runtime bridge exists.
	 */
	public native static String nativePluginDecode(String str);
}
