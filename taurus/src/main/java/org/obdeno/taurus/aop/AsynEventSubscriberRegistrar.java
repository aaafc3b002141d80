package org.obdeno.taurus.aop;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;

import com.google.common.eventbus.EventBus;

/**
 * Registers every bean marked @AsynEventSubscriber on the framework's asynchronous event bus; users
 * post events to that bus (the "asyncEventBus" bean).
 */
public class AsynEventSubscriberRegistrar implements BeanPostProcessor {

	@Autowired
	private EventBus asyncEventBus;

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if (AnnotationUtils.findAnnotation(bean.getClass(), AsynEventSubscriber.class) != null) {
			asyncEventBus.register(bean);
		}
		return bean;
	}
}
