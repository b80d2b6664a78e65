package com.brirazo.xspring;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Bean hook: JSpring installs one instance in the context, and it hands each initialised bean
 * to the listeners in the order they were added, until one sets skip.
 */
public class SpringON implements BeanPostProcessor
{
	private static final List<IfBeanDef>	listeners = new CopyOnWriteArrayList<IfBeanDef>();
	
	public static void addListener(IfBeanDef listener)
	{
		listeners.add(listener);
	}
	
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
	{
		AtomicBoolean		skip = new AtomicBoolean(false);
		
		for (IfBeanDef listener : listeners)
		{
			if ( skip.get() )
				break;
			listener.def(bean, beanName, skip);
		}
		return bean;
	}
}
