/*
 * Prepends a fixed list of anonymous-access URL patterns to the configured filter chain
 * definitions. It then parses the combined text as INI and installs the resulting section as the
 * filter chain map.
 */
package org.obdeno.taurus.shiro;

import org.apache.shiro.config.Ini;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.util.CollectionUtils;

public class TaurusShiroFilterFactoryBean extends ShiroFilterFactoryBean {

	@Override
	public void setFilterChainDefinitions(String definitions) {
		// Each line is prepended, so the final order is the reverse of this listing, ending with
		// "/schedule/executeJob" first. Shiro uses the first matching chain, so these anon rules
		// take precedence over configured rules for the same paths.
		definitions = "/sso/*	anon\n\t" + definitions;
		definitions = "/bi/*  anon\n\t" + definitions;
		definitions = "/debug/*  anon\n\t" + definitions;
		definitions = "/upload  anon\n\t" + definitions;
		definitions = "/imagecode/get  anon\n\t" + definitions;
		definitions = "/getUploadToken  anon\n\t" + definitions;
		definitions = "/getFile  anon\n\t" + definitions;
		definitions = "/v2/api-docs  anon\n\t" + definitions;
		definitions = "/swagger-resources/**  anon\n\t" + definitions;
		definitions = "/swagger-ui.html  anon\n\t" + definitions;
		definitions = "/webjars/**  anon\n\t" + definitions;
		definitions = "/schedule/executeJob  anon\n\t" + definitions;
		Ini ini = new Ini();
		ini.load(definitions);
		Ini.Section section = ini.getSection("urls");
		// Definitions without a [urls] header land in the unnamed default section, which is used
		// instead.
		if (CollectionUtils.isEmpty(section)) {
			section = ini.getSection("");
		}
		setFilterChainDefinitionMap(section);
	}
}
