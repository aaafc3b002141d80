/*
 * Asks the base data service which sensitive words a sentence contains for a business code and
 * returns them as a list of strings. An empty or null sentence returns an empty list without any
 * request. Otherwise the sentence and code are posted as a form. The reply's "data" field holds
 * JSON text, and that text is parsed again so the word array can be read from its own "data"
 * field.
 */
package org.obdeno.taurus.service.basedata.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.obdeno.taurus.service.basedata.SensitiveWordService;
import org.obdeno.taurus.util.HttpUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

public class SensitiveWordServiceImpl implements SensitiveWordService {
	
	@Value("${cache.basedataservice.url:null}")
	private String baseDataServiceUrl;
	
	/**
	 * Appended to the configured base URL for each call.
	 */
	private String hasSensitiveWordPath = "/sensitiveword/hasSensitiveWord";
	
	@Override
	public List<String>hasSensitiveWord(String sentence,String bizCode){
		
		List<String> words = new ArrayList<>();
		
		String url = baseDataServiceUrl+hasSensitiveWordPath;
		
		JSONObject params = new JSONObject();
		// Checked after the params object is built but before any request, so an empty sentence
		// costs no HTTP call.
		if(StringUtils.isEmpty(sentence)){
			return words;
		}
		params.put("sentence", sentence);
		params.put("bizCode", bizCode);
		
		JSONObject result = HttpUtil.postForm(url, params);
		// "data" holds JSON text, so it is parsed a second time before the word array is read.
		JSONObject json = JSONObject.parseObject(result.getString("data"));
		
		JSONArray arr = json.getJSONArray("data");
		// Arrays.asList gives a fixed-size list, unlike the growable ArrayList returned for an
		// empty sentence.
		return Arrays.asList(arr.toArray(new String[] {}));
	}

}
