/*
 * Converts a map into a JSONObject with URL-encoded keys and string values. It also computes a
 * zero-padded hex MD5 digest of a string.
 */
package com.valnetec.network;

import com.valnetec.analyse.AnalyseLog;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class AnalyseUtils {
    /**
     * map转json
     *
     * @param map
     * @return
     */
    public static synchronized JSONObject toJsonObject(Map<String, Object> map) {
        JSONObject json = new JSONObject();

        Iterator<Entry<String, Object>> it = map.entrySet().iterator();

        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();

            String key = entry.getKey();

            Object value = entry.getValue();
            try {
                if(value instanceof String) {
                    json.put(URLEncoder.encode(key,"UTF-8"), URLEncoder.encode((String)value,"UTF-8"));
                } else {
                    json.put(URLEncoder.encode(key,"UTF-8"), value);
                }
            } catch (Exception e) {
                AnalyseLog.warn("mapToJsonObj error, " + e.getMessage());
            }

        }

        return json;
    }
    
    public static String md5(String key) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest;
        
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
        	AnalyseLog.error("md5 exception " + e.getMessage());
            // If MD5 is unavailable, the method returns an empty string instead of throwing.
            return "";
        }

        // 每个字符只取低8位
        char[] data = key.toCharArray();
        byte[] bytes = new byte[data.length];
        for(int i = 0; i < data.length; ++i){
        	// Only the low byte of each char is kept, so non-Latin-1 text is not hashed as UTF-8;
        	// for example, U+4E2D becomes byte 0x2D.
        	bytes[i] = (byte)data[i];
        }
        byte[] secretBytes = digest.digest(bytes);

        String md5code;
        // BigInteger drops leading zero bytes, so a digest starting 0x0a prints 31 digits and is
        // padded back to 32.
        for (md5code = new BigInteger(1, secretBytes).toString(16); md5code.length() < 32; md5code = "0" + md5code) {
            ;
        }

        return md5code;
    }
}
