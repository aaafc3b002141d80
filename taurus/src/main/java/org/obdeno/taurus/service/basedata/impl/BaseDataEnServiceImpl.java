/*
 * Fetches English area base data from the base data service over HTTP and parses the response body
 * into fastjson arrays and objects. Only the no-argument list and the two single-entry lookups
 * check the cache first; they return the parsed cached string on a hit and otherwise post to the
 * service. The filtered list lookups always post, and nothing fetched is written back to the cache
 * here. The two filtered overloads build their request differently: one posts a bean converted to
 * JSON, and the other adds only the filters that are set.
 */
package org.obdeno.taurus.service.basedata.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.service.basedata.BaseDataEnService;
import org.obdeno.taurus.service.basedata.model.BaseAreaEn;
import org.obdeno.taurus.util.HttpUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

public class BaseDataEnServiceImpl implements BaseDataEnService {

	@Value("${cache.basedataservice.url:null}")
	private String baseDataServiceUrl;

	@Autowired
	private CacheService cacheService;

	
	@Override
	public JSONArray getBaseAreaEnList(Long areaCode, String areaName, String areaLevel, String parentCode) {
		// Passes null for zhName and internationalCode, which leaves both out of the request.
		return getBaseAreaEnList(areaCode, areaName, areaLevel, parentCode, null, null);
	}
	
	@Override
	public JSONArray getBaseAreaEnList(BaseAreaEn model) {
		String url = baseDataServiceUrl + "/base/areaEn/areaListAPI";
		// fastjson converts the bean to a JSONObject, which is posted as is to the same endpoint
		// the field-by-field overload uses.
		JSONObject object = (JSONObject) JSONObject.toJSON(model);
		String body = HttpUtil.postWithoutWrapping(url, object);
		return  JSONArray.parseArray(body);
	}

	@Override
	public JSONArray getBaseAreaEnList(Long areaCode, String areaName, String areaLevel, String parentCode, String zhName, String internationalCode) {
		String url = baseDataServiceUrl + "/base/areaEn/areaListAPI";
		JSONObject params = new JSONObject();
		// A filter is added only when it is non-null and, for strings, non-empty, so an empty
		// string is the same as leaving it out.
		if(areaCode != null){
			params.put("areaCode", areaCode);
		}
		if(!StringUtils.isEmpty(areaName)){
			params.put("areaName", areaName);
		}
		if(!StringUtils.isEmpty(areaLevel)){
			params.put("areaLevel", areaLevel);
		}
		if(!StringUtils.isEmpty(parentCode)){
			params.put("parentCode", parentCode);
		}
		if(!StringUtils.isEmpty(zhName)){
			params.put("zhName", zhName);
		}
		if(!StringUtils.isEmpty(internationalCode)){
			params.put("internationalCode", internationalCode);
		}
		String body = HttpUtil.postWithoutWrapping(url, params);
		return  JSONArray.parseArray(body);
	}
	
	@Override
	public JSONArray getBaseAreaEnList() {
		// A cached full list is returned as is, without any filtering.
		String json = cacheService.getString("", BASEAREA_EN_LIST_KEY);
		if(json != null){
			return JSONArray.parseArray(json);
		}
		
		String url = baseDataServiceUrl + "/base/areaEn/areaListAllAPI";
		JSONObject params = new JSONObject();
		String body = HttpUtil.postWithoutWrapping(url, params);
		return  JSONArray.parseArray(body);
	}
	
	@Override
	public JSONObject getBaseAreaEn(Long areaCode) {
		// Example: areaCode 110000 reads "basearea_en:110000".
		String str = cacheService.getString("", BASEAREA_EN_PREFIX + ":" + areaCode);
		if(str != null){
			return JSON.parseObject(str);
		}
		
		String url = baseDataServiceUrl + "/base/areaEn/areaAPI";
		JSONObject params = new JSONObject();
		params.put("areaCode", areaCode);
		String body = HttpUtil.postWithoutWrapping(url, params);
		return JSONObject.parseObject(body);
	}
	
	@Override
	public JSONObject getBaseAreaEnByName(Long areaName) {
		// Uses the same prefix as getBaseAreaEn, so a value v reads the same key "basearea_en:v"
		// whether it is treated as a code or a name.
		String str = cacheService.getString("", BASEAREA_EN_PREFIX + ":" + areaName);
		if(str != null){
			return JSON.parseObject(str);
		}
		
		String url = baseDataServiceUrl + "/base/areaEn/areaAPI";
		JSONObject params = new JSONObject();
		// The value is posted under areaName to the endpoint that getBaseAreaEn calls with
		// areaCode.
		params.put("areaName", areaName);
		String body = HttpUtil.postWithoutWrapping(url, params);
		return JSONObject.parseObject(body);
	}

}
