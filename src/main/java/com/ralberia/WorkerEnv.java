/*
 * Exposes process-wide singletons to Spring as named beans. appShare and appStore both return
 * AppShare.SHARE, so either name injects the same object.
 */
package com.ralberia;

import com.brirazo.AppShare;
import com.brirazo.toolkits.special.JSpring;
import com.brirazo.toolkits.special.JZKLoad;
import com.brirazo.toolkits.sunjvm.JGlobal;
import com.brirazo.toolkits.sunjvm.JOption;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WorkerEnv {
	@Bean(name="appShare")public AppShare share(){ return AppShare.SHARE; }
	@Bean(name="appStore")public AppShare dstore(){ return AppShare.SHARE; }
	@Bean(name="appGlobal")public JGlobal global(){ return JGlobal.GLOBAL; }
	@Bean(name="appOption")public JOption option(){ return JOption.OPTION; }
	@Bean(name="appSpring")public JSpring spring(){ return JSpring.SPRING; }
	@Bean(name="appLoader")public JZKLoad zkload(){ return JZKLoad.ZKLOAD; }
}
