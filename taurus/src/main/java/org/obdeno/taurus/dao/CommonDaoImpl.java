package org.obdeno.taurus.dao;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.obdeno.taurus.plugin.Page;
import org.obdeno.taurus.plugin.SqlPluginHelper;
import org.obdeno.taurus.util.ParamMap;
import org.obdeno.taurus.util.ReflectHelper;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * CommonDao on MyBatis: entity statements of CommonEntityMapper, other statements by their id.
 */
public class CommonDaoImpl implements CommonDao {

	private static final String Ns = "CommonEntityMapper.";

	private static final int Safe_Batch_Size = 500;

	@Autowired
	private SqlSession sqlSession;

	@Override
	public void save(Object entity) {
		sqlSession.insert(Ns + "save", entity);
	}

	@Override
	public void update(Object entity) {
		sqlSession.update(Ns + "update", entity);
	}

	@Override
	public void deleteById(Class<?> clazz, Object id) {
		delete(newEntityWithId(clazz, id));
	}

	@Override
	public void delete(Object entity) {
		sqlSession.delete(Ns + "delete", entity);
	}

	@Override
	public void deleteByIds(Class<?> clazz, List ids) {
		ParamMap pm = new ParamMap();
		pm.put("ids", ids);
		pm.put("entityClass", clazz);
		sqlSession.delete(Ns + "deleteByIds", pm);
	}

	@Override
	public <T> T get(Class<T> clazz, Object id) {
		return toEntity(clazz, sqlSession.selectOne(Ns + "getOne", newEntityWithId(clazz, id)));
	}

