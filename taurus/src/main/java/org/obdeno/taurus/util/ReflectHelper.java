/*
 * Reads and writes fields by name through reflection, searching from the object's class up its
 * hierarchy, and renders an object as its class name plus its instance fields. getValueByFieldName
 * and setValueByFieldName both resolve the field through getFieldByFieldName and lift access
 * checks before using it.
 */
package org.obdeno.taurus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 反射读写字段，字段可以声明在对象的类或其任一父类上
 */
public class ReflectHelper {

    public static Field getFieldByFieldName(Object obj, String fieldName) throws NoSuchFieldException {
        // The first class that declares the name wins, so a subclass field hides a superclass
        // field with the same name; Object itself is searched as well.
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // 继续在父类中查找
            }
        }
        throw new NoSuchFieldException(obj.getClass().getName() + "." + fieldName);
    }

    public static Object getValueByFieldName(Object obj, String fieldName)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field field = getFieldByFieldName(obj, fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    public static void setValueByFieldName(Object obj, String fieldName, Object value)
            throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        Field field = getFieldByFieldName(obj, fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }

    /**
     * 以字段值描述对象，不调用对象自己的toString
     */
    public static String toString(Object obj) throws IllegalAccessException {
        if (obj == null || obj instanceof CharSequence || obj instanceof Number || obj instanceof Boolean
                || obj instanceof Character || obj instanceof Enum) {
            // Strings, numbers, booleans, characters, enums and null are printed as their plain
            // value, and null becomes "null".
            return String.valueOf(obj);
        }
        StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append("{");
        String separator = "";
        for (Class<?> clazz = obj.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                // Each value is appended through its own toString, with no recursion. For a class
                // A whose fields are x=1 and y="b", the result is "A{x=1,y=b}", because the
                // separator is empty before the first field.
                sb.append(separator).append(field.getName()).append("=").append(field.get(obj));
                separator = ",";
            }
        }
        return sb.append("}").toString();
    }
}
