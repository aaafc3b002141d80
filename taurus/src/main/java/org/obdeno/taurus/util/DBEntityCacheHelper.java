/*
 * Read-through cache for entity lists. getList first checks a no-result marker, then the cached
 * JSON list. Only when both miss does it query the database through the base service, then caches
 * either the list or the marker. The marker and the list share bizType and differ only by the key
 * suffix. The shorter overload passes an empty order list.
 */
package org.obdeno.taurus.util;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.dao.Order;
import org.obdeno.taurus.system.SystemManager;

/**
 * DBEntityCacheHelper
 * <p>
 * 先从缓存中读取列表数据，缓存为空时查询数据库并写入缓存
 */

public class DBEntityCacheHelper {

    private static String itemExpireSecondsKey = ":exipreSeconds";

    private static String AllCacheItemsKey = "AllCacheItems";
    private static String ItemConditionKey = "condition";
    //默认项缓存60秒
    private static final int Default_Timeout_Seconds = 60;

    /**
     * 是否在数据库中无结果标志，之所以设立改标志是防止数据库中不存在数据的情况下缓存
     * 数据被使用时，防止过多的对数据库的重复查询
     **/
    private static final String Has_No_Db_Result_Flag = ":has_no_db_result_flag";


    /**
     * 从缓存获取实体列表，缓存为空时查询数据库并写入缓存
     */
    public static <T> List<T> getList(String bizType, String listKey, Class<T> clazz, Object entity, List<Order> orders, int timeoutSeconds) {
        CacheService cacheService = SpringContextHelper.getBean(CacheService.class);
        //在数据库中无结果标志
        String flag = cacheService.getString(bizType, listKey + Has_No_Db_Result_Flag);
        // A marker written after an empty query short-circuits reads for up to
        // Default_Timeout_Seconds (60 s), so an empty table is not queried on every call.
        if ("true".equals(flag)) {
            return new ArrayList<>();
        }
        List<T> result = new ArrayList<>();
        String jsonArrData = cacheService.getString(bizType, listKey);//缓存中获取list数据的jsonString
        if (StringUtils.isEmpty(jsonArrData)) {//为空，那么数据库查询
            // A null entity is replaced by a new instance from the class's no-arg constructor,
            // which goes into the ParamMap and under targetEntity. Any failure there is rethrown
            // wrapped in RuntimeException.
            if (entity == null) {
                try {
                    entity = clazz.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            ParamMap pm = new ParamMap(entity);
            pm.put("targetEntity", entity);
            // orders must not be null. Each entry adds its property and the name of its direction
            // constant to the query's ordering.
            for (Order order : orders) {
                pm.addOrder(order.getProperty(), order.getDirection().name());
            }
            List<T> dbData = SystemManager.getBaseService().listByParams(clazz, "CommonEntityMapper.list", pm);
            // A null or empty result writes the marker with the fixed 60-second lifetime, not
            // timeoutSeconds, and returns a new empty list.
            if (dbData == null || dbData.isEmpty()) {
                // 未从数据库查询出数据后的处理
                cacheService.set(bizType, listKey + Has_No_Db_Result_Flag, "true", Default_Timeout_Seconds);//数据库没有值
                return new ArrayList<>();
            } else {//有值，重新加入到缓存,并设置数据对象的生存周期（即生存时间）
                // The list is cached for the caller's timeoutSeconds, and the database list itself
                // is returned.
                cacheService.set(bizType, listKey, JSONArray.toJSONString(dbData), timeoutSeconds);
                result = dbData;
            }
        } else {//不为空，那么使用
            // A cache hit is parsed back into objects of clazz without touching the database.
            return JSONArray.parseArray(jsonArrData, clazz);
        }
        return result;
    }

    public static <T> List<T> getList(String bizType, String listKey, Class<T> clazz, Object entity, int timeoutSeconds) {
        List<Order> orders = new ArrayList<>();
        return getList(bizType, listKey, clazz, entity, orders, timeoutSeconds);
    }

}
