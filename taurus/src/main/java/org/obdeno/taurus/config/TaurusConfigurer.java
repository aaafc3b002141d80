/*
 * Spring placeholder configurer that resolves each placeholder key either from the local default
 * or from the configuration center through ConfigHelper, according to conf.type. Each processed
 * bean factory and its resolver are remembered in a static list, so updateProperty can walk all
 * bean definitions again with the same resolver.
 */
package org.obdeno.taurus.config;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.obdeno.taurus.util.JVMUtil;
import org.obdeno.taurus.util.ReflectHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.StringValueResolver;

public class TaurusConfigurer extends PropertyPlaceholderConfigurer {

	private final Logger logger = LoggerFactory.getLogger(TaurusConfigurer.class);
	
	private static List<ConfigurerWraper> configurerWraperList = new ArrayList<ConfigurerWraper>();
	
	private static TaurusConfigurer instance = null;
	private String configType = "default";
	
	public TaurusConfigurer() {
		super();
		configType = ConfigHelper.getConfigType();
		// The last constructed configurer is kept statically and reused by updateProperty.
		instance = this;
	}

	@Override
	protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
		String key = placeholder;
		String defaultValue = "";
		// A placeholder such as "db.url:jdbc:x" splits at the first separator, giving key "db.url"
		// and default "jdbc:x".
		int separatorIndex = placeholder.indexOf(valueSeparator);
		if (separatorIndex != -1) {
			key = placeholder.substring(0, separatorIndex);
			defaultValue = placeholder.substring(separatorIndex + valueSeparator.length());
		}

		//按照父类的逻辑从文件获取值
		String localDefaultValue = super.resolvePlaceholder(key, props);
		// A non-empty value from the local properties files overrides the inline default.
		if(localDefaultValue!=null && localDefaultValue.length()>0){
			defaultValue = localDefaultValue;
		}
		String comment = "";
		String level = "";
		if(defaultValue != null){
			// The default may carry "value##level##comment". For example, "8080##require##port"
			// gives default "8080", level "require" and comment "port"; with no "##" the whole
			// string is the default.
			String[] arr = defaultValue.split("##");
			defaultValue = arr[0];
			if(arr.length>1){
				level = arr[1];
			}
			if(arr.length>2){
				comment = arr[2];
				try {
					// Takes the comment's characters as ISO-8859-1 bytes and decodes them as
					// UTF-8, which recovers UTF-8 text that Properties.load read as Latin-1.
					comment = new String(comment.getBytes("iso-8859-1"), "utf-8");
					logger.info(comment);
				} catch (UnsupportedEncodingException e) {
					logger.info("字符不支持");
				}
			}
		}

		// appName 总是取自 config/console.properties
		if ("appName".equals(key)) {
			return ConfigHelper.getInstance().getConfigItem(key, defaultValue);
		}

		// local always uses the default and remote always asks the center. Any other value,
		// including a null conf.type, uses the default only when JVMUtil.isDebug() is true and
		// otherwise asks the center.
		if ("local".equals(configType)) {
			logger.info(new StringBuilder("加载默认值[本地环境] >>> key[").append(key).append("],defaultValue[").append(localDefaultValue).append("]").toString());
			return defaultValue;
		}

		if ("remote".equals(configType)) {
			String value = ConfigHelper.getInstance().getConfigItem(key, defaultValue,comment,level);
			logger.info(new StringBuilder("加载配置项[配置中心] >>> key[").append(key).append("],value[").append(value).append("]").toString());
			return value;
		}

		if(JVMUtil.isDebug()){
			logger.info(new StringBuilder("加载默认值[本地环境] >>> key[").append(key).append("],defaultValue[").append(localDefaultValue).append("]").toString());
			return defaultValue;
		}
		
		//拿到配置
		String value = ConfigHelper.getInstance().getConfigItem(key, defaultValue,comment,level);
		logger.info(new StringBuilder("加载配置项[配置中心] >>> key[").append(key).append("],value[").append(value).append("]").toString());
		return value;
	}
	
	@Override
	protected void doProcessProperties(ConfigurableListableBeanFactory beanFactoryToProcess,
			StringValueResolver valueResolver) {
		// Recording the factory and resolver before processing lets updateProperty repeat this
		// pass later.
		ConfigurerWraper wrap = new ConfigurerWraper();
		wrap.setBeanFactoryToProcess(beanFactoryToProcess);
		wrap.setValueResolver(valueResolver);
		configurerWraperList.add(wrap);
		
		innerDoProcessProperties(beanFactoryToProcess,valueResolver);
	}

	private void innerDoProcessProperties(ConfigurableListableBeanFactory beanFactoryToProcess,
			StringValueResolver valueResolver){
		BeanDefinitionVisitor visitor = new TaurusBeanDefinitionVisitor(valueResolver);
		
		String beanName = "";
		BeanFactory beanFactory = null;
		try {
			// Reads the superclass's beanName and beanFactory fields reflectively. On failure the
			// name stays empty and the factory stays null, so no definition is skipped.
			beanName = (String) ReflectHelper.getValueByFieldName(this, "beanName");
			beanFactory = (BeanFactory) ReflectHelper.getValueByFieldName(this, "beanFactory");
		} catch (Exception ex) {
			logger.warn("",ex);
		}
		
		for (String curName : beanFactoryToProcess.getBeanDefinitionNames()) {
			// Skips this configurer's own definition when it lives in the factory being processed.
			if (curName.equals(beanName) && beanFactoryToProcess.equals(beanFactory)) {
				continue;
			}

			BeanDefinition bd = beanFactoryToProcess.getBeanDefinition(curName);
			try {
				visitor.visitBeanDefinition(bd);
			} catch (Exception ex) {
				// Wraps any visitor failure with the definition's resource description and bean
				// name, so the error shows which bean failed.
				throw new BeanDefinitionStoreException(bd.getResourceDescription(), curName, ex.getMessage(), ex);
			}
		}

		beanFactoryToProcess.resolveAliases(valueResolver);

		// Registers the resolver for embedded values such as @Value strings.
		beanFactoryToProcess.addEmbeddedValueResolver(valueResolver);
	}
	
	public String getConfigType() {
		return configType;
	}

	@Deprecated
	public static void updateProperty(String key,String value){
		for(int i=0;i<configurerWraperList.size();i++){
			ConfigurerWraper wrap = configurerWraperList.get(i);
			instance.innerDoProcessProperties(wrap.getBeanFactoryToProcess(), wrap.getValueResolver());
		}
	}

}
