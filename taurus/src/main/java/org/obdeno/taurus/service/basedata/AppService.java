package org.obdeno.taurus.service.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public interface AppService {

	/**
	 * 获取所有app  key: app:list
	 * @return
	 */
	JSONArray getAppList();
	
	/**
	 * 获取某个项目 key: app:id
	 * @param id
	 * @return
	 */
	JSONObject getApp(Long id);
	
	//缓存的key
	String LIST_KEY = "app:list";
	/**
	 * Item keys are this prefix, a colon and the id, e.g. "app:7".
	 */
	String ITEM_KEY_PREFIX = "app";
}
