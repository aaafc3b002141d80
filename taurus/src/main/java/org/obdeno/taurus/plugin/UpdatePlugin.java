/*
 * Wraps every MyBatis Executor.update call. For the four generic entity statements it builds a
 * derived mapped statement and lets SqlPluginHelper rewrite its bound SQL for the operation. It
 * then installs that SQL as a RuntimeSqlSource and swaps the derived statement into the
 * invocation. Every statement then proceeds, and its SQL and elapsed milliseconds are logged.
 */
package org.obdeno.taurus.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.util.ReflectHelper;

/**
 * 拦截Executor的update方法：CommonEntityMapper的save、update、delete、deleteByIds由SqlPluginHelper生成sql，并记录sql耗时
 */
@Intercepts({ @Signature(type = Executor.class, method = "update", args = { MappedStatement.class, Object.class }) })
public class UpdatePlugin implements Interceptor {
	private static final LogHelper Logger = LogHelper.getLogger(UpdatePlugin.class);

	// Ids are matched exactly, and any other statement passes through unchanged.
	private static final List<String> Rewritten = Arrays.asList("CommonEntityMapper.save", "CommonEntityMapper.update",
			"CommonEntityMapper.delete", "CommonEntityMapper.deleteByIds");

	public Object intercept(Invocation ivk) throws Throwable {
		MappedStatement prototypeMS = (MappedStatement) ivk.getArgs()[0];
		Object parameterObject = ivk.getArgs()[1];
		// Timing starts before the rewrite, so the logged cost covers SQL generation as well as
		// execution.
		long start = System.currentTimeMillis();
		String id = prototypeMS.getId();
		if (Rewritten.contains(id)) {
			// The reflective sqlSource write below targets this returned statement, not
			// prototypeMS.
			MappedStatement mappedStatement = SqlPluginHelper.copyFromMappedStatement(prototypeMS, parameterObject);
			BoundSql boundSql = mappedStatement.getBoundSql(parameterObject);
			if (id.equals("CommonEntityMapper.save")) {
				SqlPluginHelper.doSave(boundSql, mappedStatement);
			} else if (id.equals("CommonEntityMapper.update")) {
				SqlPluginHelper.doUpdate(boundSql, mappedStatement);
			} else if (id.equals("CommonEntityMapper.delete")) {
				SqlPluginHelper.doDelete(boundSql, mappedStatement);
			} else {
				// Only CommonEntityMapper.deleteByIds can reach here, because Rewritten holds
				// exactly these four ids.
				SqlPluginHelper.doDeleteByIds(boundSql, mappedStatement);
			}
			RuntimeSqlSource runtimeSqlSource = new RuntimeSqlSource();
			runtimeSqlSource.setBoundSql(boundSql);
			// MappedStatement exposes no setter for sqlSource, so the field is written by name.
			ReflectHelper.setValueByFieldName(mappedStatement, "sqlSource", runtimeSqlSource);
			ivk.getArgs()[0] = mappedStatement;
		}
		Object obj = ivk.proceed();
		// Re-reads args[0] so the log shows the rewritten SQL when a swap happened. getBoundSql
		// runs a second time just for logging.
		MappedStatement ms = (MappedStatement) ivk.getArgs()[0];
		Logger.getBuilder()
				.tag("sql", ms.getSqlSource().getBoundSql(parameterObject).getSql())
				.tag("cost", String.valueOf(System.currentTimeMillis() - start))
				.info("sql cost(ms)");
		return obj;
	}

	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	// The interceptor takes no configuration properties.
	public void setProperties(Properties properties) {
	}
}
