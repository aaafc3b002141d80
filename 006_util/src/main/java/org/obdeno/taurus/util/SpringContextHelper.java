package org.obdeno.taurus.util;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Looks in Const.Application_context first, then in Const.Web_Application_context. It returns null
 * instead of throwing when neither holds the bean.
 */
public class SpringContextHelper {


    public static <T> T getBean(Class<T> clazz) {
        try {
            if (Const.Application_context != null) {
                T target = Const.Application_context.getBean(clazz);
                // A bean missing from the first context falls through to the second.
                if (target !=null) return target;
            }
        } catch (NoSuchBeanDefinitionException ex) {
        }

        try {
            if (Const.Web_Application_context == null) return null;
            T target = Const.Web_Application_context.getBean(clazz);
            if (target ==null) return null;
            return target;
        } catch (NoSuchBeanDefinitionException ex) {
            return null;
        }
    }

    public static Object getBean(String beanName) {
        try {
            if (Const.Application_context != null) {
                Object target = Const.Application_context.getBean(beanName);
                if (target !=null) return target;

            }
        } catch (NoSuchBeanDefinitionException ex) {
        }

        try {
            if (Const.Web_Application_context == null) return null;
            Object target = Const.Web_Application_context.getBean(beanName);
            if (target ==null) return null;
            return target;
        } catch (NoSuchBeanDefinitionException ex) {
            return null;
        }
    }

}
