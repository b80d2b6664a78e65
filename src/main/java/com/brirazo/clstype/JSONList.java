/*
 * Wraps a fastjson JSONArray that can only be parsed from text and written back as JSON text.
 */
package com.brirazo.clstype;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class JSONList {
	private JSONArray inner;
	public JSONList() {
		this(new JSONArray());
	}
	//非JSONArray参数(包括null)得到空数组
	public JSONList(Object o) {
		if(o instanceof JSONArray) {
			inner = (JSONArray)o;
		}else {
			inner = new JSONArray();
		}
	}
	//创建JSONList对象
	public static JSONList parse(String str) {
		return new JSONList(JSON.parseArray(str));
	}
	//导出JSONList数据
	public static String export(JSONList json) {
		// inner is never null, because both constructors assign it, so export always has an array
		// to write.
		return json.inner.toJSONString();
	}
}
