package org.obdeno.taurus.config;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.util.StringValueResolver;

/**
 * 保存一次占位符处理所用的beanFactory和解析器，以便重新处理
 */
public class ConfigurerWraper {

	private ConfigurableListableBeanFactory beanFactoryToProcess;

	private StringValueResolver valueResolver;

	public ConfigurableListableBeanFactory getBeanFactoryToProcess() {
		return beanFactoryToProcess;
	}

	public void setBeanFactoryToProcess(ConfigurableListableBeanFactory beanFactoryToProcess) {
		this.beanFactoryToProcess = beanFactoryToProcess;
	}

	public StringValueResolver getValueResolver() {
		return valueResolver;
	}

	public void setValueResolver(StringValueResolver valueResolver) {
		this.valueResolver = valueResolver;
	}
}
