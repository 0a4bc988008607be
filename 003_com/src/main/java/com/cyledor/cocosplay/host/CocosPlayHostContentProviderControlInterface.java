/*
 * Contract for a content-provider proxy: each method mirrors one ContentProvider operation (query,
 * update, insert, delete, getType) with the same parameters and return type, under a
 * Proxy-suffixed name.
 */
package com.cyledor.cocosplay.host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public interface CocosPlayHostContentProviderControlInterface {

  public Cursor queryProxy(Uri uri, String[] projection, String selection,
  		                     String[] selectionArgs, String sortOrder);

  public int updateProxy(Uri uri, ContentValues values, String selection,
  		                   String[] selectionArgs) ;

  public Uri insertProxy(Uri uri, ContentValues values);

  public int deleteProxy(Uri uri, String selection, String[] selectionArgs);

  public String getTypeProxy(Uri uri);
}
