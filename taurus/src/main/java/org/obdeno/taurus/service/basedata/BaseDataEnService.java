/*
 * Declares lookups of English area base data, returned as fastjson arrays and objects. It also
 * holds the cache keys the implementation reads: a fixed key for the full list and a prefix that
 * is joined to a value with ":" for single entries.
 */
package org.obdeno.taurus.service.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.obdeno.taurus.service.basedata.model.BaseAreaEn;

public interface BaseDataEnService {
	
	JSONArray getBaseAreaEnList(Long areaCode, String areaName, String areaLevel, String parentCode);
	
	JSONArray getBaseAreaEnList(Long areaCode, String areaName, String areaLevel, String parentCode, String zhName, String internationalCode);
	
	JSONArray getBaseAreaEnList(BaseAreaEn baseAreaEn);
	
	JSONArray getBaseAreaEnList();
	
	JSONObject getBaseAreaEn(Long areaCode);
	
	JSONObject getBaseAreaEnByName(Long areaName);
	
	String BASEAREA_EN_LIST_KEY = "basearea_en:list";
	
	String BASEAREA_EN_PREFIX = "basearea_en";
	
}
