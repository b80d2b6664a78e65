package com.brirazo.clstype.tagging.process;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.brirazo.clstype.tagging.ErrorTarget;

/* Shared errno -> text table, filled from @ErrorTarget codes of each code class */
public class ErrorProxy {
	private static final Map<Integer, String> EXPLAIN = new ConcurrentHashMap<Integer, String>();
	static {
		// Code classes register in their own static init; load them so a lookup through
		// ErrorProxy (or an inherited call like FrmwkCode.errnoExplain) finds their texts.
		for (String name : new String[] {"com.brinotra.rpcjson.toolkits.RPCCode", "com.brinotra.FrmwkCode"}) {
			try {
				Class.forName(name, true, ErrorProxy.class.getClassLoader());
			} catch (ClassNotFoundException e) {
			}
		}
	}
	protected static void proxyExplain(Class<?> clazz) {
		for (Field field : clazz.getDeclaredFields()) {
			int mod = field.getModifiers();
			ErrorTarget tag = field.getAnnotation(ErrorTarget.class);
			if (tag == null || field.getType() != int.class || !Modifier.isStatic(mod) || !Modifier.isFinal(mod)) {
				continue;
			}
			try {
				EXPLAIN.put(field.getInt(null), tag.value());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
	public static String errnoExplain(int errno) {
		String text = EXPLAIN.get(errno);
		return text != null ? text : "未定义的错误码[" + errno + "/0x" + Integer.toHexString(errno).toUpperCase() + "]";
	}
}
