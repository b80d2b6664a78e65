package com.brirazo.clstype.jsonops;

import com.alibaba.fastjson.JSONObject;

/* One JSON record (e.g. a queued alarm report) */
public class JSONDo {
	private JSONObject inner = new JSONObject();
	//SET方法(设置值)
	public Object setValue(String key, Object value) {
		return inner.put(key, value);
	}
	//缺少的键得到0
	public long getLong(String key) {
		return inner.getLongValue(key);
	}
	//导出JSON文本
	public String export() {
		return inner.toJSONString();
	}
}
