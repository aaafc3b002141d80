package org.obdeno.taurus.dao;

import java.util.List;
import java.util.Map;

import org.obdeno.taurus.plugin.Page;
import org.obdeno.taurus.util.ParamMap;

/**
 * 通用数据访问：BaseServiceImpl的每个调用都交给它
 */
public interface CommonDao {

	void save(Object entity);

	void update(Object entity);

	void deleteById(Class<?> clazz, Object id);

	void delete(Object entity);

	void deleteByIds(Class<?> clazz, List ids);

	<T> T get(Class<T> clazz, Object id);

	Object getByExample(Object vo);

	<T> List<T> listByExample(Object vo);

	List<Map> listByParams(String statement, ParamMap paramMap);

	<T> List<T> listByParams(Class<T> clazz, String statement, ParamMap paramMap);

	Map findOne(String statement, ParamMap paramMap);

	<T> Page<T> findPageByParams(Class<T> clazz, Page<T> page, String statement, ParamMap paramMap);

	Page<Map> findPageByParams(Page<Map> page, String statement, ParamMap paramMap);

	int execute(String statement, ParamMap paramMap);

	void batchSave(List list);

	<T> Page<T> findPage(Class<T> clazz, Page<T> page, ParamMap paramMap);

	<T> int updateByField(Class<T> clazz, String fieldName, Object fieldValue, Object updateObj);

	<T> int batchInsert(Class<T> clazz, List<T> list);

	<T> int safeBatchInsert(Class<T> clazz, List<T> list);

	int countByExample(Object vo);

	void updateWithNullValue(Object record);
}
