package com.brirazo.toolkits.special;

import com.brirazo.ShareLogit;
import com.brirazo.toolkits.sunjvm.JGlobal;
import com.brirazo.xspring.SpringON;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * The application's Spring context, built on first use. Class proxies are used so a bean can be
 * looked up by its own class (DemoApi2) even when an aspect wraps it.
 */
public enum JSpring
{
	SPRING;
	
	// Bean packages: @Provider services and aspects (com.brinotra), demo beans (com.braremex) and
	// WorkerEnv (com.ralberia). None of their beans touches Bootstrap.THEONE while being built.
	@Configuration
	@EnableAspectJAutoProxy(proxyTargetClass = true)
	@ComponentScan({"com.brinotra", "com.braremex", "com.ralberia"})
	public static class Scanning
	{
	}
	
	private volatile AnnotationConfigApplicationContext		context;
	
	AnnotationConfigApplicationContext context()
	{
		if ( context == null )
		{
			synchronized (this)
			{
				if ( context == null )
				{
					AnnotationConfigApplicationContext		ctx = new AnnotationConfigApplicationContext();
					
					ctx.setDisplayName(JGlobal.appSuite());
					ctx.getBeanFactory().addBeanPostProcessor(new SpringON());
					ctx.register(Scanning.class);
					ctx.refresh();
					ctx.registerShutdownHook();
					
					ShareLogit.print("Spring上下文启动完成[" + ctx.getDisplayName() + ",beans=" + ctx.getBeanDefinitionCount() + "]");
					context = ctx;
				}
			}
		}
		return context;
	}
	
	public String getName()
	{
		return context().getDisplayName();
	}
	
	public static <T> T sgetBean(Class<T> type)
	{
		return SPRING.context().getBean(type);
	}
}
