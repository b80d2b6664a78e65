package com.brirazo.toolkits;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

/**
 * Tag (annotation) lookup on a class or method. Only the element's own tags count:
 * RPCHelper.rpcInfs walks the interfaces itself.
 */
public class Tagging {
	public static boolean hasTag(AnnotatedElement elem, Class<? extends Annotation> tag) {
		return elem.isAnnotationPresent(tag);
	}
	public static <A extends Annotation> A getTag(AnnotatedElement elem, Class<A> tag) {
		return elem.getAnnotation(tag);
	}
}
