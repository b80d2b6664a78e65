/*
 * Type-level annotation, kept at runtime so reflection can read it, that declares an action's
 * trade number, target and version, each with its own default.
 */
package com.brinotra.action;

import com.brirazo.clstype.tagging.TagDefining;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
@TagDefining("")
public @interface ActionDefine {
	public abstract int trade() default 0x00;

	public           String target() default "ANY";
	
	public           String version() default "1.0.0";
}
