/*
 * Parses an XML file into an XMLArray of XMLObjects, using tag names held in static fields. Those
 * names must be set through initXMLParser or setParseTagString before readXmlArrayFile runs,
 * because while the names are unset no tag matches and the result is empty.
 */
package com.cyledor.cocosplay.utils.xml;

import android.content.Context;
import android.util.Xml;

import com.cyledor.cocosplay.utils.TryCloseUtils;

import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;

public class XMLParser {
	static final String TAG = "XMLParser";
	private static Context sContext;
	private static String sRootNode = null;
	private static String sFirstNode = null;
	private static String sSecondNode = null;
	
	public static void initXMLParser(Context context, String rootNode,
			String firstNode, String secondNode) {
		sContext = context;
		setParseTagString(rootNode, firstNode, secondNode);
	}

	public static void setParseTagString(String rootNode, String firstNode,
			String secondNode) {
		sRootNode = rootNode;
		sFirstNode = firstNode;
		sSecondNode = secondNode;
	}

	/**
	 * For first node item and second node v, the input <item id="1"><v>a</v><v>b</v></item> yields
	 * one XMLObject {id="1", v=["a","b"]}. The method returns null if the file cannot be opened,
	 * and returns a partly filled array if parsing fails midway.
	 */
	public static XMLArray readXmlArrayFile(String path) {
		FileInputStream fis = null;
		XMLArray returnValue = null;
		XMLObject tmpXmlObject=null;
		XMLArray tmpXmlArray=null;
		XmlPullParser parser = Xml.newPullParser();
		try {
			fis = new FileInputStream(path);
			parser.setInput(fis, "utf-8");
			int eventType = parser.getEventType();

			while (XmlPullParser.END_DOCUMENT != eventType) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					returnValue = new XMLArray();
					break;
				case XmlPullParser.START_TAG:
					if (parser.getName().equals(sFirstNode)) {
						tmpXmlObject = new XMLObject();
						tmpXmlArray = new XMLArray();
						
						for (int i=0; i<parser.getAttributeCount(); i++) {
							tmpXmlObject.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
					} else {
						// Second-node text is collected only while inside a first node, because
						// tmpXmlObject is null elsewhere.
						if (tmpXmlObject != null && parser.getName().equals(sSecondNode)) {
							tmpXmlArray.add(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (parser.getName().equals(sFirstNode)) {
						// The collected text list is stored under the second node's tag name, so
						// it replaces any attribute with that same name.
						tmpXmlObject.put(sSecondNode, tmpXmlArray);
						returnValue.add(tmpXmlObject);

						tmpXmlObject = null;
						tmpXmlArray = null;

					}
					break;
				default:
					break;
				}
				
				eventType = parser.next();
			} // while
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TryCloseUtils.tryClose(fis);
		}
		return returnValue;
	}
}
