/*
 * Forwards calls made to this host provider to plugin providers registered under URI authorities.
 * Each proxy method looks up the provider by the URI's authority and delegates to it. For an
 * unregistered authority, delete and update return 0, insert and query return null, and getType
 * returns an empty string. onCreate stores the created instance in a static field, which
 * getCocosPlayHostProvider returns.
 */
package com.cyledor.cocosplay.host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cyledor.cocosplay.host.plugin.provider.CocosPlayPluginProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CocosPlayHostProvider extends CocosPlayHostBaseProvider {
    /**
     * Keyed by authority, so registering the same authority again replaces the earlier provider.
     * Synchronized, since queries arrive on binder threads while other threads register providers.
     */
    private static Map<String,CocosPlayPluginProvider> providers = Collections.synchronizedMap(new HashMap<String, CocosPlayPluginProvider>());

    // 目前只针对单进程的情况,没有考虑多进程.
    private static CocosPlayHostProvider sProvider;

    /**
     * A plugin provider receives calls only for URIs whose authority matches the string given here
     * exactly.
     */
    public static void registerContentProvider(String authority,CocosPlayPluginProvider provider){
        providers.put(authority,provider);
    }

    public static void unRegisterContentProvider(String authority){
        providers.remove(authority);
    }

    public static CocosPlayHostProvider getCocosPlayHostProvider(){
        return sProvider;
    }

    @Override
    public boolean onCreate() {
        // sProvider stays null until the system creates this provider, so callers of
        // getCocosPlayHostProvider must handle null.
        sProvider = this;
        return false;
    }

    @Override
    public int deleteProxy(Uri uri, String selection, String[] selectionArgs) {
        final CocosPlayPluginProvider provider = getContentProvider(uri);
        if (provider == null) return 0;
        return provider.delete(uri,selection, selectionArgs);
    }

    @Override
    public String getTypeProxy(Uri uri) {
        final CocosPlayPluginProvider provider = getContentProvider(uri);
        // An unknown authority yields an empty MIME type rather than null.
        if (provider == null) return "";
        return provider.getType(uri);
    }

    @Override
    public Uri insertProxy(Uri uri, ContentValues values) {
        final CocosPlayPluginProvider provider = getContentProvider(uri);
        if (provider == null) return null;
        return provider.insert(uri,values);
    }

    @Override
    public Cursor queryProxy(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final CocosPlayPluginProvider provider = getContentProvider(uri);
        if (provider == null) return null;
        return provider.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int updateProxy(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final CocosPlayPluginProvider provider = getContentProvider(uri);
        if (provider == null) return 0;
        return provider.update(uri,values, selection, selectionArgs);
    }

    protected CocosPlayPluginProvider getContentProvider(Uri uri){
        // The map is keyed by authority only, so every path under one authority reaches the same
        // plugin provider.
        return providers.get(uri.getAuthority());
    }
}
