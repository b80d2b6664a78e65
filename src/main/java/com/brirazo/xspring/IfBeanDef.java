package com.brirazo.xspring;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Told of every Spring bean once it is ready. Setting skip hides the bean from later listeners.
 */
public interface IfBeanDef
{
	void def(Object bean, String id, AtomicBoolean skip);
}
