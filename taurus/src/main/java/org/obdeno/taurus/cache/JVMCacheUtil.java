package org.obdeno.taurus.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JVMCacheUtil {

    /**
     * Static, unbounded and without expiry, so entries stay for the life of the class. Shared by
     * all threads, hence synchronized.
     */
    private static Map<String, Object> cacheDataMap = Collections.synchronizedMap(new HashMap<String, Object>());

    public static Object get(String key) {
        return cacheDataMap.get(key);
    }

    public static void set(String key, Object obj) {
        cacheDataMap.put(key, obj);
    }
}
