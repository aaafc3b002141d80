/*
 * Client for a remote configuration center. One instance is built eagerly; it reads the host,
 * branch, app name and retry settings from config/console.properties, then posts form requests to
 * the center's item and node endpoints over HTTP. getConfigItem retries failed lookups and falls
 * back to the caller's default, updateNode sends this app and branch to the node update endpoint,
 * and updateNodeArg sends one argument for a node. All requests share one HTTP client and go
 * through post, which unwraps the center's success/result envelope into a JSON object or null.
 */
package org.obdeno.taurus.config;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置中心客户端
 */
public class ConfigHelper {
	
	private final Logger logger = LoggerFactory.getLogger(ConfigHelper.class);
	
	/**
	 * Created during class initialisation, so console.properties is read once before getInstance
	 * can return.
	 */
	private static ConfigHelper configHelper = new ConfigHelper();

	private static final String File_Path = "config/console.properties";
	
	// 获取配置地址
	private static final String Get_Config_Item_Path = "/config/item/doGet";

	// 更新节点地址
	private static final String Update_Node_Path = "/config/node/doUpdate";

	// 更新节点参数地址
	private static final String Update_Node_Arg_Path = "/config/node/doUpdateArg";	
	
	// 特殊参数
	private static final String App_Name_Key = "appName";
	
	private String consoleHost = "";

	private String branch = "";

	private String appName = "";

	/**
	 * Number of post attempts per lookup; sleepSeconds is the pause after each failed attempt.
	 */
	private int retryCount = 3;

	private int sleepSeconds = 0;

	/**
	 * TaurusConfigurer reads this to choose between the file default and the center. It stays
	 * "default" if loading fails before conf.type is read, and becomes null if the file has no
	 * conf.type key.
	 */
	private String configType = "default";// default local remote
	
	private CloseableHttpClient httpclient = HttpClients.createDefault();

	/**
	 * Allowed values for the level argument; an empty level is also accepted.
	 */
	private List<String> configLevels = new ArrayList<String>(Arrays.asList("check","improve","require"));
	
	private ConfigHelper() {
		init();
	}

