/*
 * Looks up Spring beans by type or by name. The application context stored in Const is tried
 * first, then the web context. The result is null when neither context is set or neither yields
 * the bean.
 */
package org.obdeno.taurus.util;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public class SpringContextHelper {
	
	/**
	 * Under getBean(Class), an ambiguous type match throws NoUniqueBeanDefinitionException, a
	 * subclass of the caught exception, so it also falls through to the web context. Other bean
	 * errors propagate.
	 */
	public static <T> T getBean(Class<T> clazz) {
		try {
			if (Const.Application_context != null) {
				T target = Const.Application_context.getBean(clazz);
				if (target != null) {
					return target;
				}
			}
		} catch (NoSuchBeanDefinitionException ex) {
			//继续在 Web 上下文中查找
		}

		// Reached only when the first context is unset or has no matching bean.
		try {
			if (Const.Web_Application_context == null) {
				return null;
			} else {
				T target = Const.Web_Application_context.getBean(clazz);
				if (target == null) {
					return null;
				}
				return target;
			}
		} catch (NoSuchBeanDefinitionException ex) {
			return null;
		}
	}

	/**
	 * Same two-step order as the type lookup, keyed by bean name.
	 */
	public static Object getBean(String beanName) {
		try {
			if (Const.Application_context != null) {
				Object target = Const.Application_context.getBean(beanName);
				if (target != null) {
					return target;
				}
			}
		} catch (NoSuchBeanDefinitionException ex) {
			//继续在 Web 上下文中查找
		}

		try {
			if (Const.Web_Application_context == null) {
				return null;
			} else {
				Object target = Const.Web_Application_context.getBean(beanName);
				if (target == null) {
					return null;
				}
				return target;
			}
		} catch (NoSuchBeanDefinitionException ex) {
			return null;
		}

	}
}
