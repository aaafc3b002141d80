/*
 * Fetches area base data from the base data service over HTTP and parses the response body into
 * fastjson arrays and objects. The full-list and single-area lookups read the cache first and
 * return a hit parsed from the stored string; the filtered and pinyin lookups always post. Both
 * filtered lists share one request builder that differs only in the ordering flag, and nothing
 * fetched is written back to the cache here.
 */
package org.obdeno.taurus.service.basedata.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.service.basedata.BaseDataService;
import org.obdeno.taurus.util.HttpUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

public class BaseDataServiceImpl implements BaseDataService {

	@Value("${cache.basedataservice.url:null}")
	private String baseDataServiceUrl;

	@Autowired
	private CacheService cacheService;

	
	@Override
	public JSONArray getBaseAreaList(Long areaCode, String areaName, String areaLevel, String parentCode) {
		// Same request as the pinyin-ordered variant, but without the orderByPinyin field.
		return getBaseAreaListInner(areaCode,areaName,areaLevel,parentCode,false);
	}
	
	@Override
	public JSONArray getBaseAreaListOrderByPinyin(Long areaCode, String areaName, String areaLevel, String parentCode) {
		return getBaseAreaListInner(areaCode,areaName,areaLevel,parentCode,true);
	}
	
	private JSONArray getBaseAreaListInner(Long areaCode, String areaName, String areaLevel, String parentCode, boolean orderByPinyin){
		String url = baseDataServiceUrl + "/base/area/areaListAPI";
		JSONObject params = new JSONObject();
		// A filter is sent only when it is non-null and, for strings, non-empty.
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
		// The flag is sent as the string "1" only when it is true; false leaves the field out.
		if( orderByPinyin ){
			params.put("orderByPinyin", "1");
		}
		String body = HttpUtil.postWithoutWrapping(url, params);
		return  JSONArray.parseArray(body);
	}

	@Override
	public JSONArray getBaseAreaList() {
		
		// A cached full list is returned as is, without any filtering.
		String json = cacheService.getString("", BASEAREA_LIST_KEY);
		if(json != null){
			return JSONArray.parseArray(json);
		}
		
		String url = baseDataServiceUrl + "/base/area/areaListAllAPI";
		JSONObject params = new JSONObject();
		String body = HttpUtil.postWithoutWrapping(url, params);
		return  JSONArray.parseArray(body);
	}

	@Override
	public JSONObject getBaseArea(Long areaCode) {
		// Example: areaCode 110000 reads "basearea:110000"; a null code reads "basearea:null".
		String str = cacheService.getString("", BASEAREA_PREFIX + ":" + areaCode);
		if(str != null){
			return JSON.parseObject(str);
		}
		
		String url = baseDataServiceUrl + "/base/area/areaAPI";
		JSONObject params = new JSONObject();
		params.put("areaCode", areaCode);
		String body = HttpUtil.postWithoutWrapping(url, params);
		return JSONObject.parseObject(body);
	}
	
	@Override
	public JSONArray getAreaByPinyin(String pinyin, String areaLevel) {
		
		String url = baseDataServiceUrl + "/base/area/getCityByPinYin";
		JSONObject params = new JSONObject();
		// areaLevel is put only together with a non-null pinyin, so a null pinyin posts an empty
		// object.
		if(pinyin != null){
			params.put("pinyin", pinyin);
			params.put("areaLevel", areaLevel);
		}
		String body = HttpUtil.postWithoutWrapping(url, params);
		return  JSONArray.parseArray(body);
	}

}
