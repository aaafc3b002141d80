/*
 * Gives services a common base that hands every persistence and query operation straight to the
 * injected CommonDao. Each overridden method forwards its arguments unchanged and returns the
 * DAO's result. The varargs get is the only method with logic of its own. Subclasses share the
 * same DAO instance and a LogHelper bound to their own runtime class.
 */
package org.obdeno.taurus.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.dao.CommonDao;
import org.obdeno.taurus.plugin.Page;
import org.obdeno.taurus.util.ParamMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseServiceImpl implements BaseService{ 

	/**
	 * Static, so it is always bound to BaseServiceImpl, even when a subclass is running.
	 */
	@Deprecated
	protected static final Logger logger = LoggerFactory.getLogger(BaseServiceImpl.class);
	
	/**
	 * Built from this.getClass(), so each subclass instance logs under its own concrete class
	 * name.
	 */
	protected final LogHelper logHelper = LogHelper.getLogger(this.getClass());
	
	/**
	 * Injected by the container, so this class's methods can only be called after injection; until
	 * then the field is null.
	 */
	@Resource
	protected CommonDao commonDao;

	@Override
	public void save(Object entity) {
		this.commonDao.save(entity);
	}

	@Override
	public void update(Object entity) {
		this.commonDao.update(entity);
	}

	@Override
	public void deleteById(Class<?> clazz, Object id) {
		this.commonDao.deleteById(clazz, id);
	}

	@Override
	public void delete(Object entity) {
		this.commonDao.delete(entity);		
	}

	@Override
	public void deleteByIds(Class<?> clazz, List ids) {
		this.commonDao.deleteByIds(clazz, ids);
		
	}

	@Override
	public <T> T get(Class<T> clazz, Object id) {
		return this.commonDao.get(clazz, id);
	}

	/**
	 * Issues one DAO get per id instead of a single batch query.
	 */
	@Override
	public <T> List<T> get(Class<T> clazz, Object... ids) {
		// The list keeps the order of ids and has one entry per id, so a duplicate id gives a
		// repeated entry and an empty ids array gives an empty list.
		List<T> result = new ArrayList<T>();
		for (Object id : ids) {
			T po = this.commonDao.get(clazz, id);
			result.add(po);
		}
		return result;
	}

	@Override
	public Object getByExample(Object vo) {
		return this.commonDao.getByExample(vo);
	}

	@Override
	public <T> List<T> listByExample(Object vo) {
		return this.commonDao.listByExample(vo);
	}

	@Override
	public List<Map> listByParams(String statement, ParamMap paramMap) {
		return this.commonDao.listByParams(statement, paramMap);
	}

	@Override
	public <T> List<T> listByParams(Class<T> clazz, String statement, ParamMap paramMap) {
		return this.commonDao.listByParams(clazz,statement, paramMap);
	}

	@Override
	public Map findOne(String statement, ParamMap paramMap) {
		return this.commonDao.findOne(statement, paramMap);
	}

	@Override
	public <T> Page<T> findPageByParams(Class<T> clazz,Page<T> page, String statement, ParamMap paramMap) {
		return this.commonDao.findPageByParams(clazz, page, statement, paramMap);
	}

	@Override
	public Page<Map> findPageByParams(Page<Map> page, String statement, ParamMap paramMap) {
		return this.commonDao.findPageByParams(page, statement, paramMap);
	}

	@Override
	public int execute(String statement, ParamMap paramMap) {
		return this.commonDao.execute(statement, paramMap);
	}

	/**
	 * Exposes the same injected DAO, so callers can reach DAO operations this class does not wrap.
	 */
	public CommonDao getCommonDao() {
		return commonDao;
	}

	@Override
	public void batchSave(List list) {
		this.commonDao.batchSave(list);
		
	}

	@Override
	public <T> Page<T> findPage(Class<T> clazz,Page<T> page, ParamMap paramMap) {
		return this.commonDao.findPage(clazz, page, paramMap);
	}

	@Override
	public <T> int updateByField(Class<T> clazz, String fieldName,
			Object fieldValue, Object updateObj) {
		return commonDao.updateByField(clazz, fieldName, fieldValue, updateObj);
	}

	@Override
	public <T> int batchInsert(Class<T> clazz, List<T> list) {
		return commonDao.batchInsert(clazz, list);
	}
	
	@Override
	public <T> int safeBatchInsert(final Class<T> clazz, final List<T> list){
		return commonDao.safeBatchInsert(clazz, list);
	}

	@Override
	public int countByExample(Object vo) {
		return this.commonDao.countByExample(vo);
	}

	@Override
	public void updateWithNullValue(Object record) {
		this.commonDao.updateWithNullValue(record);
	}

}
