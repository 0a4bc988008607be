/*
 * Callback contract: receives a method name and key-value arguments, returning a result.
 */
package com.cyledor.cocosplay.bridge;

import java.util.Map;

public interface ICocosPlayCallback {
    public Object onCallback(String method, Map<String, Object> args);
}
