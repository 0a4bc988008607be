/*
 * Serves as a Vector-backed list of parsed XML values that hands back elements as XMLObject or
 * String by casting.
 */
package com.cyledor.cocosplay.utils.xml;

import com.cyledor.cocosplay.utils.CKLog;

import java.util.Vector;

public class XMLArray extends Vector<Object> {
	public static final String TAG = "XMLArray";
	private static final long serialVersionUID = 3516804080484579061L;
	
	public XMLArray() {
		super();
	}

	/**
	 * An index at or past the end logs an error and returns null, a negative index still throws
	 * from elementAt, and a non-XMLObject element throws ClassCastException.
	 */
	public XMLObject getXMLObject(int index) {
        if (index >= this.size()) {
        	CKLog.e(TAG, "getXMLObject subscript overstep");
            return null;
        } else {
            return (XMLObject) this.elementAt(index);
        }
    }
	
	public String getString(int index) {
        if (index >= this.size()) {
        	CKLog.e(TAG, "getXMLObject subscript overstep");
            return null;
        } else {
            return (String) this.elementAt(index);
        }
    }

    public int length() {
        return this.size();
    }
}
