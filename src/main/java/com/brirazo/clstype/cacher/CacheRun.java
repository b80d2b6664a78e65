/*
 * Demo that puts one value into an Ehcache cache and one into a Jodd cache, both named xxxx, then
 * reads each twice after TimeUtil.block pauses of 500 and 2000; the two registries are separate,
 * so the names do not clash.
 */
package com.brirazo.clstype.cacher;

import com.brirazo.toolkits.TimeUtil;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public class CacheRun {
	public static void main(String[] args) {
		CacheEH.newLRU("xxxx",0);
		Cache ehop = CacheEH.getCache("xxxx");
		ehop.put(new Element("n-refer","welcome",1));
		{
			TimeUtil.block(500);
			System.out.println(ehop.get("n-refer"));
			TimeUtil.block(2000);
			System.out.println(ehop.get("n-refer"));
		}
		
		CacheJDS.newLRU("xxxx",600,String.class);
		CacheOps<String> jdsop = CacheJDS.getCache("xxxx");
		jdsop.set("n-refer", "welcome");
		{
			TimeUtil.block(500);
			System.out.println(jdsop.get("n-refer"));
			TimeUtil.block(2000);
			System.out.println(jdsop.get("n-refer"));
		}
	}
}
