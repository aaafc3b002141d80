/*
 * Runs as a Spring bean factory post-processor before beans are created, rewriting the definition
 * of each TransactionInterceptor bean so the container builds a TrancInterceptor in its place.
 */
package org.obdeno.taurus.tranction.dist;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.transaction.interceptor.TransactionInterceptor;

public class AnnotationTransactionAttributeSourceReplacer implements BeanFactoryPostProcessor {

	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
		// If no bean matches, the array is empty and the loop changes nothing.
		String[] interceptorNames = factory.getBeanNamesForType(TransactionInterceptor.class);
		
		// Swap every transaction interceptor bean for the distributed-aware implementation
		for (String name : interceptorNames) {
			BeanDefinition bd = factory.getBeanDefinition(name);

			// Only the class name changes; the definition's existing property values and
			// constructor arguments stay, so TrancInterceptor must accept them.
			bd.setBeanClassName(TrancInterceptor.class.getName());
		}
	}

}
