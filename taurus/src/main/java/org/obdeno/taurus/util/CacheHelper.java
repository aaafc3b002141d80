/*
 * Reads a JSON array string from the cache service bean under bizType and listKey and parses it
 * into a JSONArray.
 */
package org.obdeno.taurus.util;

import com.alibaba.fastjson.JSONArray;

import org.obdeno.taurus.cache.CacheService;
import org.springframework.util.StringUtils;

/**
 * 缓存工具类
 */
@Deprecated
public class CacheHelper {

    /**
     * 获取缓存列表
     */
    @Deprecated
    public static JSONArray getList(String bizType, String listKey) {
        CacheService cacheService = SpringContextHelper.getBean(CacheService.class);
        String jsonArrData = cacheService.getString(bizType, listKey);
        // A missing or empty entry yields a new empty array, never null.
        if (StringUtils.isEmpty(jsonArrData)) {
            return new JSONArray();
        }
        return JSONArray.parseArray(jsonArrData);

    }
}
