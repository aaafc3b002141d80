/*
 * SqlSource that hands back one preset BoundSql for any parameter, so rewritten SQL is reused
 * unchanged.
 */
package org.obdeno.taurus.plugin;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.SqlSource;

public class RuntimeSqlSource implements SqlSource {

	private BoundSql boundSql;

	public BoundSql getBoundSql(Object parameterObject) {

		return boundSql;
	}

	void setBoundSql(BoundSql boundSql) {
		this.boundSql = boundSql;
	}

}
