/*
 * Wraps a fastjson JSONObject for building and exporting objects. newNode wraps the very child it
 * inserted, so writes through that wrapper show up in the parent's export.
 */
package com.brirazo.clstype;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JSONDat {
	private JSONObject inner;
	public JSONDat() {
		this(new JSONObject());
	}
	//非JSONObject参数(包括null)得到空对象
	public JSONDat(Object o) {
		if(o instanceof JSONObject) {
			inner = (JSONObject)o;
		}else {
			inner = new JSONObject();
		}
	}
	//SET方法(设置值)
	public Object setValue(String node, Object value) {
		// Returns the value previously stored under node, or null.
		return inner.put(node, value);
	}
	//新建子节点(替换同名的旧值)
	public JSONDat newNode(String node) {
		JSONObject child = new JSONObject();
		inner.put(node, child);
		return new JSONDat(child);
	}
	//创建JSONDat对象
	public static JSONDat parse(String str) {
		return new JSONDat(JSON.parseObject(str));
	}
	//导出JSONDat数据
	public static String export(JSONDat json) {
		return json.inner.toJSONString();
	}
}
