/*
 * Serialization and reflection helpers. They turn objects into byte arrays and back, read, set or
 * invoke members by name, and collect fields carrying a given annotation. Reflection uses
 * getDeclared* on the runtime class only, so inherited members are not found. Errors are handled
 * unevenly: serialization failures are logged and give null, the field getter returns null, and
 * setters and invoke wrap failures in RuntimeException.
 */
package org.obdeno.taurus.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectUtil {
    protected static final Logger Logger = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * 将对象序列化为字节数组
     *
     * @param object
     * @return
     */
    public static byte[] getBytesFromObject(Object object) {
        // Null input gives null without touching the streams.
        if(object == null) {
            return null;
        }

        byte[] bytes = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os;
        try {
            // The object graph must be Serializable. NotSerializableException is an IOException,
            // so it is logged here and null is returned.
            os = new ObjectOutputStream(out);

            os.writeObject(object);
            os.flush();
            // flush runs first so every buffered byte is in the array.
            bytes = out.toByteArray();
            os.close();
            out.close();
        } catch (IOException ex) {
            Logger.warn("", ex);
        }

        return bytes;
    }

    /**
     * 从byte[] 生成对象
     *
     * @param objectBytes
     * @return
     */
    public static Object getObjectFromBytes(byte[] objectBytes) {
        // A null result means null input or any read failure; callers cannot tell which.
        if(objectBytes == null) {
            return null;
        }

        ByteArrayInputStream bi = new ByteArrayInputStream(objectBytes);

        ObjectInputStream is = null;
        try {
            is = new ObjectInputStream(bi);
            // Reads exactly one object. Its class must be loadable here, or ClassNotFoundException
            // is logged and null returned.
            return is.readObject();
        } catch (IOException ex) {
            Logger.warn("", ex);
        } catch (ClassNotFoundException e) {
            Logger.warn("", e);
        }
        finally {
            // is stays null when the stream header is invalid, because the ObjectInputStream
            // constructor throws before assignment.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.warn("", e);
                }
            }
            try {
                bi.close();
            } catch (IOException e) {
                Logger.warn("", e);
            }
        }

        return null;
    }

    /**
     * 判断是否相同
     *
     * @param obj1
     * @param obj2
     * @return
     */
    public static boolean safeEquals(Object obj1, Object obj2) {

        // Two nulls compare unequal: safeEquals(null, null) is false, unlike Objects.equals.
        if (obj1 == null || obj2 == null) {
            return false;
        }

        return obj1.equals(obj2);
    }

    /**
     * 安全地将对象转为字符串
     *
     * @param obj
     * @return
     */
    public static String toString(Object obj) {
        // Null maps to "", so callers never receive null.
        if (obj == null) {
            return "";
        }

        return obj.toString();
    }

    /*
     * 根据字段名取得相应的字段值。
     * 
     * 注意： 这里使用了反射技术来取得字段对应的值
     */
    public static Object getValueByFieldName(Object obj, String fieldName) {
        // An unknown name, a superclass field or a null obj all give null, which looks the same as
        // a field that holds null.
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            // Needed to read private fields.
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception ex) {
            return null;
        }
    }

    /*
     * 根据字段名设定相应的字段值。
     * 
     * 注意： 这里使用了反射技术来设定字段对应的值
     */
    public static void setValueByFieldName(Object obj, String fieldName, Object val) {
        // A missing field is silently ignored. Other failures are wrapped, e.g. setting a String
        // into an int field throws IllegalArgumentException inside a RuntimeException.
        try {
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, val);
        } catch (NoSuchFieldException x) {
            //字段不存在时忽略
        } catch (Exception ex) {
            throw new RuntimeException("设置字段值失败", ex);
        }
    }

    /**
     * 反射执行方法
     * 
     * @param obj
     * @param methodName
     * @param paramClazzs
     * @param params
     * @return
     */
    public static Object invoke(Object obj, String methodName, Class<?>[] paramClazzs, Object[] params) {
        try {
            // Parameter types must match exactly: a method taking int is found with int.class, not
            // Integer.class. An exception thrown by the target arrives as
            // InvocationTargetException inside the RuntimeException.
            Method method = obj.getClass().getDeclaredMethod(methodName, paramClazzs);

            return method.invoke(obj, params);
        } catch (Exception ex) {
            throw new RuntimeException("调用方法失败", ex);
        }
    }

    /**
     * 返回带有某个注解的所有字段名称
     *
     * @param obj
     * @param annoClass
     * @return
     */
    public static String[] getFieldsByAnno(Object obj, Class annoClass) {
        // The annotation must have runtime retention to be seen. Names follow getDeclaredFields
        // order, which the JDK leaves unspecified.
        List<String> fields = new ArrayList<String>();

        for ( Field f : obj.getClass().getDeclaredFields()) {
            Annotation anno = f.getDeclaredAnnotation(annoClass);
            if (anno != null){
                fields.add(f.getName());
            }
        }

        return fields.toArray(new String[]{});
    }

    /**
     * 返回带有某个注解的所有字段的值
     *
     * @param obj
     * @param annoClass
     * @return
     */
    public static Object[] getValuesByAnno(Object obj, Class annoClass) {
        // Same field filter as getFieldsByAnno, but it reads each value after setAccessible, so
        // private fields are included.
        List<Object> values = new ArrayList<Object>();

        for ( Field f : obj.getClass().getDeclaredFields()) {
            Annotation anno = f.getDeclaredAnnotation(annoClass);
            if (anno != null){
                f.setAccessible(true);
                try {
                    values.add(f.get(obj));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return values.toArray(new Object[]{});
    }

    /**
     * 判断是否是基本类型
     *
     * @param obj
     * @return
     */
    public static boolean isPrimitive(Object obj) {
        // Boxed Integer, Long, Short, Float, Double, Character and String count. Byte and Boolean
        // do not, so isPrimitive(true) is false.
        if (obj == null) {
            return false;
        }

        if (obj instanceof Integer) {
            return true;
        } else  if (obj instanceof Long) {
            return true;
        } else  if (obj instanceof Short) {
            return true;
        } else  if (obj instanceof Float) {
            return true;
        } else  if (obj instanceof Double) {
            return true;
        } else  if (obj instanceof String) {
            return true;
        } else  if (obj instanceof Character) {
            return true;
        }

        return false;
    }
}
