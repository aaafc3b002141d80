/*
 * Declares area base data lookups returned as fastjson arrays and objects, with the cache keys
 * read for the full list and for single areas, which use the prefix plus ":" plus the code.
 */
package org.obdeno.taurus.service.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public interface BaseDataService {
	
	JSONArray getBaseAreaList(Long areaCode, String areaName, String areaLevel, String parentCode);
	
	JSONArray getBaseAreaListOrderByPinyin(Long areaCode, String areaName, String areaLevel, String parentCode);
	
	JSONArray getBaseAreaList();
	
	JSONObject getBaseArea(Long areaCode);
	
	JSONArray getAreaByPinyin(String pinyin, String areaLevel);
	
	String BASEAREA_LIST_KEY = "basearea:list";
	
	String BASEAREA_PREFIX = "basearea";
	
}
