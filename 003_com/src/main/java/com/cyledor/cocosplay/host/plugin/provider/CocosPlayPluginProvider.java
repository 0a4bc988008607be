/*
 * Wraps one plugin content provider inside the host. The constructor loads the class named by the
 * parsed provider entry through the plugin class loader and creates it with its no-argument
 * constructor. It then sets the plugin context as that instance's context by reflection and calls
 * its onCreate. Every query, insert, update, delete and getType call after that goes straight to
 * the instance, and its result comes back unchanged.
 */
package com.cyledor.cocosplay.host.plugin.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageParser;
import android.database.Cursor;
import android.net.Uri;

import com.cyledor.cocosplay.host.plugin.context.CocosPlayPluginContext;
import com.cyledor.cocosplay.host.utils.CocosPlayHostUtils;

import java.lang.reflect.Field;

public class CocosPlayPluginProvider extends ContentProvider {
	/**
	 * This is the plugin-side instance that every call is sent to. It stays null if loading or
	 * creation fails in init, because those exceptions are only printed.
	 */
	private ContentProvider mPluginContentProvider;
	private PackageParser.Provider mProvider;
	private ClassLoader mClassLoader;
	private CocosPlayPluginContext mPluginContext;
	
	public CocosPlayPluginProvider(ClassLoader loader,PackageParser.Provider provider,CocosPlayPluginContext pluginContext) {
		mClassLoader = loader;
		mProvider = provider;
		mPluginContext = pluginContext;
		init();
	}
	
	private void init(){
		try {
			String className = mProvider.getComponentName().getClassName();
			mPluginContentProvider = (ContentProvider) mClassLoader.loadClass(className).newInstance();
			// The context must be injected before onCreate, because a provider's onCreate usually
			// calls getContext(), which returns the mContext field set here.
			injectHostContext();
			mPluginContentProvider.onCreate();
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mPluginContentProvider.delete(uri, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return mPluginContentProvider.getType(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return mPluginContentProvider.insert(uri, values);
	}

	@Override
	public boolean onCreate() {
		return mPluginContentProvider.onCreate();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mPluginContentProvider.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mPluginContentProvider.update(uri, values, selection, selectionArgs);
	}	
	
	private void injectHostContext(){
		Field field = CocosPlayHostUtils.safeGetField(ContentProvider.class, "mContext");
		field.setAccessible(true);
		try {
			field.set(mPluginContentProvider, mPluginContext);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
