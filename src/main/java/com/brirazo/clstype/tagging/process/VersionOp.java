/*
 * Reflection helpers for @AppVersion. Only the given Method object is checked, so an overriding
 * method without the tag reports no version.
 */
package com.brirazo.clstype.tagging.process;

import java.lang.reflect.Method;

import com.brirazo.clstype.tagging.AppVersion;

/* Version declared by a method's own @AppVersion */
public class VersionOp {
	public static boolean has(Method method) {
		return method.isAnnotationPresent(AppVersion.class);
	}
	public static String get(Method method) {
		AppVersion tag = method.getAnnotation(AppVersion.class);
		return tag == null ? null : tag.value();
	}
}
