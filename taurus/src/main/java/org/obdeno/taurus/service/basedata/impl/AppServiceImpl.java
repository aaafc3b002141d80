/*
 * Reads app records with the cache first: a string stored under the list key or under "app:" plus
 * the id is parsed and returned. On a miss it posts to the base data service and parses the
 * response body. Results fetched over HTTP are not written back to the cache here, so hits depend
 * on whatever else fills these keys.
 */
package org.obdeno.taurus.service.basedata.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.service.basedata.AppService;
import org.obdeno.taurus.util.HttpUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class AppServiceImpl implements AppService {

	/**
	 * When the property is not set, the default is the literal text null, which then starts every
	 * request URL.
	 */
	@Value("${cache.basedataservice.url:null}")
	private String baseDataServiceUrl;
	
	@Autowired
	private CacheService cacheService;
	
	@Override
	public JSONArray getAppList() {
		
		String json = cacheService.getString("", LIST_KEY);
		if(json != null){
			return JSONArray.parseArray(json);
		}
		
		String url = baseDataServiceUrl + "/dataApp/appListAllAPI";
		JSONObject params = new JSONObject();
		String body = HttpUtil.postWithoutWrapping(url, params);
		return  JSONArray.parseArray(body);
	}

	@Override
	public JSONObject getApp(Long id) {

		// Example: id 7 reads "app:7"; a null id reads "app:null".
		String str = cacheService.getString("", ITEM_KEY_PREFIX + ":" + id);
		if(str != null){
			return JSON.parseObject(str);
		}
		
		String url = baseDataServiceUrl + "/dataApp/appAPI";
		JSONObject params = new JSONObject();
		// The id goes as the only field of the posted JSON object.
		params.put("id", id);
		String body = HttpUtil.postWithoutWrapping(url, params);
		return JSONObject.parseObject(body);
	}

}
