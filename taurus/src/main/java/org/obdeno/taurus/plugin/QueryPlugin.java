/*
 * Intercepts MyBatis Executor.query to swap in a rewritten statement before the query runs, then
 * logs the SQL that ran with its elapsed milliseconds. For CommonEntityMapper.getOne and
 * CommonEntityMapper.list the statement is copied and SqlPluginHelper builds the select from the
 * parameter's non-null fields; list also appends the orders of a ParamMap. Any other query whose
 * ParamMap holds orders keeps its own SQL and only gets an order by added. Each rewrite goes into
 * a copy whose source is a RuntimeSqlSource, and that copy replaces the first invocation argument.
 */
package org.obdeno.taurus.plugin;

import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.util.ParamMap;
import org.obdeno.taurus.util.ReflectHelper;
import org.springframework.stereotype.Component;

/**
 * 自定义sql插件，拦截Executor的query方法，在内存中改写Mybatis的sql，并记录sql耗时
 */
@Component("queryPlugin")
@Intercepts({
		@Signature(type = Executor.class, method = "query", args = { MappedStatement.class, Object.class,
				RowBounds.class, ResultHandler.class }) })
public class QueryPlugin implements Interceptor {
	private static final LogHelper Logger = LogHelper.getLogger(QueryPlugin.class);

	public Object intercept(Invocation ivk) throws Throwable {
		// Argument positions follow the @Signature below: statement, parameter, row bounds, result
		// handler.
		MappedStatement prototypeMS = (MappedStatement) ivk.getArgs()[0];
		Object parameterObject = ivk.getArgs()[1];
		// Taken before any rewriting, so the logged cost includes building the SQL as well as
		// running it.
		long start = System.currentTimeMillis();
		
		// 扩展几个方法 getOne,list
		if (prototypeMS.getId().equals("CommonEntityMapper.getOne")) {
			// The registered statement is shared by all callers, so changes go to a copy. The
			// copy's source returns one BoundSql that already holds parameterObject, and doGet
			// fills that same object in place.
			MappedStatement mappedStatement = SqlPluginHelper.copyFromMappedStatement(prototypeMS, parameterObject);
			BoundSql boundSql = mappedStatement.getBoundSql(parameterObject);
			SqlPluginHelper.doGet(boundSql, mappedStatement);
			RuntimeSqlSource runtimeSqlSource = new RuntimeSqlSource();
			runtimeSqlSource.setBoundSql(boundSql);
			// Replacing sqlSource by reflection makes later getBoundSql calls on the copy,
			// including the logging below, return this exact BoundSql.
			ReflectHelper.setValueByFieldName(mappedStatement, "sqlSource", runtimeSqlSource);
			ivk.getArgs()[0] = mappedStatement;
			
		} else if (prototypeMS.getId().equals("CommonEntityMapper.list")) {
			MappedStatement mappedStatement = SqlPluginHelper.copyFromMappedStatement(prototypeMS, parameterObject);
			BoundSql boundSql = mappedStatement.getBoundSql(parameterObject);
			SqlPluginHelper.doList(boundSql, mappedStatement);
			if (parameterObject instanceof ParamMap) {
				ParamMap map = (ParamMap) parameterObject;
				SqlPluginHelper.addOrders(boundSql, map.getOrders());
			}
			RuntimeSqlSource runtimeSqlSource = new RuntimeSqlSource();
			runtimeSqlSource.setBoundSql(boundSql);
			ReflectHelper.setValueByFieldName(mappedStatement, "sqlSource", runtimeSqlSource);
			ivk.getArgs()[0] = mappedStatement;
			
		} else if (parameterObject instanceof ParamMap) {
			ParamMap pm = (ParamMap) parameterObject;
			if (!pm.getOrders().isEmpty()) { //非扩展方法的所有查询,都支持orderBy
				MappedStatement mappedStatement = SqlPluginHelper.copyFromMappedStatement(prototypeMS, parameterObject);
				// Bound from the prototype so the mapper's own SQL and mappings are kept and only
				// the order by clause is appended.
				BoundSql boundSql = prototypeMS.getBoundSql(parameterObject);
				SqlPluginHelper.addOrders(boundSql, pm.getOrders());
				RuntimeSqlSource runtimeSqlSource = new RuntimeSqlSource();
				runtimeSqlSource.setBoundSql(boundSql);
				ReflectHelper.setValueByFieldName(mappedStatement, "sqlSource", runtimeSqlSource);
				ivk.getArgs()[0] = mappedStatement;
			}
		}
		Object obj = ivk.proceed();
		// Read back so the logged SQL is the rewritten one whenever a copy was installed.
		prototypeMS = (MappedStatement) ivk.getArgs()[0];
		Logger.getBuilder()
				.tag("sql", prototypeMS.getSqlSource().getBoundSql(parameterObject).getSql())
				.tag("cost", String.valueOf(System.currentTimeMillis() - start))
				.info("sql cost(ms)");
		return obj;
	}

	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	public void setProperties(Properties properties) {

	}

}