	@Override
	public Object getByExample(Object vo) {
		List<Object> list = listByExample(vo);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public <T> List<T> listByExample(Object vo) {
		return toEntities((Class<T>) vo.getClass(), sqlSession.selectList(Ns + "list", vo));
	}

	@Override
	public int countByExample(Object vo) {
		return sqlSession.selectList(Ns + "list", vo).size();
	}

	@Override
	public List<Map> listByParams(String statement, ParamMap paramMap) {
		return sqlSession.selectList(statement, paramMap);
	}

	@Override
	public <T> List<T> listByParams(Class<T> clazz, String statement, ParamMap paramMap) {
		return toEntities(clazz, sqlSession.selectList(statement, paramMap));
	}

	@Override
	public Map findOne(String statement, ParamMap paramMap) {
		return sqlSession.selectOne(statement, paramMap);
	}

	@Override
	public int execute(String statement, ParamMap paramMap) {
		return sqlSession.update(statement, paramMap);
	}

	@Override
	public <T> Page<T> findPage(Class<T> clazz, Page<T> page, ParamMap paramMap) {
		ParamMap pm = paramMap == null ? new ParamMap() : paramMap;
		if (pm.get("targetEntity") == null) {
			Object entity = newInstance(clazz);
			for (Field field : SqlPluginHelper.getFieldsWithoutTransient(clazz)) {
				if (pm.get(field.getName()) != null) {
					setField(entity, field.getName(), pm.get(field.getName()));
				}
			}
			pm.put("targetEntity", entity);
		}
		return findPageByParams(clazz, page, Ns + "list", pm);
	}

	@Override
	public <T> Page<T> findPageByParams(Class<T> clazz, Page<T> page, String statement, ParamMap paramMap) {
		page.setTotalCount(sqlSession.selectList(statement, paramMap).size());
		page.setResult(toEntities(clazz, sqlSession.selectList(statement, paramMap,
				new RowBounds((page.getPageNo() - 1) * page.getPageSize(), page.getPageSize()))));
		return page;
	}

	@Override
	public Page<Map> findPageByParams(Page<Map> page, String statement, ParamMap paramMap) {
		return findPageByParams(Map.class, page, statement, paramMap);
	}

	@Override
	public void batchSave(List list) {
		for (Object entity : list) {
			save(entity);
		}
	}

	@Override
	public <T> int updateByField(Class<T> clazz, String fieldName, Object fieldValue, Object updateObj) {
		Field whereField;
		try {
			whereField = ReflectHelper.getFieldByFieldName(newInstance(clazz), fieldName);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
		return updateColumns(clazz, updateObj, false, SqlPluginHelper.getColumnName(whereField), fieldValue);
	}

	@Override
	public void updateWithNullValue(Object record) {
		Field idField = SqlPluginHelper.getIdOfEntity(record);
		updateColumns(record.getClass(), record, true, SqlPluginHelper.getColumnName(idField), getField(record, idField.getName()));
	}

	/**
	 * update table set column = value, ... where whereColumn = whereValue; the id field is never set.
	 */
	private int updateColumns(Class<?> clazz, Object values, boolean withNulls, String whereColumn, Object whereValue) {
		List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
		for (Field field : SqlPluginHelper.getFieldsWithoutTransient(clazz)) {
			Object value = getField(values, field.getName());
			if (!SqlPluginHelper.isIdField(field) && (withNulls || value != null)) {
				Map<String, Object> column = new HashMap<String, Object>();
				column.put("column", SqlPluginHelper.getColumnName(field));
				column.put("value", value);
				columns.add(column);
			}
		}
		ParamMap pm = new ParamMap();
		pm.put("table", SqlPluginHelper.getTableName(clazz));
		pm.put("columns", columns);
		pm.put("whereColumn", whereColumn);
		pm.put("whereValue", whereValue);
		return sqlSession.update(Ns + "updateColumns", pm);
	}

	/**
	 * One insert statement for all rows; every field but transient and auto-increase ones is written.
	 */
	@Override
	public <T> int batchInsert(Class<T> clazz, List<T> list) {
		if (list == null || list.isEmpty()) {
			return 0;
		}
		List<String> columns = new ArrayList<String>();
		List<Field> fields = new ArrayList<Field>();
		for (Field field : SqlPluginHelper.getFieldsWithoutTransient(clazz)) {
			if (!SqlPluginHelper.isAutoInstreaseField(field)) {
				fields.add(field);
				columns.add(SqlPluginHelper.getColumnName(field));
			}
		}
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (T entity : list) {
			List<Object> row = new ArrayList<Object>();
			for (Field field : fields) {
				row.add(getField(entity, field.getName()));
			}
			rows.add(row);
		}
		ParamMap pm = new ParamMap();
		pm.put("table", SqlPluginHelper.getTableName(clazz));
		pm.put("columns", columns);
		pm.put("rows", rows);
		return sqlSession.insert(Ns + "batchInsert", pm);
	}

	/**
	 * batchInsert in statements of at most Safe_Batch_Size rows.
	 */
	@Override
	public <T> int safeBatchInsert(Class<T> clazz, List<T> list) {
		int count = 0;
		for (int from = 0; list != null && from < list.size(); from += Safe_Batch_Size) {
			count += batchInsert(clazz, list.subList(from, Math.min(list.size(), from + Safe_Batch_Size)));
		}
		return count;
	}

	private static <T> List<T> toEntities(Class<T> clazz, List<?> rows) {
		List<T> list = new ArrayList<T>();
		for (Object row : rows) {
			list.add(toEntity(clazz, row));
		}
		return list;
	}

	/**
	 * A row map becomes the entity; column names given by @Column are turned into field names.
	 */
	private static <T> T toEntity(Class<T> clazz, Object row) {
		if (row == null || clazz.isInstance(row)) {
			return (T) row;
		}
		return JSON.parseObject(JSON.toJSONString(SqlPluginHelper.dbFieldToEntityField(clazz, (Map) row)), clazz);
	}

	private static Object newInstance(Class<?> clazz) {
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object newEntityWithId(Class<?> clazz, Object id) {
		Object entity = newInstance(clazz);
		setField(entity, SqlPluginHelper.getIdOfClass(clazz).getName(), id);
		return entity;
	}

	private static Object getField(Object obj, String name) {
		try {
			return ReflectHelper.getValueByFieldName(obj, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void setField(Object obj, String name, Object value) {
		try {
			ReflectHelper.setValueByFieldName(obj, name, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
