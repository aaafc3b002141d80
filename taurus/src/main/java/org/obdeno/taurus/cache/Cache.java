/*
 * Builds the string keys that cached values are stored under. A key is a type part and an id
 * joined by ':'. The type part is either given directly or derived from a class name, with
 * PKG_PREFIX stripped, plus a method name. The id is either given or made by joining call
 * arguments with '.'. The Class overloads go through getObjectType and the Object[] overloads go
 * through getCacheId, and every overload ends in getCacheKey(String, String).
 */
package org.obdeno.taurus.cache;

import org.springframework.util.StringUtils;

public class Cache
{
    /**
     * Expiry lengths in seconds; one day is 86400.
     */
    public final static int CACHETIME_ONE_DAY = 60 * 60 * 24;
    public final static int CACHETIME_ONE_HOUR = 3600;
    public final static int CACHETIME_FIVE_MINUTE = 300;

    public final static int VALUE_TYPE_STRING = 0;
    public final static int VALUE_TYPE_BYTE   = 1;

    /**
     * Public and not final, so assigning it changes every type name that getObjectType derives
     * afterwards.
     */
    public static String PKG_PREFIX        = "org.obdeno.";

    /** 获取 存rediskey
     * @param objType 对象类型(非空)
     * @param id 对象的主键id(非空)
     * @return 格式是  objType:id
     */
    public static String getCacheKey(String objType, String id)
    {
        // An empty or null objType makes the id the whole key: ("", "7") gives "7", while ("user",
        // "7") gives "user:7".
        if (StringUtils.isEmpty(objType))
        {
            return id;
        }
        else
        {
            return objType + ":" + id;
        }
    }

    /**
     * Example: class org.obdeno.a.B, method "find", id "7" gives "a.B:find:7".
     */
    public static String getCacheKey(Class cls, String methodName, String id)
    {
        String objType = getObjectType(cls, methodName);
        return getCacheKey(objType, id);
    }

    /**
     * Null entries write nothing but keep their separator, so args {1, null, "x"} give "1..x" and
     * an empty array gives "". The args array itself must not be null.
     */
    public static String getCacheId(Object[] args)
    {
        StringBuilder idBuf = new StringBuilder();
        for (int i = 0; i < args.length; i++)
        {
            if (i > 0)
            {
                idBuf.append(".");
            }

            if (args[i] != null)
            {
                idBuf.append(args[i].toString()); // toString在复杂业务参数的时候，会有问题，需要调用本方法的地方自己传入id
            }
        }

        return idBuf.toString();
    }

    public static String getObjectType(Class cls, String methodName)
    {
        StringBuilder objTypeBuf = new StringBuilder();
        String clsName = cls.getName();
        // Only a name that starts with the exact prefix is shortened: "org.obdeno.a.B" becomes
        // "a.B", while "com.x.C" stays whole.
        if (clsName.startsWith(PKG_PREFIX))
        {
            objTypeBuf.append(clsName.substring(PKG_PREFIX.length()));
        }
        else
        {
            objTypeBuf.append(clsName);
        }

        objTypeBuf.append(":");
        objTypeBuf.append(methodName);

        return objTypeBuf.toString();
    }

    public static String getCacheKey(Class cls, String methodName, Object[] args)
    {
        String id = getCacheId(args);
        return getCacheKey(cls, methodName, id);
    }

    public static String getCacheKey(String objType, Object[] args)
    {
        String id = getCacheId(args);
        return getCacheKey(objType, id);
    }

}
