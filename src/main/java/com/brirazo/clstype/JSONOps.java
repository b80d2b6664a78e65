package com.brirazo.clstype;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.brirazo.toolkits.TimeUtil;

/* JSON document built item by item, written out as text */
public class JSONOps {
	private JSONObject inner = new JSONObject();
	//当前时间文本
	public void putStrTime(String key) {
		inner.put(key, TimeUtil.getDateTime());
	}
	public void putItem(String key, Map<?, ?> value) {
		inner.put(key, value);
	}
	@Override
	public String toString() {
		return inner.toJSONString();
	}
}
