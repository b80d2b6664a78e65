/*
 * Type annotation kept at runtime, giving an error-code class's usage text, as FrmwkCode declares
 * it.
 */
package com.brirazo.clstype.tagging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/* 错误码定义类的用途 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ErrorCodec {
	String usage();
}
