/*
 * Generates insert, update, delete, get, list and delete-by-ids SQL from an entity's reflected
 * fields and annotations. It writes each result, with ParameterMappings in placeholder order, into
 * an existing BoundSql by overwriting its private sql and parameterMappings fields. Table names
 * come from a TableNameProvider bean when it gives a non-empty name, otherwise from @Table or the
 * simple class name, lowercased. Column names come from @Column or the field name. Each mapping
 * names a Java field, so values are read from the BoundSql's parameter object when MyBatis binds.
 * copyFromMappedStatement supplies the statement copy whose BoundSql these methods fill.
 */
package org.obdeno.taurus.plugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.obdeno.taurus.aop.AutoIncrease;
import org.obdeno.taurus.aop.Column;
import org.obdeno.taurus.aop.Entity;
import org.obdeno.taurus.aop.Id;
import org.obdeno.taurus.aop.Table;
import org.obdeno.taurus.dao.Order;
import org.obdeno.taurus.util.ParamMap;
import org.obdeno.taurus.util.ReflectHelper;
import org.obdeno.taurus.util.SpringContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SqlPluginHelper {

	private static final Logger Logger = LoggerFactory.getLogger(SqlPluginHelper.class);

	/**
	 * Looked up from Spring on the first getTableName call and cached. If the lookup gives null,
	 * the field stays null and the lookup is tried again on the next call.
	 */
	private static TableNameProvider tableNameProvider;

	/**
	 * 生成save sql
	 * 
	 */
	public static void doSave(BoundSql boundSql, MappedStatement mappedStatement)
			throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {

		// 生成保存语句
		Object parameterObject = boundSql.getParameterObject();
		// Validation order: null parameter, then the @Entity check, then table resolution. An
		// entity without @Entity is rejected before any SQL is built.
		if (parameterObject == null) {
			throw new NullPointerException("parameterObject尚未实例化！");
		}
		Entity entityAno = parameterObject.getClass().getAnnotation(Entity.class);
		if (entityAno == null) {
			throw new RuntimeException(parameterObject.getClass().getName() + " is not an entity class");
		}
		String tableName = getTableName(parameterObject.getClass());

		StringBuilder sql = new StringBuilder();
		sql.append("insert into ").append(tableName).append(" (");

		// 找到所有的非transient的属性
		Field[] fields = getInsertFields(parameterObject);

		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();

		for (int i = 0; i < fields.length; i++) {
			String columnName = getColumnName(fields[i]);
			sql.append(columnName);
			if (i < fields.length - 1) {
				sql.append(",");
			}
		}
		sql.append(" ) values (");
		// getInsertFields has already removed @AutoIncrease fields, so each column above gets
		// exactly one ? and one mapping, in the same order. Example: class User with id (@Id,
		// null) and name "a" gives "insert into user (id,name ) values (?,?)" with mappings id,
		// name.
		for (int i = 0; i < fields.length; i++) {

			if (!isAutoInstreaseField(fields[i])) {
				sql.append("?");
				if (i < fields.length - 1) {
					sql.append(",");
				}
				ParameterMapping parameterMapping = new ParameterMapping.Builder(mappedStatement.getConfiguration(),
						fields[i].getName(), fields[i].getType()).build();
				parameterMappings.add(parameterMapping);
			}
		}
		sql.append(")");
		Logger.debug(sql.toString());
		// 替换原有sql boundSql.getSql(), boundSql.getParameterMappings()
		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings", parameterMappings);
	}

	public static Field[] getInsertFields(Object obj) {
		Field[] fields = obj.getClass().getDeclaredFields();
		List<Field> result = new ArrayList<Field>();
		// 找到所有的非transient的属性
		for (int i = 0; i < fields.length; i++) {
			if (isTransientField(fields[i])) {
				continue;
			}
			if (isAutoInstreaseField(fields[i])) {
				continue;
			}
			if (isIdField(fields[i])) {
				result.add(fields[i]);
				continue;
			}
			try {
				fields[i].setAccessible(true);
				Object val = fields[i].get(obj);
				if (val != null) {
					result.add(fields[i]);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return result.toArray(new Field[] {});
	}

	/**
	 * 获得非Transient标注属性
	 * 
	 * @param clazz
	 * @return
	 */
	public static Field[] getFieldsWithoutTransient(Class<?> clazz) {
		// Covers the class's own declared fields only. Static fields are included unless they are
		// also transient.
		Field[] fields = clazz.getDeclaredFields();
		List<Field> result = new ArrayList<Field>();
		// 找到所有的非transient的属性
		for (int i = 0; i < fields.length; i++) {
			if (isTransientField(fields[i])) {
				continue;
			}
			result.add(fields[i]);
		}
		return result.toArray(new Field[] {});
	}

	/**
	 * Checks the transient keyword, not an annotation.
	 */
	private static boolean isTransientField(Field field) {
		return Modifier.isTransient(field.getModifiers());
	}

	public static boolean isAutoInstreaseField(Field field) {
		if (field == null) {
			return false;
		}

		AutoIncrease ano = field.getAnnotation(AutoIncrease.class);
		if (ano == null) {
			return false;
		}

		return true;
	}

	public static boolean isIdField(Field field) {
		if (field == null) {
			return false;
		}

		Id ano = field.getAnnotation(Id.class);
		if (ano == null) {
			return false;
		}

		return true;
	}

	public static String getTableName(Class<?> clazz) {

		if (tableNameProvider == null) {
			tableNameProvider = SpringContextHelper.getBean(TableNameProvider.class);
		}

		if (tableNameProvider != null) {
			String tableName = tableNameProvider.getName(clazz);
			if (!StringUtils.isEmpty(tableName)) {
				return tableName;
			}
		}

		String tableName = clazz.getSimpleName();
		Table tableAno = clazz.getAnnotation(Table.class);
		if (tableAno != null) {
			tableName = tableAno.name();
		}
		return tableName.toLowerCase();
	}

	public static String getColumnName(Field field) {
		Column colAno = field.getAnnotation(Column.class);
		if (colAno == null) {
			return field.getName();
		} else {
			return colAno.name();
		}
	}

	public static void doUpdate(BoundSql boundSql, MappedStatement mappedStatement)
			throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {
		// 生成更新语句
		Object parameterObject = boundSql.getParameterObject();
		if (parameterObject == null) {
			throw new NullPointerException("parameterObject尚未实例化！");
		}
		Entity entityAno = parameterObject.getClass().getAnnotation(Entity.class);
		if (entityAno == null) {
			throw new RuntimeException(parameterObject.getClass().getName() + " is not an entity class");
		}
		String tableName = getTableName(parameterObject.getClass());

		StringBuilder sql = new StringBuilder();
		sql.append(" update ").append(tableName).append(" set ");

		// 找到所有的非transient的属性
		List<Field> fields = getNeedUpdateFields(parameterObject);

		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();
		// fields holds only non-id fields with non-null values, so each one gets "= ? " and a
		// mapping, with a comma before every field except the first. Example: name and age set
		// gives " update user set name= ? ,age= ?  where id = ? " with mappings name, age, id.
		for (int i = 0; i < fields.size(); i++) {
			Id idAno = fields.get(i).getAnnotation(Id.class);
			if (idAno != null) {
				continue;
			}
			String columnName = getColumnName(fields.get(i));
			Object value = ReflectHelper.getValueByFieldName(parameterObject, fields.get(i).getName());
			if (value != null) {
				sql.append(columnName).append("= ? ");

				ParameterMapping parameterMapping = new ParameterMapping.Builder(mappedStatement.getConfiguration(),
						fields.get(i).getName(), fields.get(i).getType()).build();
				parameterMappings.add(parameterMapping);
				if (i < fields.size() - 1) {
					sql.append(",");
				}
			}
		}

		// Throws if the class declares no @Id field. This happens after the set clause is built
		// but before the BoundSql is touched, so the BoundSql stays unchanged.
		Field idField = getIdOfEntity(parameterObject);
		if (parameterMappings.isEmpty()) {
			// 没有要更新的字段时, 主键更新为原值
			sql.append(getColumnName(idField)).append(" = ").append(getColumnName(idField));
		}
		sql.append(" where " + getColumnName(idField) + " = ? ");
		ParameterMapping parameterMapping = new ParameterMapping.Builder(mappedStatement.getConfiguration(),
				idField.getName(), idField.getType()).build();
		// The id mapping is added last to match the final ? in the where clause.
		parameterMappings.add(parameterMapping);

		Logger.debug(sql.toString());
		// 替换原有sql boundSql.getSql(), boundSql.getParameterMappings()
		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings", parameterMappings);
	}

	private static List<Field> getNeedUpdateFields(Object parameterObject) throws IllegalArgumentException,
			IllegalAccessException, SecurityException, NoSuchFieldException {
		// Declaration order of the own class's fields fixes the order of the set clause and of its
		// mappings.
		Field[] fields = parameterObject.getClass().getDeclaredFields();
		List<Field> result = new ArrayList<Field>();
		// 找到所有的非transient、非主键且值不为空的属性
		for (int i = 0; i < fields.length; i++) {
			if (isTransientField(fields[i])) {
				continue;
			}
			Id idAno = fields[i].getAnnotation(Id.class);
			if (idAno != null) {
				continue;
			}
			if (ReflectHelper.getValueByFieldName(parameterObject, fields[i].getName()) != null) {
				result.add(fields[i]);
			}
		}

		return result;
	}

	public static void doDelete(BoundSql boundSql, MappedStatement mappedStatement)
			throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {

		Object parameterObject = boundSql.getParameterObject();
		if (parameterObject == null) {
			throw new NullPointerException("parameterObject尚未实例化！");
		}
		Entity entityAno = parameterObject.getClass().getAnnotation(Entity.class);
		if (entityAno == null) {
			throw new RuntimeException(parameterObject.getClass().getName() + " is not an entity class");
		}
		String tableName = getTableName(parameterObject.getClass());

		StringBuilder sql = new StringBuilder();
		sql.append(" delete from  ").append(tableName);
		Field idField = getIdOfEntity(parameterObject);

		sql.append(" where " + getColumnName(idField) + " = ? ");

		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();
		ParameterMapping parameterMapping = new ParameterMapping.Builder(mappedStatement.getConfiguration(),
				idField.getName(), idField.getType()).build();
		parameterMappings.add(parameterMapping);

		// 替换原有sql boundSql.getSql(), boundSql.getParameterMappings()
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings", parameterMappings);
		Logger.debug(sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
	}

	public static void doGet(BoundSql boundSql, MappedStatement mappedStatement)
			throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {

		Object parameterObject = boundSql.getParameterObject();

		if (parameterObject == null) {
			throw new NullPointerException("obj should not be null");
		}
		Entity entityAno = parameterObject.getClass().getAnnotation(Entity.class);
		if (entityAno == null) {
			throw new RuntimeException(parameterObject.getClass().getName() + " is not an entity class");
		}
		String tableName = getTableName(parameterObject.getClass());

		StringBuilder sql = new StringBuilder();
		sql.append(" select * from  ").append(tableName);

		// 找到所有的非transient的属性
		Field[] fields = getFieldsWithoutTransient(parameterObject.getClass());

		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();

		// Every non-null field, the id included, becomes an equality joined by " and ". The first
		// " and " is then turned into " where ". Example: name "a" and age 3 give " select * from
		// user where name= ?  and age= ?  ". If every field is null, no where clause is produced
		// and the statement selects all rows.
		for (int i = 0; i < fields.length; i++) {
			String columnName = getColumnName(fields[i]);
			Object value = ReflectHelper.getValueByFieldName(parameterObject, fields[i].getName());
			if (value != null) {
				sql.append(" and ").append(columnName).append("= ? ");

				ParameterMapping.Builder paramBuilder = new ParameterMapping.Builder(
						mappedStatement.getConfiguration(), fields[i].getName(), fields[i].getType());
				ParameterMapping parameterMapping = paramBuilder.build();
				parameterMappings.add(parameterMapping);
			}
		}

		String sqlStr = sql.toString().replaceFirst(" and ", " where ");
		Logger.debug(sqlStr);
		// 替换原有sql boundSql.getSql(), boundSql.getParameterMappings()
		ReflectHelper.setValueByFieldName(boundSql, "sql", sqlStr);
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings", parameterMappings);
	}

	/**
	 * 根据实体的非空属性生成查询语句
	 * 
	 * @param boundSql
	 * @param mappedStatement
	 */
	public static void doList(BoundSql boundSql, MappedStatement mappedStatement)
			throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {

		// 生成查询语句
		Object parameterObject = boundSql.getParameterObject();
		StringBuilder sql = new StringBuilder();

		// ParamMap传入时,以其中的targetEntity为查询标准;否则以传入entity为查询标准
		if (parameterObject instanceof ParamMap) {
			ParamMap map = (ParamMap) parameterObject;
			parameterObject = map.get("targetEntity");
		}

		sql.append("select * from ").append(getTableName(parameterObject.getClass()));

		// 找到所有的非transient的属性
		Field[] fields = getFieldsWithoutTransient(parameterObject.getClass());

		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();

		for (int i = 0; i < fields.length; i++) {
			String columnName = getColumnName(fields[i]);
			Object value = ReflectHelper.getValueByFieldName(parameterObject, fields[i].getName());
			if (value != null) {
				sql.append(" and ").append(columnName).append("= ? ");
				ParameterMapping.Builder paramBuilder = new ParameterMapping.Builder(
						mappedStatement.getConfiguration(), fields[i].getName(), fields[i].getType());
				ParameterMapping parameterMapping = paramBuilder.build();
				parameterMappings.add(parameterMapping);
			}
		}
		String sqlStr = sql.toString().replaceFirst(" and ", " where ");
		Logger.debug(sqlStr);
		Logger.debug(parameterMappings.toString());
		// 替换原有sql boundSql.getSql(), boundSql.getParameterMappings()
		ReflectHelper.setValueByFieldName(boundSql, "sql", sqlStr);
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings", parameterMappings);
	}

	/**
	 * 获得Class的Id注解的那个 Field
	 * 
	 * @param obj
	 * @return
	 */
	public static Field getIdOfEntity(Object obj) {
		return getIdOfClass(obj.getClass());
	}

	/**
	 * 获得Class中带Id注解的Field,找不到时抛出异常
	 * 
	 * @param clazz
	 * @return
	 */
	public static Field getIdOfClass(Class<?> clazz) {
		for (Field field : clazz.getDeclaredFields()) {
			Id idAno = field.getAnnotation(Id.class);
			if (idAno != null) {
				return field;
			}
		}
		throw new RuntimeException("Id not found for " + clazz);
	}

	/**
	 * 将本方法,将Clazz的字段用 Column注解,可以设定列名,数据库字段名及field名对换,好处,一个是实体类的可读性，一个数据库的冲突问题
	 * 
	 * @param clazz
	 * @param dbData
	 * @return
	 * @throws SecurityException
	 */
	public static Map dbFieldToEntityField(Class<?> clazz, Map dbData) throws SecurityException {
		Map result = new HashMap();
		for (Object key : dbData.keySet()) {
			Field field = getFieldWithAnnotationColumnName(clazz, key.toString());
			// 找不到则为否则为原有的field名称
			if (field == null) {
				result.put(key, dbData.get(key));
			} else {
				result.put(field.getName(), dbData.get(key));
			}
		}
		return result;
	}

	/**
	 * Linear scan over the declared fields with an exact, case-sensitive name match; returns null
	 * when nothing matches.
	 */
	private static Field getFieldWithAnnotationColumnName(Class clazz, String annoName) {
		for (Field f : clazz.getDeclaredFields()) {
			Column anno = f.getAnnotation(Column.class);
			if (anno != null) {
				if (annoName.equals(anno.name())) {
					return f;
				}
			}

		}

		return null;
	}

	/**
	 * Expects a ParamMap holding an "ids" list and an "entityClass". String ids are bound as
	 * additional parameters named deleteId0, deleteId1 and so on, while other ids are written into
	 * the SQL as their toString text. Example: ids [5, "a"] give "delete from user where id in
	 * (5,?)" with one mapping, deleteId1.
	 */
	public static void doDeleteByIds(BoundSql boundSql, MappedStatement mappedStatement)
			throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		ParamMap pm = (ParamMap) boundSql.getParameterObject();
		List<Object> ids = (List<Object>) pm.get("ids");
		Class<?> entityClass = (Class<?>) pm.get("entityClass");

		Field idField = getIdOfClass(entityClass);

		String tableName = getTableName(entityClass);
		String idColumnName = getColumnName(idField);
		StringBuilder sql = new StringBuilder();
		List<ParameterMapping> parameterMappings = new ArrayList<ParameterMapping>();
		sql.append("delete from " + tableName + " where " + idColumnName + " in (");
		// An empty list gives "in (null)", which is valid SQL and matches no row.
		if (ids.isEmpty()) {
			sql.append("null");
		}
		for (int i = 0; i < ids.size(); i++) {
			Object id = ids.get(i);
			if (id instanceof String) {
				// 字符串主键作为绑定参数传入
				String paramName = "deleteId" + i;
				boundSql.setAdditionalParameter(paramName, id);
				parameterMappings.add(new ParameterMapping.Builder(mappedStatement.getConfiguration(), paramName,
						Object.class).build());
				sql.append("?");
			} else {
				sql.append(id);
			}
			if (i < ids.size() - 1) {
				sql.append(",");
			}
		}
		sql.append(")");
		Logger.debug(sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
		ReflectHelper.setValueByFieldName(boundSql, "parameterMappings", parameterMappings);
	}

	/**
	 * Appends each Order's toString joined by commas; the order text goes into the SQL directly
	 * rather than as a parameter. Example: orders rendering as "id desc" and "name asc" add "
	 * order by id desc,name asc". An empty list returns before the BoundSql is touched.
	 */
	public static void addOrders(BoundSql boundSql, List<Order> orders) throws Exception {
		StringBuilder sql = new StringBuilder(boundSql.getSql());
		if (orders.isEmpty()) {
			return;
		}
		sql.append(" order by ");

		for (int i = 0; i < orders.size(); i++) {
			Order order = orders.get(i);
			sql.append(order.toString());
			if (i < orders.size() - 1) {
				sql.append(",");
			}
		}
		ReflectHelper.setValueByFieldName(boundSql, "sql", sql.toString());
	}

	public static MappedStatement copyFromMappedStatement(MappedStatement ms, Object param) {

		// Starts with empty SQL and no mappings. Because the new source returns this same object
		// on every getBoundSql call, doGet and doList can fill it in place.
		BoundSql bsql = new BoundSql(ms.getConfiguration(), "", new ArrayList<ParameterMapping>(), param);
		RuntimeSqlSource newSqlSource = new RuntimeSqlSource();
		newSqlSource.setBoundSql(bsql);
		// Copies the id, command type, result maps, cache, timeout and fetch settings. Only the
		// first key property is carried over, and settings not set here, such as the parameter map
		// and key columns, take the builder's defaults.
		MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), newSqlSource,
				ms.getSqlCommandType());
		builder.resource(ms.getResource());
		builder.fetchSize(ms.getFetchSize());
		builder.statementType(ms.getStatementType());
		builder.keyGenerator(ms.getKeyGenerator());
		String[] keyProperties = ms.getKeyProperties();
		if (keyProperties == null) {
			builder.keyProperty(null);
		} else {
			Logger.debug("ms properties=" + keyProperties.toString());
			builder.keyProperty(keyProperties[0]);
		}
		builder.timeout(ms.getTimeout());
		builder.resultMaps(ms.getResultMaps());
		builder.resultSetType(ms.getResultSetType());
		builder.cache(ms.getCache());
		builder.flushCacheRequired(ms.isFlushCacheRequired());
		builder.useCache(ms.isUseCache());

		return builder.build();
	}

}
