package org.obdeno.taurus.cache;

import java.util.HashMap;

public class JVMCacheUtil {

    /**
     * Static, unbounded and without expiry, so entries stay for the life of the class.
     */
    private static HashMap<String, Object> cacheDataMap = new HashMap<String, Object>();

    public static Object get(String key) {
        return cacheDataMap.get(key);
    }

    public static void set(String key, Object obj) {
        cacheDataMap.put(key, obj);
    }
}
