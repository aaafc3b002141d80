/*
 * Collects named query parameters, either filled by hand or taken from an entity's non-null
 * fields. A separate list holds the sort conditions, so orders never appear as map keys.
 */
package org.obdeno.taurus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.obdeno.taurus.dao.Order;

/**
 * 查询参数：按名字取值的map，另带排序条件（QueryPlugin把它们变成order by）
 */
public class ParamMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private List<Order> orders = new ArrayList<Order>();

    public ParamMap() {
    }

    /**
     * 以实体的非空字段值为参数，语句按字段名引用
     */
    public ParamMap(Object entity) {
        // Walks from the entity's class up to, but not including, Object. Subclass fields come
        // first, so the containsKey check keeps the subclass value when a superclass declares the
        // same name.
        for (Class<?> clazz = entity.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(entity);
                    if (value != null) {
                        put(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * @param direction asc或desc，不分大小写
     */
    public ParamMap addOrder(String property, String direction) {
        // The direction is upper-cased before the enum lookup, so "desc" and "DESC" both work; any
        // other name makes Enum.valueOf throw IllegalArgumentException.
        orders.add(new Order(property, Order.Direction.valueOf(direction.toUpperCase())));
        return this;
    }

    public List<Order> getOrders() {
        return orders;
    }
}
