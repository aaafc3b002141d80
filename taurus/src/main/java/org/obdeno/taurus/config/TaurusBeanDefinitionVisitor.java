package org.obdeno.taurus.config;

import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.util.StringValueResolver;

/**
 * 用TaurusConfigurer的解析器替换bean定义中的占位符
 */
public class TaurusBeanDefinitionVisitor extends BeanDefinitionVisitor {

	public TaurusBeanDefinitionVisitor(StringValueResolver valueResolver) {
		super(valueResolver);
	}
}
