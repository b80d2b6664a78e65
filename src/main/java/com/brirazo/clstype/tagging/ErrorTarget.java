/*
 * Field annotation kept at runtime, whose text ErrorProxy.proxyExplain stores against that field's
 * int code.
 */
package com.brirazo.clstype.tagging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* 错误码对应的说明文字 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ErrorTarget {
	String value();
}
