/*
 * Holds one script per "logger:method" key in a static map shared by all threads; setLogScript
 * builds the key, and getScript takes the already joined key.
 */
package org.obdeno.taurus.common.log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 动态日志具体脚本的管理类，用于存储脚本
 *
 */
public class DynamicLogScriptManager {

    /**
     * The synchronized wrapper makes each put and get atomic; setting the same key again replaces
     * the earlier script.
     */
    private static Map<String,String> scriptsMap=Collections.synchronizedMap(new HashMap<String,String>());
    public final static String Logger_Method_Sperator =":";

    /**
     * 设置脚本
     * @param logger
     * @param method
     * @param scripts
     */
    public static void setLogScript(String logger,String method,String scripts){
        scriptsMap.put(logger+Logger_Method_Sperator+method, scripts);
    }

    /**
     * 根据logName，获取脚本
     * @param logname
     * @return
     */
    public static String getScript(String logname){
        // Returns null when no script is registered for the key.
        return  scriptsMap.get(logname);
    }
}
