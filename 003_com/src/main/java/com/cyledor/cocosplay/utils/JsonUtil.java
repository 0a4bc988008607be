/*
 * Wraps org.json reads and writes so that any exception, such as a missing key, wrong type, null
 * object or array, or an index out of range, is swallowed and a default is returned: 0, 0L, "",
 * false, 0.0 or null. Callers can read optional fields without try blocks. They cannot, however,
 * tell a missing key from a stored value equal to the default.
 */
package com.cyledor.cocosplay.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON工具类
 */
public final class JsonUtil {
	
	/**
	 * 將JSON类型的String字符串转化為JsonObject对象
	 * @param jsonString  JSON类型的字符串
	 * @return {@link JSONObject}对象
	 */
	public static JSONObject string2JSONObject(String jsonString){ 
		try {
			// Null or malformed input gives null instead of an exception.
			return new JSONObject(jsonString); 
		} catch (Exception e) {
			return null;
		} 
	} 
	
	/**
	 * 取JSONObject内部int值
	 */
	public static int checkGetInt(JSONObject obj, String name) { 
		int ret = 0; 
		try { 
			// org.json's getInt also accepts numeric strings and truncates doubles, so 3.7 or "3"
			// both give 3.
			ret = obj.getInt(name); 
		} catch (Exception e) {
            // ignore
		} 
		return ret; 
	} 
	
	/**
	 * 取JSONObject内部long值
	 * @param obj  {@link JSONObject}对象
	 * @param name string类型的name
	 */
	public static long checkGetLong(JSONObject obj, String name) { 
		long ret = 0; 
		try { 
			ret = obj.getLong(name); 
		} catch (Exception e) { 
            // ignore
		} 
		return ret;
	}

	/**
	 * 取JSONObject内部String值
	 * @param obj  {@link JSONObject}对象
	 * @param name string类型的name
	 * @return string类型字符串
	 */
	public static String checkGetString(JSONObject obj, String name) {
		// Defaults to "", unlike the object and array getters, which default to null.
		String ret = ""; 
		try { 
			ret = obj.getString(name); 
		} catch (Exception e) { 
            // ignore
		} 
		return ret; 
	} 
	
	/**
	 * 取JSONObject内部boolean值
	 * @param obj  {@link JSONObject}对象
	 * @param name string类型的name
	 * @return boolean类型值
	 */
	public static boolean checkGetBoolean(JSONObject obj, String name) { 
		boolean ret = false; 
		try { 
			// org.json's getBoolean accepts a boolean or the strings "true" and "false" in any
			// case. Anything else gives false.
			ret = obj.getBoolean(name); 
		} catch (Exception e) { 
            // ignore
		} 
		return ret;
	}

	/**
	 * 取JSONObject内部double值
	 * @param obj  {@link JSONObject}对象
	 * @param name string类型的name
	 * @return double类型值
	 */
	public static double checkGetDouble(JSONObject obj, String name) { 
		double ret = 0; 
		try { 
			ret = obj.getDouble(name); 
		} catch (Exception e) { 
            // ignore
		} 
		return ret; 
	} 

	/**
	 * 根据位置获取jsonArray内部的JSONObject对象
	 */
	public static JSONObject checkGetJSONObject(JSONArray array, int index) { 
		JSONObject ret = null; 
		try { 
			// A non-object element fails the cast and yields null, so the result matches
			// checkGetJsonObject below, which gets there through JSONException.
			ret = (JSONObject)array.get(index); 
		} catch (Exception e) { 
            // ignore
		} 
		return ret;
	}
	
	public static JSONObject checkGetJsonObject(JSONArray array, int index) {
		JSONObject ret = null;
		try {
			ret = array.getJSONObject(index);
		} catch (Exception e) {
            // ignore
		}
		return ret;
	}

	/**
	 * 给JSONObject添加Object类型value
	 */
	public static void checkPut(JSONObject obj, String name, Object value) { 
		try { 
			// In org.json, putting a null value removes the key, and a non-finite number throws.
			// Both outcomes are silent here.
			obj.put(name, value); 
		} catch (JSONException e) { 
            // ignore
		} 
	} 
	
	/**
	 * 根据name获得JSONArray对象
	 */
	public static JSONArray checkGetJsonArray(JSONObject obj, String name) {
		JSONArray ret = null;
		try {
			ret = obj.getJSONArray(name);
		} catch (Exception e) {
            // ignore
		}
		return ret;
	}

	/**
	 * 根据name获得JSONObject对象
	 * @param obj  {@link JSONObject}对象
	 * @param name string类型的name
	 */
	public static JSONObject checkGetJsonObject(JSONObject obj, String name) {
		JSONObject ret = null;
		try {
			ret = (JSONObject)obj.get(name);
		} catch (Exception e) {
            // ignore
		}
		return ret;
	}
	
	/**
	 * formate map To JsonString
	 */
	public static String map2JsonString(Map<String, Object> map) {
		// The map's entries are copied into a new JSONObject and serialized, so later changes to
		// the map do not affect the returned string.
		return new JSONObject(map).toString();
	}
	
	/**
	 * formate map To JsonString
	 */
	public static String mapString2JsonString(Map<String, String> map){
		return new JSONObject(map).toString();
	}
}
