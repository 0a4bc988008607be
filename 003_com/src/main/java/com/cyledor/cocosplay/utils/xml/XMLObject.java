/*
 * Serves as a HashMap of parsed attributes and child lists, read back through unchecked casts.
 */
package com.cyledor.cocosplay.utils.xml;

import java.util.HashMap;

public class XMLObject extends HashMap<String, Object> {
	   public XMLObject() {
	        super();
	    }


	    public String optString(String key) {
	        return (String) this.get(key);
	    }

	    public XMLArray getXMLArray(String key) {
	        return (XMLArray) this.get(key);
	    }
}
