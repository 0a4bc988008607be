/*
 * Provides a ContentProvider shell whose five data operations each delegate unchanged to a
 * matching Proxy method. Those methods are declared by the implemented control interface and left
 * to subclasses, and their results are returned as is.
 */
package com.cyledor.cocosplay.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * ContentProvider基类
 * 
 * 
 */

public abstract class CocosPlayHostBaseProvider extends ContentProvider implements CocosPlayHostContentProviderControlInterface {
    /**
     * Does no setup and returns false. All work happens per request in the proxy methods.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteProxy(uri, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return getTypeProxy(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertProxy(uri, values);
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryProxy(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateProxy(uri, values, selection, selectionArgs);
    }

}