	private void init() {
		InputStream in = ConfigHelper.class.getClassLoader().getResourceAsStream(File_Path);
		Properties p = new Properties();
		try {
			p.load(in);
			in.close();
			String consoleHost = p.getProperty("console.host");
			String branch = p.getProperty("conf.branch");
			String appName = p.getProperty("conf.appName");
			String retryCount = p.getProperty("conf.retry.count");
			String sleepSeconds = p.getProperty("conf.retry.sleep.seconds");
			this.consoleHost = consoleHost;
			this.branch = branch;
			this.appName = appName;
			// The assignments happen in order, so a non-numeric retry count leaves host, branch
			// and app name set but retryCount, sleepSeconds and configType at their initial
			// values. A missing file fails at load and keeps every initial value.
			this.retryCount = Integer.parseInt(retryCount);
			this.sleepSeconds = Integer.parseInt(sleepSeconds);
			configType = p.getProperty("conf.type");
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}

	public static ConfigHelper getInstance() {
		return configHelper;
	}

	public static String getConfigType() {
		return getInstance().configType;
	}
	
	public static String getBranch() {
		return getInstance().branch;
	}	
	
	public String getConfigItem(String key, String defaultValue) {
		return getConfigItem(key, defaultValue, "");
	}

	public String getConfigItem(String key, String defaultValue, String comment) {
		return getConfigItem(key, defaultValue, comment, "");
	}

	/**
	 * 获取配置项.
	 * @param key
	 * @param defaultValue
	 * @param comment
	 * @param level 配置项的等级(检查,改进,要求)分别是{"check","improve","require"}
	 * @return
	 */
	public String getConfigItem(String key, String defaultValue, String comment, String level) {
		// The app name is answered locally from console.properties without contacting the center.
		if (App_Name_Key.equals(key)){
			return appName;
		}
		
		String url = new StringBuilder("http://").append(consoleHost).append(Get_Config_Item_Path).toString();
		Map<String, String> args = new HashMap<String, String>();
		args.put("appName", appName);
		args.put("version", branch);
		args.put("name", key);
		args.put("defaultValue", defaultValue);
		args.put("comment", comment);
		args.put("level", level);

		// An unknown level is logged and replaced by an empty string in the request rather than
		// rejected.
		if (StringUtils.isNotEmpty(level) && !configLevels.contains(level)){
			logger.warn(new StringBuilder("!!!!!!!!!!!!!!!!!!!日志级别必须是").append(configLevels).append("之一,当前值为:").append(level).toString());
			level = "";
			args.put("level", level);
		}

		
		JSONObject jsonObject = null;
		// With retryCount 3 and sleepSeconds 2, a center that never answers costs three posts and
		// three two-second sleeps, since a sleep also follows the last failed attempt. A
		// retryCount of 0 returns defaultValue at once.
		for (int i = 0; i < retryCount; ++i) {
			jsonObject = post(url, args);
			if (jsonObject != null) {
				// Any non-null result ends the loop, even one without a "value" key, in which case
				// null is returned.
				return jsonObject.getString("value");
			}
			try {
				Thread.sleep(sleepSeconds * 1000);
			} catch (InterruptedException e) {
				// An interrupted sleep is only logged, and the next attempt follows.
				logger.warn("", e);
			}
			logger.debug("第 [{}] 次获取配置项,获取失败。app[{}]branch[{}]key[{}]",i,appName,branch,key);
		}

		logger.error("获取配置项失败。app[{}]branch[{}]key[{}]",appName,branch,key);
		// When every attempt fails, the caller gets defaultValue.
		return defaultValue;
	}

	/**
	 * Returns the center's parsed result for this app and branch, or null on any failure; no retry
	 * is done here.
	 */
	public JSONObject updateNode() {
		String url = new StringBuilder("http://").append(consoleHost).append(Update_Node_Path).toString();
		Map<String, String> args = new HashMap<String, String>();
		args.put("appName", appName);
		args.put("version", branch);
		return post(url, args);
	}

	/**
	 * The response is discarded, so failures show only in the log.
	 */
	public void updateNodeArg(String nodeId, String key, String value) {
		String url = new StringBuilder("http://").append(consoleHost).append(Update_Node_Arg_Path).toString();
		Map<String, String> args = new HashMap<String, String>();
		args.put("nodeId", nodeId);
		args.put("name", key);
		args.put("value", value);
		post(url, args);
	}

	private JSONObject post(String url, Map<String, String> arg) {
		// 创建httppost
		JSONObject result = null;
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		Set<String> keySet = arg.keySet();
		for (String key : keySet) {
			params.add(new BasicNameValuePair(key, arg.get(key)));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			ResponseHandler<String> rh = new ResponseHandler<String>() {

				@Override
				public String handleResponse(HttpResponse response) throws IOException {
					StatusLine statusLine = response.getStatusLine();
					HttpEntity entity = response.getEntity();
					// Any status of 300 or above is logged with its body and treated as no answer.
					if (statusLine.getStatusCode() >= 300) {
						logger.error("获取配置项失败！statusCode[{}],responseText[{}]",statusLine.getStatusCode(),EntityUtils.toString(entity));
						return null;
					}
					if (entity == null) {
						logger.error("获取配置项失败,content无返回值！");
						return null;
					}					
					return EntityUtils.toString(entity);
				}
			};
			
			String responseText = httpclient.execute(httpPost, rh);
			JSONObject envelope = JSONObject.parseObject(responseText);
			// The success flag only selects the log level; the result field is parsed either way,
			// so a failed envelope that still carries a JSON result reaches the caller.
			if (envelope.getString("success").equals("true")) {
				logger.debug("httppost is success result[{}]",envelope.getString("result"));
			} else {
				logger.error("httppost is fail message[{}]",envelope.toJSONString());
			}
			String rs = envelope.getString("result");
			// The result field holds a JSON string that is parsed a second time. A null from the
			// handler or malformed text ends in the catch block or a null result, and the caller
			// sees null.
			result = JSONObject.parseObject(rs);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		return result;
	}

	/**
	 * Demonstrates the call sequence: fetch an item, call the node update endpoint, then use the
	 * returned node id to set one node argument.
	 */
	public static void main(String[] args) {
		getInstance().getConfigItem("demo.key", "demo.value");
		JSONObject node = getInstance().updateNode();
		String nodeId = node.getString("id");
		getInstance().updateNodeArg(nodeId, "demo.nodeArg", "33333");
	}

}
