package org.obdeno.taurus.plugin;

public interface TableNameProvider {

	/**
	 * 获取实体类对应的表名
	 * 
	 * @param clazz
	 * @return
	 */
	String getName(Class<?> clazz);

}
