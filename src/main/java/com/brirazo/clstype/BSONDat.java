/*
 * Wraps a BSON document with typed getters that fall back to a default when a key is absent, and
 * converts it to and from raw BSON bytes or a hex string. export() encodes the document and then
 * hex-encodes it through CodeUtil; parse(String) undoes the two steps in reverse order.
 */
package com.brirazo.clstype;

import com.brirazo.toolkits.CodeUtil;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class BSONDat {
	private BasicBSONObject inner;
	public BSONDat() {
		this(new BasicBSONObject());
	}	

	/**
	 * Anything other than a BasicBSONObject, null included, yields an empty document rather than
	 * an error, so parse always returns a usable wrapper.
	 */
	public BSONDat(Object o) {
		if(o instanceof BasicBSONObject) {
			inner = (BasicBSONObject)o;
		}else {
			inner = new BasicBSONObject();
		}
	}
	//SET方法(设置值)
	public Object setValue(String node, Object value) {
		// Returns the value the key held before this call, or null if the key was new.
		return inner.put(node, value);
	}
	//STR方法系列(取出值)
	public String strValue(String xkey) {
		return inner.getString(xkey);
	}
	public String strValue(String xkey, String xdef) {
		return inner.getString(xkey, xdef);
	}
	//INT方法系列(取出值)
	public int intValue(String xkey) {
		return intValue(xkey, 0);
	}	
	public int intValue(String xkey, int value) {
		return inner.getInt(xkey, value);
	}		
	//LONG方法系列(取出值)
	public long longValue(String xkey) {
		return longValue(xkey, 0);
	}	
	public long longValue(String xkey, long value) {
		return inner.getLong(xkey, value);
	}	
	//BOOLEAN方法系列(取出值)
	public boolean boolValue(String xkey) {
		return boolValue(xkey, false);
	}	
	public boolean boolValue(String xkey, boolean value) {
		return inner.getBoolean(xkey, value);
	}	
	//DOUBLE方法系列(取出值)
	public double doubleValue(String xkey) {
		return doubleValue(xkey, 0);
	}	
	public double doubleValue(String xkey, double value) {
		return inner.getDouble(xkey, value);
	}
	//导出BSONDat数据
	public final String export() {
		return CodeUtil.enhex(export(this));
	}
	public static BSONDat parse(String str) {
		return parse(CodeUtil.unhex(str));
	}
	//创建BSONDat对象
	public static BSONDat parse(byte[] array) {
	   return new BSONDat(BSON.decode(array));
	}
	//导出BSONDat数据
	public static byte[] export(BSONDat bson) {
		return BSON.encode(bson.inner);	
	}
}
